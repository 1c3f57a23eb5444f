package testsupport;

import static org.junit.Assert.assertEquals;

import app.audio.Display;
import calrevo.ScriptRunner;
import game.Hero;
import game.Sprite;
import game.Tables;
import game.ui.GameScreen;
import game.ui.GameScreen2;

import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * Test harness: the game brought up as Display's loop brings it up, then driven frame by frame
 * through the screen controller. The game is one for the JVM, as the tests share it.
 */
public final class GameDriver {
    /** What Display's key fields hold while no key is pressed. */
    public static final int NO_KEY = 268435455;
    private static Image screen;
    private static GameScreen2 screens;

    private GameDriver() {
    }

    /** A new screen controller through its three loading stages, drawing on a 240x320 screen. */
    public static GameScreen2 startGame() throws Exception {
        Emu.init();
        screen = Image.createImage(240, 320);
        Display.graphics = screen.getGraphics();
        // A fresh game, as at the program's start: other tests may have made their own GameScreen.
        GameScreen2.game = null;
        screens = new GameScreen2(null);
        for (int step = 0; step <= 20; step += 10) {
            screens.initState(step);
        }
        return screens;
    }

    /** The screen the frames are drawn on. */
    public static Image screen() {
        return screen;
    }

    /** One frame of Display's loop; key is both the press and the held key (NO_KEY for none). */
    public static void frame(int key) {
        Display.key = key;
        Display.keyCode = key;
        Display.heldKeyCode = key;
        screens.changeScreen();
        screens.paintScreen(Display.graphics);
    }

    public static void frames(int n) {
        for (int i = 0; i < n; i++) {
            frame(NO_KEY);
        }
    }

    /** Plays frames until the game shows the field screen in the given state. */
    public static void until(int state) {
        for (int i = 0; i < 400 && !(GameScreen2.currentScreen == 6 && GameScreen.state == state); i++) {
            frame(NO_KEY);
        }
        assertEquals(state, GameScreen.state);
    }

    /** Presses fire every few frames (pages of text, message boxes) until the state is reached. */
    public static void confirmUntil(int state) {
        for (int i = 0; i < 60 && GameScreen.state != state; i++) {
            frames(12);
            if (GameScreen.state != state) {
                frame(-5);
            }
        }
        frames(3);
        assertEquals(state, GameScreen.state);
    }

    /** Through the loading screen that a scene change has queued, back to the field. */
    public static void afterLoading() {
        for (int i = 0; i < 5 && GameScreen2.currentScreen != 8; i++) {
            frame(NO_KEY);
        }
        until(1);
    }

    /** A new game from the main menu, to its first frame of the opening cut-scene. */
    public static void newGameToTheScene() {
        GameScreen2.queueScreen(2);
        frames(2);
        frame(-5);
        afterLoading();
        assertEquals(1, ScriptRunner.registers[13]);
    }

    /** A new game from the main menu, the tutorial declined: the hero stands in the village, level 3. */
    public static Hero newGameInTheVillage() {
        newGameToTheScene();
        // The right soft key ends the cut-scene.
        frame(-7);
        until(35);
        confirmUntil(54);
        frame(-4);
        frame(-5);
        until(35);
        confirmUntil(1);
        afterLoading();
        Hero hero = GameScreen.player;
        assertEquals(6, ScriptRunner.registers[3]);
        assertEquals(3, hero.level);
        // The level-up glow keeps the fire key off the hero for a while.
        for (int i = 0; i < 300 && hero.invulnerable; i++) {
            frame(NO_KEY);
        }
        return hero;
    }

    /**
     * Back on the field (area 0) with no actors, should an earlier test have ended in a message
     * box or in a script; the hero is a new one at (x, y), standing and not glowing.
     */
    public static Hero onTheField(int x, int y) throws IOException {
        GameScreen game = GameScreen2.game;
        game.requestState(1);
        game.enterPendingState();
        ScriptRunner.registers[3] = 0;
        ScriptRunner.registers[4] = Tables.areaMaps[0];
        game.map.load();
        game.actors = new Sprite[0];
        GameScreen.unitCount = 0;
        Hero hero = GameScreen.player;
        hero.reset();
        hero.setLevel((byte) 0);
        hero.posX = x;
        hero.posY = y;
        hero.setState((byte) 0);
        hero.invulnerable = false;
        return hero;
    }
}
