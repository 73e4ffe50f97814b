/**
 * Holds three equal-length short arrays and a count the constructor leaves at zero.
 */
final class ChannelBuffers
{
    public short[] samplesA;
    public short[] samplesB;
    public short[] samplesC;

    public int count;

    public ChannelBuffers(int size)
    {
        samplesA = new short[size];
        samplesB = new short[size];
        samplesC = new short[size];
    }
}
