import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public class ResourceReader {
    protected static int currentBank = -1;
    /**
     * Indicates if this type of resource package has extra data
     */
    protected boolean hasExtraData;
    /**
     * Indicates if data is inline
     */
    protected boolean dataInline;
    /**
     * Resource byte sizes
     */
    protected int[] sizes;
    /**
     * Inline data array
     */
    protected byte[] inlineData;
    /**
     * Resource flags
     */
    protected byte[] flags;

    /**
     * Path buffer for resource file names
     */
    private static StringBuffer pathBuffer = new StringBuffer(8);

    /**
     * Reads an image from the resource package
     *
     * @param resourceId  the resource ID
     * @param palette     the replacement palette
     * @return the image
     */
    public Image readImage(int resourceId, byte[] palette) {
        selectBank(resourceId);
        int resourceIndex = resourceId & 0x3FF;
        byte[] data = getData(resourceIndex);
        int offset = getOffset(resourceIndex);

        // The data may be the shared inlineData of the whole bank. The swap is repeated after
        // decoding so other readers see the stored bytes.
        ResourceLoader.swapBytes(data, offset, palette);
        Image result = ResourceLoader.createImage(data, offset, this.sizes[resourceIndex]);
        ResourceLoader.swapBytes(data, offset, palette);
        return result;
    }

    /**
     * Reads the byte data of a resource
     *
     * @param resourceId the resource ID
     * @return the byte data
     */
    public byte[] readBytes(int resourceId) {
        selectBank(resourceId);
        int resourceIndex = resourceId & 0x3FF;
        ResourceLoader.noop();
        byte[] result = new byte[this.sizes[resourceIndex]];
        if (this.dataInline) {
            // Copies only this entry's slice out of the shared inline block.
            System.arraycopy(this.inlineData, getOffset(resourceIndex), result, 0, result.length);
        } else {
            readInto(resourceIndex, result);
        }

        return result;
    }

    /**
     * Reads the data from an entry to the byte buffer
     *
     * @param resourceIndex  the resource index
     * @param buffer        the byte buffer to write to
     */
    protected void readInto(int resourceIndex, byte[] buffer) {
        // The path is built from the bank selected above and the masked index.
        DataInputStream inputStream = openResource(pathFor(currentBank, resourceIndex));
        try {
            inputStream.readFully(buffer, 0, buffer.length);
        } catch (Exception e) {
            throw new RuntimeException(e.toString());
        } finally {
            try {
                inputStream.close();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Opens an input stream for a resource
     *
     * @param resourceId the resource ID
     * @return the input stream
     */
    public DataInputStream openStream(int resourceId) {
        selectBank(resourceId);
        int resourceIndex = resourceId & 0x3FF;
        return ResourceLoader.dataStream(getData(resourceIndex), getOffset(resourceIndex), this.sizes[resourceIndex]);
    }

    /**
     * Gets the offset of a resource entry in the data array
     *
     * @param resourceId the resource ID
     */
    public int getOffset(int resourceId) {
        selectBank(resourceId);
        int resourceIndex = resourceId & 0x3FF;
        int offset = 0;
        if (!this.dataInline) {
            // Without inline data, each resource is read into its own array, so it starts at 0.
            return offset;
        } else {
            // With inline data, the offset is the sum of all earlier entry sizes. For example,
            // sizes {10, 20, 5} give index 2 an offset of 30.
            do {
                --resourceIndex;
                if (resourceIndex < 0) {
                    break;
                }

                offset += this.sizes[resourceIndex];
            } while (true);

            return offset;
        }
    }

    /**
     * Gets the flag of a resource entry
     *
     * @param resourceId the resource ID
     */
    public byte getFlag(int resourceId) {
        selectBank(resourceId);
        return this.flags[resourceId & 0x3FF];
    }

    /**
     * Gets the size of a resource entry
     *
     * @param resourceId the resource ID
     */
    public int getSize(int resourceId) {
        selectBank(resourceId);
        return this.sizes[resourceId & 0x3FF];
    }

    /**
     * Gets the resource data, loading it if it's not in-memory
     *
     * @param resourceId the resource ID
     * @return the resource data
     */
    public byte[] getData(int resourceId) {
        selectBank(resourceId);
        return this.dataInline ? this.inlineData : readBytes(resourceId);
    }

    /**
     * Selects the resource bank
     *
     * @param resourceId the resource ID
     */
    public void selectBank(int resourceId) {
        // The high bits select the bank and the low ten bits index within it, so one bank holds at
        // most 1024 entries. Bank 0 never switches, which lets callers pass an already masked
        // index.
        int currentBankId = resourceId >> 10;
        if (currentBankId != 0 && currentBankId != currentBank) {
            clear();
            if (currentBankId > 0) {
                try {
                    ResourceLoader.noop();
                    DataInputStream inputStream = openPart(currentBankId);
                    if (inputStream != null) {
                        loadTable(inputStream);
                        inputStream.close();
                    }

                    ResourceLoader.noop();
                    ResourceLoader.noop();
                } catch (Exception ignored) {
                }

                // The bank is recorded even when opening or parsing failed, so later calls for the
                // same bank do not retry the load.
                currentBank = currentBankId;
            }

        }
    }

    /**
     * Called when the resource package is reset
     */
    void onReset() {
    }

    /**
     * Loads the resource table
     *
     * @param inputStream the resource table input stream
     * @return true if resources loaded successfully, false otherwise
     */
    public boolean loadTable(DataInputStream inputStream) {
        this.clear();
        // Bank 0 marks a table that is loaded but not tied to a bank. selectBank overwrites it
        // after a bank load.
        currentBank = 0;

        try {
            int offset = 0;
            // This parses as (1 + (b & 1)) << 1, so each size field is 2 bytes when the low bit is
            // 0 and 4 bytes when it is 1.
            int entrySize = 1 + (inputStream.read() & 1) << 1;
            int entryCount = inputStream.readChar();
            byte[] dataBuffer = new byte[entrySize * entryCount];
            inputStream.readFully(dataBuffer);
            this.sizes = new int[entryCount];


            for (int index = 0; index < entryCount; ++index) {
                for (int j = entrySize - 1; j >= 0; --j) {
                    // Size bytes are big-endian. For example, with 2-byte entries, the bytes 0x01
                    // 0x2C give 300.
                    this.sizes[index] |= (255 & dataBuffer[offset++]) << (j << 3);
                }
            }

            this.flags = new byte[entryCount];
            inputStream.readFully(this.flags);
            // openPart sets this flag, so every bank part carries a length-prefixed block holding
            // all resource bytes back to back.
            if (this.hasExtraData) {
                this.inlineData = new byte[inputStream.readInt()];
                inputStream.readFully(this.inlineData);
            }

            return true;
        } catch (Exception e) {
            this.clear();
            return false;
        }
    }

    /**
     * Clears the resource package
     */
    public void clear() {
        this.sizes = null;
        this.flags = null;
        this.inlineData = null;
        currentBank = -1;
        this.onReset();
        ResourceLoader.noop();
    }

    /**
     * Opens a resource stream from a given path
     *
     * @param path the resource path
     * @return the data input stream
     */
    public DataInputStream openResource(String path) {
        InputStream stream = this.getClass().getResourceAsStream(path);
        return stream != null ? new DataInputStream(stream) : null;
    }

    /**
     * Opens a resource stream from a given package ID
     *
     * @param packageId the package ID
     * @return the data input stream
     */
    public DataInputStream openPart(int packageId) {
        // These flags must be set before loadTable runs, since it reads the inline block only when
        // hasExtraData is true.
        this.dataInline = true;
        this.hasExtraData = true;
        return openResource(this.pathFor(packageId, -1));
    }

    /**
     * Builds a resource path from a package ID and part number
     *
     * @param packageId the package ID
     * @param partId    the part ID
     * @return the built resource path
     */
    protected String pathFor(int packageId, int partId) {
        return buildPath(packageId, partId, null);
    }

    /**
     * Builds a resource path from a package ID, part number and file type
     * @param packageId  the package ID
     * @param partId     the part ID
     * @param fileType   the file type of the resource
     * @return the built resource path
     */
    protected String buildPath(int packageId, int partId, String fileType) {
        // pathBuffer is static and reused, so concurrent calls would mix their paths. The result
        // has the form /RP<packageId>[part<partId>].<type>, and a partId of -1 omits the part.
        pathBuffer.setLength(0);
        pathBuffer.append('/');
        pathBuffer.append("RP");
        GameCanvas.appendInt(pathBuffer, packageId);
        if (partId != -1) {
            pathBuffer.append("part");
            GameCanvas.appendInt(pathBuffer, partId);
        }

        pathBuffer.append('.');
        if (fileType == null) {
            fileType = "rp";
        }

        pathBuffer.append(fileType);
        return pathBuffer.toString();
    }
}
