package app.audio;

import app.core.audio.TextBlock;
import java.io.UnsupportedEncodingException;

/** TextBlock under the name the script dialogue uses. */
public class ScriptText extends TextBlock {
    public ScriptText(byte[] data) throws UnsupportedEncodingException {
        super(data);
    }

    public static byte[] measureLines(String text, int widthPx, int n) {
        return TextUtil.wrap(text, widthPx, n);
    }
}
