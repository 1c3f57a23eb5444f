/*
 * Draws animation frames and a hand-made part through SpriteDrawer into an off-screen 240 x 320
 * image set as Display.graphics. It then reads pixels back to check colours, tinting and drawing
 * after unload. The last test checks where mirrored or turned parts land.
 */
package app.render;

import static org.junit.Assert.assertEquals;

import app.audio.Display;
import app.codes.AnimationSheet;
import app.core.res.ResourceSet;
import javax.microedition.lcdui.Image;
import org.junit.BeforeClass;
import org.junit.Test;
import testsupport.Emu;

public class SpriteDrawerTest {
    private static Image screen;

    @BeforeClass
    public static void device() {
        Emu.init();
        screen = Image.createImage(240, 320);
        Display.graphics = screen.getGraphics();
    }

    private static int pixel(int x, int y) {
        int[] rgb = new int[1];
        screen.getRGB(rgb, 0, 1, x, y, 1, 1);
        // Drops the alpha byte, so results compare as plain 0xRRGGBB.
        return rgb[0] & 0xFFFFFF;
    }

    /** Draws the frame's parts at (20, 20), plain or tinted, and returns the colour at the middle of its first part. */
    private static int drawFrame(AnimationSheet sheet, ResourceSet tiles, int frame, int tint) {
        Display.graphics.setColor(0);
        Display.graphics.fillRect(0, 0, 240, 320);
        sheet.select(frame);
        // Parts are drawn from last to first, so part 0, whose middle is sampled, ends on top.
        for (int part = sheet.frame.count - 1; part >= 0; part--) {
            // Bits 0 to 11 of a part's tile word pick the tile and bits 12 to 14 its transform;
            // draw reads tiles.image right after getTintedImage for that tile.
            tiles.getTintedImage(sheet.frame.tiles[part] & 0xfff, tint);
            SpriteDrawer.draw(tiles.image, sheet.frame.xs[part], sheet.frame.ys[part], 20, 20,
                    sheet.frame.width, sheet.frame.height, sheet.frame.tiles[part] >> 12 & 7, 0);
        }
        Image tile = tiles.getImage(sheet.frame.tiles[0] & 0xfff);
        return pixel(20 + sheet.frame.xs[0] + tile.getWidth() / 2, 20 + sheet.frame.ys[0] + tile.getHeight() / 2);
    }

    @Test
    public void everySheetDrawsItsTilesPlainAndTinted() {
        // Each row holds the sheet name, a number passed to AnimationSheet, the tile set, the
        // expected middle colour and the frame drawn.
        Object[][] sheets = {
            {"rd", 904, "rl", 0x3060C0, 903}, {"mgd", 206, "mgp", 0xE0A020, 205},
            {"mnd", 408, "mnp", 0xC04040, 118}, {"nd", 39, "np", 0x40A040, 38}, {"bos", 49, "mnp", 0xC04040, 48}};
        for (int i = 0; i < sheets.length; i++) {
            AnimationSheet sheet = new AnimationSheet((String) sheets[i][0], ((Integer) sheets[i][1]).intValue());
            ResourceSet tiles = new ResourceSet((String) sheets[i][2], 0, 1);
            int frame = ((Integer) sheets[i][4]).intValue();
            assertEquals(sheets[i][0] + " plain", ((Integer) sheets[i][3]).intValue(), drawFrame(sheet, tiles, frame, -1));
            // palette 22 turns every colour into 0xFEF100
            assertEquals(sheets[i][0] + " tinted", 0xFEF100, drawFrame(sheet, tiles, frame, 22));
            tiles.unload();
            // After unload the same frame must still draw its plain colour.
            assertEquals(sheets[i][0] + " after unload", ((Integer) sheets[i][3]).intValue(), drawFrame(sheet, tiles, frame, -1));
        }
    }

    @Test
    public void mirroredFrameFlipsPartPositions() {
        int[] pixels = new int[4 * 2];
        for (int p = 0; p < pixels.length; p++) {
            // Builds a 4 x 2 part whose column 0 is red and the rest green.
            pixels[p] = p % 4 == 0 ? 0xFFFF0000 : 0xFF00FF00;
        }
        Image part = Image.createRGBImage(pixels, 4, 2, false);
        Display.graphics.setColor(0);
        Display.graphics.fillRect(0, 0, 240, 320);
        // the part sits at the left of a 10 px box; mirrored it sits at the right, its red column last
        SpriteDrawer.draw(part, 0, 0, 100, 50, 10, 2, 0, 2);
        // Frame transform 2 negates x: the part's left edge goes to -4 + 10 = 6, so it fills x 106
        // to 109 with the red column landing at 109.
        assertEquals(0, pixel(100, 50));
        assertEquals(0x00FF00, pixel(106, 50));
        assertEquals(0xFF0000, pixel(109, 50));
        // a part turned 90 degrees inside a mirrored frame is 2 wide and 4 tall
        SpriteDrawer.draw(part, 0, 0, 100, 100, 10, 4, 5, 2);
        // Under part transform 5 the 2 px width mirrors to start at -2 + 10 = 8, so the part
        // covers x 108 and 109, y 100 to 103, and x 107 stays black.
        assertEquals(0, pixel(107, 100));
        assertEquals(0x00FF00, pixel(108, 103));
        assertEquals(0x00FF00, pixel(109, 103));
    }
}
