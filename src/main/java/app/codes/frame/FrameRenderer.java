package app.codes.frame;

import app.codes.ImageLoader;
import javax.microedition.lcdui.Image;

/** The monster tile bank (ImageLoader.monsterImages) as the static calls the bosses and monsters use. */
public class FrameRenderer {
    /** The image the last call chose. */
    public static Image image;

    public static void prepare(int tile) {
        image = ImageLoader.monsterImages.getImage(tile);
    }

    public static void prepareTinted(int tile, int tint) {
        image = ImageLoader.monsterImages.getTintedImage(tile, tint);
    }

    public static void selectFrame(int tile, int tint) {
        prepareTinted(tile, tint);
    }
}
