package app.core.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.audio.Display;
import app.audio.TextUtil;
import app.core.res.ResourceSet;
import app.data.DoorSlots;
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
        TextBlock help = new TextBlock(txt.getData(3));
        txt.load();
        assertEquals("Help 1/14: Controls", help.getText(0));
        assertEquals(6, help.lineCount);
        // the last help page runs past one screen of 7 lines
        assertEquals(10, new TextBlock(txt.getData(16)).lineCount);

        ResourceSet dlg = new ResourceSet("dlg", 84, 0);
        TextBlock dialogue = new TextBlock(dlg.getData(83));
        assertEquals(4, dialogue.lineCount);
        assertEquals(0, Integer.parseInt(dialogue.getText(0).substring(0, 2)));
        assertEquals("01Hero:face00", dialogue.getText(1));
        assertEquals("01The |key words| stand out.", dialogue.getText(3));
    }

    @Test
    public void wrapBreaksAWideLineAtSpacesWithinTheWidth() {
        String text = "Notice 0: placeholder notice text for the script, long enough to wrap onto a second line.";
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
        assertEquals(14, word[0]);
        assertEquals(3, word[1]);
        assertEquals(1, word[14]);
        assertEquals(1, TextUtil.wrap("short", 204, 1)[0]);
    }

    @Test
    public void catEntryZeroHasTheScriptLayout() throws Exception {
        DoorSlots cat = new DoorSlots("cat", 0, 0);
        cat.reset();
        DataInputStream in = cat.openStream(0);
        int blocks = in.readUnsignedShort();
        int[] jumps = new int[blocks + 1];
        for (int i = 0; i <= blocks; i++) {
            jumps[i] = in.readShort();
        }
        int length = jumps[blocks];
        assertTrue(blocks >= 1024);
        assertEquals(3 * length + 1, in.available());
        byte[] code = new byte[length + 1];
        in.readFully(code, 0, length + 1);
        assertTrue(code[length] != 0);
    }
}
