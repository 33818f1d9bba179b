/*
 * Serializable holder of a page name with read and write flags. Both flags start false, so a fresh
 * instance reports neither right until a checker sets them.
 */
package net.ixvavel.common.beans;

import java.io.Serializable;

/**
 * A page and the rights the session has on it.
 */
public class PageConfig implements Serializable {

	private static final long serialVersionUID = 1L;

	private String pageName;
	private boolean readable;
	private boolean writable;

	public String getPageName() {
		return this.pageName;
	}

	public void setPageName(String pageName) {
		this.pageName = pageName;
	}

	public boolean isReadable() {
		return this.readable;
	}

	public void setReadable(boolean readable) {
		this.readable = readable;
	}

	public boolean isWritable() {
		return this.writable;
	}

	public void setWritable(boolean writable) {
		this.writable = writable;
	}
}
