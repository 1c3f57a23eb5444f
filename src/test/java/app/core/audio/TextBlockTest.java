/*
 * Reads text and data from the packed resources. It covers TextBlock lines from entries of the
 * "txt" and "dlg" sets and the line breaks TextUtil.wrap computes with Display.font. It also
 * checks the binary layout of entry 0 of the "cat" EntryPack.
 */
package app.core.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.audio.Display;
import app.audio.TextUtil;
import app.core.res.ResourceSet;
import app.data.EntryPack;
import java.io.DataInputStream;
import org.junit.BeforeClass;
import org.junit.Test;
import testsupport.Emu;

public class TextBlockTest {
    @BeforeClass
    public static void device() {
        Emu.init();
    }

    @Test
    public void helpPageAndDialogueEntryReadFromTheirPacks() throws Exception {
        ResourceSet txt = new ResourceSet("txt", 0, 0);
        // The block is built before txt.load() is called, and its lines are still expected to
        // match.
        TextBlock help = new TextBlock(txt.getData(3));
        txt.load();
        assertEquals("\u57fa\u672c\u64cd\u4f5c", help.getLine(0));
        assertEquals(6, help.lineCount);
        // side task slot 5 sits after 30 empty lines, and its empty last line is still a line
        TextBlock sideTasks = new TextBlock(txt.getData(19));
        assertEquals(36, sideTasks.lineCount);
        assertEquals("", sideTasks.getLine(29));
        assertEquals("\u65e0", sideTasks.getLine(34));

        ResourceSet dlg = new ResourceSet("dlg", 84, 0);
        TextBlock dialogue = new TextBlock(dlg.getData(6));
        assertEquals(2, dialogue.lineCount);
        // Each dialogue line starts with a two-digit number: 00 on the first line and 01 on the
        // second.
        assertEquals(0, Integer.parseInt(dialogue.getLine(0).substring(0, 2)));
        assertEquals(1, Integer.parseInt(dialogue.getLine(1).substring(0, 2)));
        // an entry nothing shows is empty, and the last one still exists
        assertEquals(0, new TextBlock(dlg.getData(83)).lineCount);
    }

    @Test
    public void wrapBreaksAWideLineAtSpacesWithinTheWidth() {
        String text = "Notice 0: placeholder notice text for the script, long enough to wrap onto a second line.";
        // wrap returns the line count in element 0 and the length of line i in element i; the loop
        // checks that every line fits 170 px, each line but the last ends on a space, and the
        // lengths add up to the whole text.
        byte[] lines = TextUtil.wrap(text, 170, 6);
        assertTrue(lines[0] >= 2);
        int offset = 0;
        for (int i = 1; i <= lines[0]; i++) {
            assertTrue(Display.font.substringWidth(text, offset, lines[i]) <= 170);
            if (i < lines[0]) {
                assertEquals(' ', text.charAt(offset + lines[i] - 1));
            }
            offset += lines[i];
        }
        assertEquals(text.length(), offset);
        // a line with no space breaks at the last character that fits
        byte[] word = TextUtil.wrap("WWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWW", Display.font.stringWidth("WWW"), 1);
        // 40 characters at three per line give 13 full lines and a last line of 1, so 14 lines;
        // the last argument does not cap the count, since 1 was passed.
        assertEquals(14, word[0]);
        assertEquals(3, word[1]);
        assertEquals(1, word[14]);
        assertEquals(1, TextUtil.wrap("short", 204, 1)[0]);
    }

    @Test
    public void catEntryZeroHasTheScriptLayout() throws Exception {
        EntryPack cat = new EntryPack("cat", 0, 0);
        // reset drops any entries parsed earlier, so openStream(0) parses the cat file again.
        cat.reset();
        DataInputStream in = cat.openStream(0);
        int blocks = in.readUnsignedShort();
        int[] jumps = new int[blocks + 1];
        for (int i = 0; i <= blocks; i++) {
            jumps[i] = in.readShort();
        }
        int length = jumps[blocks];
        assertTrue(blocks >= 1024);
        // After the count and blocks + 1 jumps, what remains is length + 1 code bytes and then 2 *
        // length more.
        assertEquals(3 * length + 1, in.available());
        byte[] code = new byte[length + 1];
        in.readFully(code, 0, length + 1);
        assertTrue(code[length] != 0);
    }
}
