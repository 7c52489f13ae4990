// Stands in for the BEEP library (org.beepcore.beep): a small replacement, not the real protocol.
package org.beepcore.beep.core;

import java.util.Arrays;

/**
 * A body from bytes; the bytes are copied because callers reuse their buffers.
 */
public class ByteOutputDataStream extends OutputDataStream {

	public ByteOutputDataStream(byte[] data) {
		this(data, 0, data.length);
	}

	public ByteOutputDataStream(byte[] data, int offset, int length) {
		super(Arrays.copyOfRange(data, offset, offset + length));
	}
}
