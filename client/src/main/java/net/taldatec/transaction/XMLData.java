/*
 * Holds a parsed DOM document; getDocument returns that same instance.
 */
package net.taldatec.transaction;

import org.w3c.dom.Document;

/**
 * A parsed XML request.
 */
public class XMLData {

	private Document document;

	public XMLData(Document document) {
		this.document = document;
	}

	public Document getDocument() {
		return this.document;
	}
}
