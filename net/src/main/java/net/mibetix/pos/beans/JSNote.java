package net.mibetix.pos.beans;

import java.io.Serializable;
import java.util.Date;
import java.util.Vector;

/**
 * A sales invoice as a note: its time and its positions (package contents under their package).
 */
public class JSNote implements Serializable {

	private static final long serialVersionUID = 1L;

	private Date salesInvTs;
	/**
	 * Created empty and never replaced; positions are added through the returned Vector.
	 */
	private Vector<JSNotePosition> positions = new Vector<JSNotePosition>();

	public Date getSalesInvTs() {
		return this.salesInvTs;
	}

	public void setSalesInvTs(Date salesInvTs) {
		this.salesInvTs = salesInvTs;
	}

	public Vector<JSNotePosition> getPositions() {
		return this.positions;
	}
}
