/*
 * A byte sink whose write returns a long, plus close; Export wraps a native implementation of it.
 */
package export;

public interface TunWriter {
    void close();

    long write(byte[] data);
}
