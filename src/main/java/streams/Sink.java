/*
 * Contract for writing bytes from an okio Buffer with a timeout; flush and close here declare no
 * checked exceptions.
 */
package streams;

import java.io.Closeable;
import java.io.Flushable;

import okio.Buffer;
import okio.Timeout;

public interface Sink extends Closeable, Flushable {
    void write(Buffer source, long byteCount);

    @Override void flush();

    @Override void close();

    Timeout timeout();
}
