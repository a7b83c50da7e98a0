import java.io.ByteArrayOutputStream;

/**
 * Packs each value into a fixed number of bits, most significant bit first;
 * when finished the bytes become the canvas's shared read buffer.
 */
public class CodecImpl implements Codec {
    /**
     * Bits written per value
     */
    private final int bitsPerPixel;
    /**
     * Bytes completed so far
     */
    private ByteArrayOutputStream output;
    /**
     * Bits of the byte being filled
     */
    private int currentByte;
    /**
     * Number of bits in the byte being filled
     */
    private int bitCount;

    /**
     * Constructs the codec
     *
     * @param canvas       the game canvas, whose shared read buffer receives the bytes
     * @param bitsPerPixel the bits written per value
     */
    public CodecImpl(GameCanvas canvas, int bitsPerPixel) {
        this.bitsPerPixel = bitsPerPixel;
        this.output = new ByteArrayOutputStream();
    }

    public void setMode(int mode) {
        writeValue(mode);
    }

    public void encode(int first, int second, int third, int reserved) {
        writeValue(first);
        writeValue(second);
        writeValue(third);
    }

    public void encodeValue(int reserved, int value) {
        writeValue(value);
    }

    public void finish(int reserved) {
        if (this.bitCount > 0) {
            this.output.write((this.currentByte << (8 - this.bitCount)) & 0xFF);
            this.currentByte = 0;
            this.bitCount = 0;
        }

        GameCanvas.readBuffer = this.output.toByteArray();
        GameCanvas.readOffset = 0;
        this.output.reset();
    }

    /**
     * Writes the low bitsPerPixel bits of a value, most significant first
     *
     * @param value the value
     */
    private void writeValue(int value) {
        for (int bit = this.bitsPerPixel - 1; bit >= 0; bit--) {
            this.currentByte = (this.currentByte << 1) | ((value >>> bit) & 1);
            this.bitCount++;
            if (this.bitCount == 8) {
                this.output.write(this.currentByte & 0xFF);
                this.currentByte = 0;
                this.bitCount = 0;
            }
        }
    }
}
