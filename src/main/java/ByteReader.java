/**
 * Little-endian primitive reader for byte buffers.
 */
public final class ByteReader
{
    /**
     * Buffer that every read indexes directly, so a read that reaches past the end throws
     * ArrayIndexOutOfBoundsException.
     */
    public byte[] data;

    public ByteReader(byte[] data)
    {
        this.data = data;
    }

    public final byte readByte(int offset)
    {
        return this.data[offset];
    }

    public final short readShort(int offset)
    {
        // Low byte first: bytes 0x34, 0x12 give 0x1234, and the short cast keeps the sign, so
        // 0xFF, 0xFF gives -1.
        return (short) (data[offset] & 255 | (data[++offset] & 255) << 8);
    }

    public final int readInt(int offset)
    {
        return data[offset] & 255 | (data[++offset] & 255) << 8 | (data[++offset] & 255) << 16 | (data[++offset] & 255) << 24;
    }

    public final int readIntBigEndian(int offset)
    {
        byte b0 = this.data[offset];
        byte b1 = this.data[++offset];
        byte b2 = this.data[++offset];
        byte b3 = this.data[++offset];

        // Byte order is the reverse of readInt: bytes 0x12, 0x34, 0x56, 0x78 give 0x12345678 here
        // but 0x78563412 from readInt.
        return b3 & 255 | (b2 & 255) << 8 | (b1 & 255) << 16 | (b0 & 255) << 24;
    }

    public final String readString(int offset, int length)
    {
        String text = null;

        try
        {
            // Decodes with the platform default charset.
            text = new String(this.data, offset, length);
        }
        catch (Exception e)
        {
            ;
        }

        return text.trim();
    }
}
