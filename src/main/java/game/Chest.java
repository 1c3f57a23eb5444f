package game;

/** IconSlot (the treasure chests) under the name the player's chest probe calls it. */
public class Chest extends IconSlot {
	public static final int[] posX = slotX;
	public static final int[] posY = slotY;
	public static final byte[] kinds = slotLevels;
	public static final int[] amounts = slotValues;
	public static final boolean[] opened = slotActive;

	private Chest() {
		super((byte) 0);
	}
}
