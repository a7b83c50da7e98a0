public class Encoder {
    /**
     * Game canvas passed to the codec
     */
    GameCanvas canvas;
    /**
     * Codec in use
     */
    Codec codec;

    /**
     * Constructs the encoder for a game canvas
     *
     * @param canvas the game canvas passed to the codec
     */
    public Encoder(GameCanvas canvas) {
        this.canvas = canvas;
    }

    /**
     * Starts the encoder with a new codec
     *
     * @param bitsPerPixel the value passed to the codec
     */
    public void start(int bitsPerPixel) {
        this.codec = new CodecImpl(this.canvas, bitsPerPixel);
    }

    /**
     * Sets the mode of the encoder
     *
     * @param mode the encoding mode
     */
    public void setMode(int mode) {
        this.codec.setMode(mode);
    }

    /**
     * Encodes three values
     *
     * @param a the first value
     * @param b the second value
     * @param c the third value
     */
    public void encode(int a, int b, int c) {
        this.codec.encode(a, b, c, 0);
    }

    /**
     * Encodes a value
     *
     * @param value the value to encode
     */
    public void encodeValue(int value) {
        this.codec.encodeValue(0, value);
    }

    /**
     * Finishes the encoding stream
     */
    public void finish() {
        this.codec.finish(0);
    }
}
