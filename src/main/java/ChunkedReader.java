import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a stream of unknown length a piece at a time: each call moves what
 * the stream has available (or, when it says nothing is, what one blocking
 * read returns) into a growing buffer.
 */
public class ChunkedReader {
    /**
     * Largest piece read by one call
     */
    private static final int CHUNK_SIZE = 1024;

    /**
     * Stream read from
     */
    private final InputStream input;
    /**
     * Buffer reused by every read
     */
    private final byte[] chunk;

    /**
     * Constructs the reader of a stream
     *
     * @param input the stream to read
     */
    public ChunkedReader(InputStream input) {
        this.input = input;
        this.chunk = new byte[CHUNK_SIZE];
    }

    /**
     * Reads what is available into the buffer
     *
     * @param buffer the buffer the bytes are appended to
     * @return the number of bytes read, -1 at the end of the stream
     * @throws IOException if the stream fails
     */
    public int readInto(ByteArrayOutputStream buffer) throws IOException {
        int available = 0;
        try {
            available = this.input.available();
        } catch (IOException e) {
        }

        // nothing announced: one blocking read tells data from the end of the stream
        int wanted = available > 0 ? Math.min(available, this.chunk.length) : this.chunk.length;
        int read = this.input.read(this.chunk, 0, wanted);
        if (read == -1) {
            return -1;
        }

        buffer.write(this.chunk, 0, read);
        return read;
    }
}
