/**
 * Mutable animation-slot record; Battle reads its state and finished fields directly.
 */
final class Slot {
	public int state;
	public byte finished;
	public byte mode;
	public int offsetY;
	public int timer;
}
