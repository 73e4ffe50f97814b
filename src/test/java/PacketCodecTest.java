import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The packet writer and reader that the save record and the network frames rest on.
 */
public class PacketCodecTest {

	@Test
	public void writtenFieldsReadBackAtTheirOffsets() {
		LittleEndianWriter w = new LittleEndianWriter();
		w.writeByte((byte) 9);
		w.writeShort(-2); // starts a fresh packet: the byte above is dropped
		w.writeInt(0x12345678);
		w.writeString("abc", 6);
		w.writeByte((byte) -5);
		byte[] b = w.toByteArray();

		// The length is 2 + 4 + 6 + 1 = 13 bytes; the dropped byte is not counted.
		assertEquals(2 + 4 + 6 + 1, b.length);
		// Little-endian: -2 is 0xFE 0xFF, and the int is written low byte first.
		assertArrayEquals(new byte[] { (byte) 0xFE, (byte) 0xFF, 0x78, 0x56, 0x34, 0x12 },
				java.util.Arrays.copyOf(b, 6));
		ByteReader r = new ByteReader(b);
		assertEquals(-2, r.readShort(0));
		assertEquals(0x12345678, r.readInt(2));
		// The same four bytes read big-endian give 0x78563412.
		assertEquals(0x78563412, r.readIntBigEndian(2));
		assertEquals("abc", r.readString(6, 6));
		// "abc" is padded to 6 with zeros: b[9] = 6 + 3 is the first pad byte.
		assertEquals(0, b[9]);
		assertEquals(-5, r.readByte(12));
	}

	@Test
	public void longStringIsCutToItsWidth() {
		LittleEndianWriter w = new LittleEndianWriter();
		w.writeString("0123456789abcdef", 12);
		// The 16 characters are cut to the width of 12.
		assertEquals("0123456789ab", new ByteReader(w.toByteArray()).readString(0, 12));
	}
}
