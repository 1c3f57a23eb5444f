package game.ui;

import app.audio.Display;
import javax.microedition.lcdui.Font;

/** The game's font (Display.font) under the names PurchasePage and the menus use. */
public class Fonts {
    public static final Font font = Display.font;
    public static final Font standard = Display.font;
}
