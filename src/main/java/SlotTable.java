/**
 * Holds a single static array of nine ascending byte values.
 */
public final class SlotTable {
	public static final byte[] slotOffsets = { 0, 5, 10, 12, 16, 21, 23, 29, 33 };
}
