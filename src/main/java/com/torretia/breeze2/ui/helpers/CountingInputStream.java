package com.torretia.breeze2.ui.helpers;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Counts the bytes read or skipped through it.
 */
class CountingInputStream extends FilterInputStream {
	private long count;

	CountingInputStream(InputStream in) {
		super(in);
	}

	@Override
	public int read() throws IOException {
		int b = in.read();
		// -1 marks the end of the stream and is not a byte.
		if (b != -1) {
			count++;
		}
		return b;
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		int n = in.read(b, off, len);
		// -1 at the end of the stream and 0 add nothing.
		if (n > 0) {
			count += n;
		}
		return n;
	}

	@Override
	public long skip(long n) throws IOException {
		long skipped = in.skip(n);
		// The amount actually skipped, which may be less than n.
		count += skipped;
		return skipped;
	}

	// Mark and reset would make the count ambiguous
	@Override
	public boolean markSupported() {
		return false;
	}

	long count() {
		return count;
	}
}
