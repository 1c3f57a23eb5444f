package game.ui;

import app.audio.Display;
import javax.microedition.lcdui.Graphics;

/**
 * The screen change wipe: after start(), two black doors covering the screen slide apart over
 * STEPS frames, drawn by paint() over whatever the frame drew; clear() stops them.
 */
public final class DoorSlots {
    private static final int STEPS = 8;
    private int step = STEPS;

    public DoorSlots(GameScreen2 screen) {
    }

    public void clear() {
        step = STEPS;
    }

    public void start() {
        step = 0;
    }

    public void paint() {
        if (step >= STEPS) {
            return;
        }
        int width = 120 * (STEPS - step) / STEPS;
        Graphics g = Display.graphics;
        g.setClip(0, 0, 240, 320);
        g.setColor(0);
        g.fillRect(0, 0, width, 320);
        g.fillRect(240 - width, 0, width, 320);
        step++;
    }
}
