package app.audio;

import javax.microedition.lcdui.Font;

/** Breaks text into lines for drawing with Display.font. */
public final class TextUtil {
    private TextUtil() {
    }

    /**
     * Line lengths for text at most widthPx wide per line: {count, length0, length1, ...}. A line
     * ends after its last space when it has one, else at the last character that fits. The third
     * argument is the callers' own and does not change the breaks.
     */
    public static byte[] wrap(String text, int widthPx, int n) {
        Font font = Display.font;
        byte[] lengths = new byte[text.length() + 2];
        int count = 0;
        int start = 0;
        int space = -1;
        for (int i = 0; i < text.length(); i++) {
            if (i > start && font.substringWidth(text, start, i + 1 - start) > widthPx) {
                int end = space > start ? space + 1 : i;
                lengths[++count] = (byte) (end - start);
                start = end;
                space = -1;
            }
            if (text.charAt(i) == ' ') {
                space = i;
            }
        }
        lengths[++count] = (byte) (text.length() - start);
        lengths[0] = (byte) count;
        byte[] result = new byte[count + 1];
        System.arraycopy(lengths, 0, result, 0, count + 1);
        return result;
    }
}
