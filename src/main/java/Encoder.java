public class Encoder {
    /**
     * Game canvas passed to the codec
     */
    GameCanvas output;
    /**
     * Codec in use
     */
    Codec encoder;

    /**
     * Constructs the encoder with an output
     *
     * @param output the output to write to
     */
    public Encoder(GameCanvas output) {
        this.output = output;
    }

    /**
     * Starts the encoder with a new codec
     *
     * @param bitsPerPixel the value passed to the codec
     */
    public void start(int bitsPerPixel) {
        this.encoder = new CodecImpl(this.output, bitsPerPixel);
    }

    /**
     * Sets the mode of the encoder
     *
     * @param mode the encoding mode
     */
    public void setMode(int mode) {
        this.encoder.setMode(mode);
    }

    /**
     * Encodes three values
     *
     * @param a the first value
     * @param b the second value
     * @param c the third value
     */
    public void encode(int a, int b, int c) {
        this.encoder.encode(a, b, c, 0);
    }

    /**
     * Encodes a value
     *
     * @param value the value to encode
     */
    public void encodeValue(int value) {
        this.encoder.encodeValue(0, value);
    }

    /**
     * Finishes the encoding stream
     */
    public void finish() {
        this.encoder.finish(0);
    }
}
