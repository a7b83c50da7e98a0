import java.io.DataInputStream;

/**
 * A compact storage for a block of variable-length strings. All string data is
 * packed into a single byte array with a small table of offsets, and is decoded
 * on demand from (a subset of) UTF-8.
 */
public class StringTable
{
    private int        count;
    private byte[]     data;

    // string indexing maps (one of charOffsets/intOffsets will be set)
    private int[] intOffsets;                       // used if the source length is >64K
    private char[] charOffsets;                     // used if the source length is <64K
    private String[]        cache;

    // a shared buffer reused for decoding short strings
    private static StringBuffer sharedBuffer;

    public StringTable(DataInputStream source, int sourceLength)
    {
        // Any read failure ends construction without an error, leaving the remaining offsets at
        // zero.
        try
        {
            // The 16-bit header is the string count; one extra offset slot holds the end of the
            // last string.
            count = source.readChar() + 1;
        
            // create the 'subset of UTF-8' data store
            if (sourceLength <= 65535)
            {
                charOffsets = new char[count];
            }
            else
            {
                intOffsets = new int[count];
            }
            
            // data items are preceded by a 16-bit byte count
            data = new byte[sourceLength - (count << 1)];
            // From here count is the number of strings; the offset arrays keep one more entry than
            // this.
            count -= 1;
            int position = 0; // offset of next data array write

            // populate the string data and offset indexer
            for (int i = 0; i < count; i += 1)
            {
                // write current offset into indexer
                if (charOffsets != null)
                {
                    // The string bytes are always fewer than sourceLength, so a char offset cannot
                    // overflow when sourceLength is at most 65535.
                    charOffsets[i] = (char) position;
                }
                else
                {
                    intOffsets[i] = position;
                }
                
                // get string size
                int dataLen = source.readShort();
                    
                // move to the next string
                if (dataLen > 0)
                {
                    // A zero-length string reads nothing but still gets its own offset, equal to
                    // the next one.
                    source.readFully(data, position, dataLen);
                }
                position += dataLen;
            }
            // set the end offset of the last string
            if (charOffsets != null)
            {
                // Lets getLength compute the last string's length from the same difference as
                // every other string.
                charOffsets[count] = (char) position;
            }
            else
            {
                intOffsets[count] = position;
            }
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Decodes the specified string.
     */
    public String getString(int index)
    {
        String result;
        // When a cache is present, strings come only from it and are never decoded.
        if (cache != null)
        {
            // retrieve from cache
            result = cache[index];
        }
        else
        {
            int length = getLength(index);
            StringBuffer buffer;
            // Strings up to 128 bytes share one static buffer across calls and instances; toString
            // copies its contents, so the returned String does not change when the buffer is
            // reused.
            if (length <= 128)
            {
                if (sharedBuffer == null)
                {
                    sharedBuffer = new StringBuffer();
                }
                buffer = sharedBuffer;
            }
            else
            {
                // The byte length is an upper bound on the character count, because every
                // character takes at least one byte.
                buffer = new StringBuffer(length);
            }
            result = readInto(index, buffer).toString();
        }
        return result;
    }

    /**
     * Writes the specified string into the given StringBuffer, replacing its contents.
     */
    public StringBuffer readInto(int index, StringBuffer buffer)
    {
        // Clearing first leaves only the requested string when the buffer is reused.
        buffer.setLength(0);
        return appendTo(index, buffer, 0);
    }

    /**
     * Inserts the specified string data into the given StringBuffer at the given position.
     */
    public StringBuffer appendTo(int index, StringBuffer buffer, int insertIndex)
    {
        if (cache != null)
        {
            return buffer.insert(insertIndex, cache[index]);
        }
        // get length and offset of string data
        int pos = getOffset(index);
        int len = getLength(index);

        // decode data directly into buffer from the byte array
        try
        {
            // A decoding exception is swallowed, and the buffer keeps whatever characters were
            // inserted before the failure.
            decodeUtf8(data, pos, len, buffer, insertIndex);
        }
        catch (Exception e)
        {
        }

        return buffer;
    }

    // extract the data offset of the given string index
    private int getOffset(int index)
    {
        return (charOffsets != null ? charOffsets[index] : intOffsets[index]);
    }

    // extract the data length of the given string index
    private int getLength(int index)
    {
        int pos;

        if (charOffsets != null) // <64KB
        {
            // The length is the difference of consecutive offsets, so index must be below count.
            // Example: offsets 0, 5 and 9 give lengths 5 and 4.
            pos = charOffsets[index + 1] - charOffsets[index];
            if (charOffsets[0] != 0)
            {
                // adjust when the first offset is non-zero
                pos -= 2;
            }
        }
        else // >64KB
        {
            pos = intOffsets[index + 1] - intOffsets[index];
            if (intOffsets[0] != 0)
            {
                // adjust when the first offset is non-zero
                pos -= 2;
            }
        }
        return pos;
    }

    /**
     * Decodes a subset of UTF-8 formatted byte array segment.  
     * @param buf encoded data byte array
     * @param offset offset position of segment
     * @param len length of segment
     * @param out output stringbuffer
     * @param insertAt insertion point in string buffer
     */
    public static void decodeUtf8(byte[] buf, int offset, int len,
            StringBuffer out, int insertAt)
    {
        /* fast path for leading 7-bit ascii */

        int st = 0;
        int c;
        // Bytes below 128 map directly to chars until the first byte with the high bit set.
        while (st < len)
        {
            c = buf[offset + st] & 0xFF;
            if (c > 127)
            {
                break;
            }
            st += 1;
            // Incrementing insertAt keeps successive characters in order at the insertion point.
            out.insert(insertAt++, (char) c);
        }

        // multi-byte chars...
        while (st < len)
        {
            c = buf[offset + st] & 0xFF;
            st += 1;
            // The high nibble of the lead byte selects how many bytes form the character.
            switch (c >> 4)
            {
            // ASCII bytes that follow a multi-byte character are handled here, one char per byte.
            case 0x00:
            case 0x01:
            case 0x02:
            case 0x03:
            case 0x04:
            case 0x05:
            case 0x06:
            case 0x07:
                // byte is 7-bit ascii
                break;
            case 0x0C:
            case 0x0D:
                // byte is 2-byte char
                c = ((c & 0x1F) << 6) | (buf[offset + st] & 0x3F);
                st += 1;
                break;
            case 0x0E:
                // byte is 3-byte char
                c = ((c & 0x0F) << 12) | ((buf[offset + st] & 0x3F) << 6)
                        | ((buf[offset + (st += 1)] & 0x3F) << 0);
                // Steps past the third byte; the inline increment above already consumed the
                // second byte. Example: E2 82 AC gives 0x2000 | 0x80 | 0x2C = 0x20AC.
                st += 1;
                break;
            // Stray continuation bytes (0x80 to 0xBF) also land here and each yields its own NUL.
            default:
                // any other lead byte (including 4-byte chars) decodes to NUL
                c = 0;
                break;
            }
            out.insert(insertAt++, (char) c);
        }
    }
}
