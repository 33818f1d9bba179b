/*
 * shutDown may be called from another thread, which is why the flag is volatile. A read already
 * blocked in the wrapped stream is not interrupted; only the next call returns -1.
 */
package net.taldatec.client;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Counts the bytes read from the stream it wraps; after shutDown it reads nothing more.
 */
public class MonitorInputStream extends FilterInputStream {

	private long bytesRead = 0;
	private volatile boolean shutDown = false;

	public MonitorInputStream(InputStream in) {
		super(in);
	}

	@Override
	public int read() throws IOException {
		if (this.shutDown) {
			return -1;
		}
		int b = super.read();
		// The end of the stream (-1) is not counted.
		if (b >= 0) {
			this.bytesRead++;
		}
		return b;
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		if (this.shutDown) {
			return -1;
		}
		int n = super.read(b, off, len);
		// n is -1 at the end of the stream, or 0 when len is 0; neither adds to the count.
		if (n > 0) {
			this.bytesRead += n;
		}
		return n;
	}

	public long getBytesRead() {
		return this.bytesRead;
	}

	public void shutDown() {
		this.shutDown = true;
	}
}
