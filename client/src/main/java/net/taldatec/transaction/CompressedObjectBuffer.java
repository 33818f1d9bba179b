/*
 * Serializes a list into one gzip-compressed byte array and later appends the objects, in their
 * original order, to a caller's Vector. Because only the bytes are kept, the buffer itself can
 * travel as a single serialized object.
 */
package net.taldatec.transaction;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.List;
import java.util.Vector;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Several objects serialized together and kept gzip compressed.
 */
public class CompressedObjectBuffer implements Serializable {

	private static final long serialVersionUID = 1L;

	private byte[] data;

	public CompressedObjectBuffer(List<? extends Serializable> objects) throws IOException {
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		ObjectOutputStream out = new ObjectOutputStream(new GZIPOutputStream(bout));
		// The count written first bounds the read loop; an empty list writes 0, and reading it
		// adds nothing.
		out.writeInt(objects.size());
		for (Serializable o : objects) {
			out.writeObject(o);
		}
		// Closing writes the gzip trailer, so the bytes have to be taken only after close.
		out.close();
		this.data = bout.toByteArray();
	}

	public void getObjects(Vector<Serializable> objects) throws IOException, ClassNotFoundException {
		ObjectInputStream in = new ObjectInputStream(new GZIPInputStream(new ByteArrayInputStream(this.data)));
		try {
			for (int n = in.readInt(); n > 0; n--) {
				objects.add((Serializable) in.readObject());
			}
		} finally {
			in.close();
		}
	}
}
