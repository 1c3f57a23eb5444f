package engine.core.gfx;

import app.audio.TextUtil;

/** TextUtil.wrap under the name the menus use. */
public class TextLayout {
    public static byte[] breakLines(String text, int widthPx, int n) {
        return TextUtil.wrap(text, widthPx, n);
    }
}
