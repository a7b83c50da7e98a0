/**
 * A value packer driven by Encoder
 */
public interface Codec {
    /**
     * Sets the mode, written as one value
     *
     * @param mode the encoding mode
     */
    void setMode(int mode);

    /**
     * Encodes three values, in order
     *
     * @param first    the first value
     * @param second   the second value
     * @param third    the third value
     * @param reserved not encoded (Encoder passes 0)
     */
    void encode(int first, int second, int third, int reserved);

    /**
     * Encodes one value
     *
     * @param reserved not encoded (Encoder passes 0)
     * @param value    the value
     */
    void encodeValue(int reserved, int value);

    /**
     * Ends the stream: pads the last byte with zero bits and hands the bytes on
     *
     * @param reserved not used (Encoder passes 0)
     */
    void finish(int reserved);
}
