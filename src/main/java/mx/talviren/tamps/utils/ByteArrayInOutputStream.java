package mx.talviren.tamps.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

/**
 * A ByteArrayOutputStream whose content can be read back without copying it.
 */
public class ByteArrayInOutputStream extends ByteArrayOutputStream {

    public ByteArrayInOutputStream() {
        super();
    }

    /** An unknown size (-1, e.g. a response without Content-Length) starts empty and grows. */
    public ByteArrayInOutputStream(int size) {
        super(Math.max(size, 0));
    }

    /** Reads the bytes written so far, over the same buffer. */
    public ByteArrayInputStream getInputStream() {
        return new ByteArrayInputStream(buf, 0, count);
    }

    /** Replaces the content with buffer (not copied). */
    public void setBuffer(byte[] buffer) {
        this.buf = buffer;
        this.count = buffer.length;
    }
}
