package app.core.audio;

import app.audio.TextUtil;
import java.io.UnsupportedEncodingException;

/** TextBlock under the name GameScreen uses. */
public class ResourceReader extends TextBlock {
    public ResourceReader(byte[] data) throws UnsupportedEncodingException {
        super(data);
    }

    public static byte[] readBytes(String text, int widthPx, int n) {
        return TextUtil.wrap(text, widthPx, n);
    }
}
