package game;

/** Tables under the name the drawing code calls it: the camera transform and the combat-area flag. */
public class Screen extends Tables {
	public static final String[] texts = labels;

	public static boolean isPlaying() {
		return isEnabled();
	}

	public static boolean showEffects() {
		return isEnabled();
	}
}
