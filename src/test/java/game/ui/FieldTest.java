package game.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static testsupport.GameDriver.NO_KEY;

import app.audio.Display;
import app.core.audio.TextBlock;
import calrevo.ScriptRunner;
import game.CombatCalc;
import game.Hero;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.Before;
import org.junit.Test;

import testsupport.GameDriver;

/** The field screen (area 0) as GameScreen2's screen 6 runs and draws it: minimap, camera, defeat. */
public class FieldTest {
    private GameScreen2 screens;
    private GameScreen game;
    private Hero hero;

    @Before
    public void start() throws Exception {
        screens = GameDriver.startGame();
        game = GameScreen2.game;
        GameScreen2.currentScreen = 6;
        hero = GameDriver.onTheField(240, 300);
        hero.hp = CombatCalc.getMaxHp(hero);
    }

    // One frame of GameScreen2's screen 6; key is both the press and the held key (NO_KEY for none).
    private void frame(int key) {
        Display.keyCode = key;
        Display.heldKeyCode = key;
        screens.paintScreen(Display.graphics);
    }

    @Test
    public void key9ShowsTheMinimapAndAnyKeyGoesBack() {
        frame(57);
        frame(NO_KEY);
        assertEquals(2, GameScreen.state);
        frame(NO_KEY);
        frame(-5);
        frame(NO_KEY);
        assertEquals(1, GameScreen.state);
    }

    @Test
    public void theCameraFollowsTheHeroUntilTheMapEdge() {
        frame(NO_KEY);
        assertEquals(hero.posX - 120, GameScreen.cameraX);
        int x = hero.posX;
        for (int i = 0; i < 10; i++) {
            frame(-4);
        }
        assertTrue(hero.posX > x);
        assertEquals(hero.posX - 120, GameScreen.cameraX);
        hero.posX = 10;
        frame(NO_KEY);
        assertEquals(0, GameScreen.cameraX);
        hero.posX = game.map.width - 30;
        frame(NO_KEY);
        assertEquals(game.map.width - 240, GameScreen.cameraX);
    }

    @Test
    public void aDefeatedHeroRevivesInPlaceWithHalfHisMoney() {
        hero.money = 1000;
        int deaths = hero.deathCount;
        hero.hp = 0;
        for (int i = 0; i < 40 && GameScreen.state != 39; i++) {
            frame(NO_KEY);
        }
        assertEquals(39, GameScreen.state);
        // The defeat box opens after a few frames; fire takes the first choice, revive in place.
        for (int i = 0; i < 20; i++) {
            frame(NO_KEY);
        }
        frame(-5);
        for (int i = 0; i < 20 && GameScreen.state != 40; i++) {
            frame(NO_KEY);
        }
        assertEquals(40, GameScreen.state);
        assertEquals(CombatCalc.getMaxHp(hero), hero.hp);
        assertEquals(500, hero.money);
        assertEquals(deaths + 1, hero.deathCount);
        for (int i = 0; i < 60 && GameScreen.state != 1; i++) {
            frame(NO_KEY);
        }
        assertEquals(1, GameScreen.state);
    }

    // With flag 109 a '|' and the character after it set the colour; a code left open at a line
    // break is closed there and reopened on the next line.
    @Test
    public void aColourCodeOpenAtTheLineBreakGoesOnToTheNextLine() throws Exception {
        ScriptRunner.registers[109] = 1;
        Field text = GameScreen.class.getDeclaredField("dialogScript");
        text.setAccessible(true);
        text.set(game, new TextBlock("01ab |gthese green words run on and on past the width of the box".getBytes("UTF-8")));
        Method parse = GameScreen.class.getDeclaredMethod("parseScript");
        parse.setAccessible(true);
        parse.invoke(game);
        Field lines = GameScreen.class.getDeclaredField("entryLines");
        lines.setAccessible(true);
        String[] split = (String[]) lines.get(game);
        assertTrue(split[0].endsWith("|"));
        assertTrue(split[1], split[1].startsWith("|g"));
        Method draw = GameScreen.class.getDeclaredMethod("drawText");
        draw.setAccessible(true);
        draw.invoke(game);
        ScriptRunner.registers[109] = 0;
    }
}
