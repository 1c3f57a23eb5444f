/*
 * Tests Enemy against a bare GameScreen, with no game loop running. The setup builds an open tile
 * grid and resets the static unit count and the script tables. It then installs a Hero at the
 * origin as the static player. Each test makes a fresh enemy with enemy(), which also makes it the
 * only actor. The test then calls animate, takeTurn, takeHit, attackPlayer or updatePopups by
 * hand, tick by tick, and checks position, hp, state and the drop slots.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.codes.TileMap;
import calrevo.ScriptRunner;
import game.ui.GameScreen;
import org.junit.Before;
import org.junit.Test;
import testsupport.Emu;

/** A map monster driven by the per-tick calls GameScreen makes on its actors. */
public class EnemyTest {
    private GameScreen game;

    @Before
    public void setUp() {
        Emu.init();
        game = new GameScreen(null);
        // an open 480 x 480 field of 12-px cells
        game.map = new TileMap(game);
        game.map.width = 480;
        game.map.height = 480;
        // 480 px over 12-px cells gives 40 rows and 40 columns; a fresh boolean array leaves every
        // cell open.
        game.map.blocked = new boolean[40][40];
        // A static counter, so units left by an earlier test would otherwise still count here.
        GameScreen.unitCount = 0;
        ScriptRunner.initTables();
        GameScreen.player = new Hero(game, 0, 0, (byte) 0);
    }

    private Enemy enemy(int row, int col) {
        Enemy e = new Enemy((byte) 0, (byte) 0, row, col, (byte) 3, game);
        // Replaces the whole actor array, so each call leaves the new enemy as the only actor.
        game.actors = new Sprite[] {e};
        return e;
    }

    @Test
    public void enemyInRangeWalksToTheHeroAndHitsHim() {
        Hero hero = GameScreen.player;
        hero.posX = 200;
        hero.posY = 200;
        Enemy e = enemy(7, 5); // posX 120, posY 191: about 65 px left of the hero
        int startX = e.posX;
        int startHp = hero.hp;
        // Stops on the first tick the hero loses hp; the 600-tick bound makes an enemy that never
        // reaches him fail the assertions instead of looping forever.
        for (int tick = 0; tick < 600 && hero.hp == startHp; tick++) {
            e.animate();
            e.takeTurn();
        }
        assertTrue(e.posX > startX);
        assertTrue(hero.hp < startHp);
    }

    @Test
    public void heroHitLowersHpAndTheKillLeavesADrop() {
        GameScreen.player.posX = 400;
        GameScreen.player.posY = 400;
        boolean dropped = false;
        // Kills up to 40 fresh enemies, because a single kill is not assumed to fill a drop slot.
        for (int kill = 0; kill < 40 && !dropped; kill++) {
            Enemy e = enemy(7, 5);
            int startHp = e.hp;
            e.takeHit(true);
            assertTrue(e.hp < startHp);
            // a lethal roll (Hero.rollHitFlags) makes the next hit take all that is left
            e.lethalHit = true;
            e.takeHit(true);
            assertEquals(0, e.hp);
            e.takeTurn();
            // After hp reaches 0, one takeTurn is enough to move the enemy into state 3.
            assertEquals(3, e.state);
            for (int slot = 0; slot < 2; slot++) {
                if (e.dropLife[slot] == 200) {
                    dropped = true;
                    // The drop sits at the hit box's horizontal centre and half its height above
                    // posY.
                    assertEquals(e.posX + e.hitWidth / 2, e.dropX[slot]);
                    assertEquals(e.posY - e.hitHeight / 2, e.dropY[slot]);
                }
            }
        }
        assertTrue(dropped);
    }

    @Test
    public void solidTileStopsAWalk() {
        GameScreen.player.posX = 400;
        GameScreen.player.posY = 400;
        for (int row = 0; row < 40; row++) {
            game.map.blocked[row][10] = true; // x 120 to 131
        }
        Enemy e = enemy(7, 2); // posX 48, hit box 40 wide
        e.setState((byte) 1);
        for (int tick = 0; tick < 40; tick++) {
            e.takeTurn();
        }
        assertTrue(e.blocked);
        assertEquals(79, e.posX); // right edge one pixel short of the solid cell
        // With posX 79 and a width of 40, the right edge is 119, just left of the wall cell at
        // 120.
        assertFalse(e.posX + e.hitWidth >= 120);
    }

    @Test
    public void heroStraightBelowBeyondTheAggroRadiusIsNotChased() {
        Enemy e = enemy(2, 5); // centre (145, 31); creature 0 chases within 90 px
        GameScreen.player.posX = 135;
        GameScreen.player.posY = 158; // hero centre (145, 131): 100 px below
        // A single animate call is enough to decide on a chase, so state 0 and facing 3 show that
        // it did not start one.
        e.animate();
        assertEquals(0, e.state);
        assertEquals(3, e.direction);
    }

    @Test
    public void lethalFlagLeftOnAnEnemyDoesNotSetItsOwnHitOnTheHero() {
        Hero hero = GameScreen.player;
        hero.hp = 1000000;
        Enemy e = enemy(7, 5);
        e.hp = 500000;
        e.lethalHit = true; // rolled by the hero's last swing, cleared only by Hero.updateBubble
        e.attackPlayer();
        assertTrue(hero.hp < 1000000);
        // The hero loses something, but less than 500000, the enemy's hp, so the flag does not
        // turn the enemy's own blow into a lethal one.
        assertTrue(hero.hp > 1000000 - 500000);
    }

    @Test
    public void aBurstOfHitsKeepsThePopupRingInBounds() {
        Enemy e = enemy(7, 5);
        for (int hit = 0; hit < 20; hit++) {
            // A burst of twenty popups, with no updates in between.
            e.takeHit(false);
        }
        for (int tick = 0; tick < 16; tick++) {
            e.updatePopups();
        }
        // Sixteen updates must empty the ring; passing also means no index went out of range
        // during the burst.
        assertEquals(0, e.popupCount);
    }
}
