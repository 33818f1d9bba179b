/*
 * Writes text to the given Writer unchanged, without escaping or buffering of its own.
 */
package net.taldatec.transaction;

import java.io.IOException;
import java.io.Writer;

public class XMLPrintWriter {

	private Writer out;

	public XMLPrintWriter(Writer out) {
		this.out = out;
	}

	public void print(String s) throws IOException {
		this.out.write(s);
	}
}
