/*
 * Contract for reading bytes into an okio Buffer, returning a count, with a timeout; close may
 * throw IOException.
 */
package streams;

import java.io.Closeable;
import java.io.IOException;

import okio.Buffer;
import okio.Timeout;

public interface Source extends Closeable {
    long read(Buffer sink, long byteCount);

    @Override void close() throws IOException;

    Timeout timeout();
}
