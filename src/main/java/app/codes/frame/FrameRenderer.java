package app.codes.frame;

import app.codes.ImageLoader;
import javax.microedition.lcdui.Image;

/** The monster tile bank (ImageLoader.monsterTiles) as the static calls the bosses and monsters use. */
public class FrameRenderer {
    /** The image the last call chose. */
    public static Image image;

    public static void prepare(int tile) {
        image = ImageLoader.monsterTiles.getImage(tile);
    }

    public static void prepareTinted(int tile, int tint) {
        image = ImageLoader.monsterTiles.getTintedImage(tile, tint);
    }
}
