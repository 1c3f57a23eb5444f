package game;

/** Tables under the name the area banner and map-object code call it. */
public class MapInfo extends Tables {
	public static final byte[] offsets = offsetsA;
}
