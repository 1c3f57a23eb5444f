/*
 * Decodes UTF-8 bytes once, in the constructor, into lines that getLine reads by index below
 * lineCount.
 */
package app.core.audio;

import java.io.UnsupportedEncodingException;

/** A block of UTF-8 text (a pack entry) as lines split at '\n'. */
public class TextBlock {
    private final String[] lines;
    public int lineCount;

    public TextBlock(byte[] data) throws UnsupportedEncodingException {
        String text = new String(data, "UTF-8");
        // Each line uses at least one character, so length + 1 slots always suffice; a trailing
        // '\n' adds no empty last line, and empty text gives lineCount 0.
        lines = new String[text.length() + 1];
        for (int start = 0; start < text.length(); lineCount++) {
            int end = text.indexOf('\n', start);
            if (end < 0) {
                end = text.length();
            }
            lines[lineCount] = text.substring(start, end);
            start = end + 1;
        }
    }

    public String getLine(int i) {
        return lines[i];
    }
}
