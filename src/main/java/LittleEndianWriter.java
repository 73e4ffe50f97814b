import java.io.ByteArrayOutputStream;

/**
 * Little-endian primitive writer backed by ByteArrayOutputStream.
 */
public final class LittleEndianWriter
{
    private ByteArrayOutputStream buffer = new ByteArrayOutputStream();

    public LittleEndianWriter()
    {
    }

    /**
     * Reset the output stream.
     */
    public final void reset()
    {
        this.buffer.reset();
    }

    /**
     * Get the written bytes.
     */
    public final byte[] toByteArray()
    {
        return this.buffer.toByteArray();
    }

    // Clears the buffer before writing the 16-bit value
    public final void writeShort(int value)
    {
        buffer.reset();
        buffer.write(value >>> 0 & 255);
        buffer.write(value >>> 8 & 255);
    }

    public final void writeByte(byte value)
    {
        buffer.write(value);
    }

    public final void writeInt(int value)
    {
        buffer.write(value >>> 0 & 255);
        buffer.write(value >>> 8 & 255);
        buffer.write(value >>> 16 & 255);
        buffer.write(value >>> 24 & 255);
    }

    // Writes the string as exactly length bytes, padded with zeros
    public final void writeString(String text, int length)
    {
        byte[] bytes = text.getBytes();

        for (int index = 0; index < length; ++index)
        {
            if (index < bytes.length)
            {
                buffer.write(bytes[index]);
            }
            else
            {
                buffer.write(0);
            }
        }
    }
}
