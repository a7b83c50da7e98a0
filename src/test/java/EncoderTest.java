import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Encoder's values, packed by CodecImpl, read back from the canvas's shared read buffer. */
public class EncoderTest {
    @Test
    public void valuesPackedMostSignificantBitFirstAreReadBack() {
        Encoder e = new Encoder(null);
        // Five 8-bit values make five bytes, and finish leaves readOffset at 0.
        e.start(8);
        e.setMode(0x12);
        e.encode(0x34, 0x56, 0x78);
        e.encodeValue(0x9A);
        e.finish();
        assertEquals(0, GameCanvas.readOffset);
        assertEquals(0x12345678, GameCanvas.readInt());
        assertEquals(5, GameCanvas.readBuffer.length);

        e.start(4); // 4 bits a value, the last byte padded with zero bits
        e.setMode(1);
        e.encode(2, 3, 4);
        e.encodeValue(5);
        e.finish();
        // Five nibbles fill 20 bits, so the last byte is 5 followed by four zero bits.
        assertArrayEquals(new byte[] { 0x12, 0x34, 0x50 }, GameCanvas.readBuffer);

        e.start(12); // wider than a byte; only the low bits of a value are kept
        // 0xFDEF keeps 0xDEF and -1 keeps 0xFFF. ABC DEF FFF 000 packs to AB CD EF FF F0 00.
        e.encode(0xABC, 0xFDEF, -1);
        e.encodeValue(0);
        e.finish();
        assertEquals(0xABCDEFFF, GameCanvas.readInt());
        assertArrayEquals(new byte[] { (byte) 0xF0, 0 }, java.util.Arrays.copyOfRange(GameCanvas.readBuffer, 4, 6));

        e.start(32);
        e.encodeValue(-123456789);
        e.finish();
        assertEquals(-123456789, GameCanvas.readInt());
    }
}
