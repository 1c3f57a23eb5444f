package calrevo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import game.BagStore;
import game.ui.GameScreen;

import org.junit.Test;

import testsupport.Emu;

/** A script block run by the VM against the game screen that hosts it. */
public class ScriptRunnerTest {
    @Test
    public void aBlockSetsARegisterBranchesAndCallsItsHost() {
        Emu.init();
        ScriptRunner.initTables();
        GameScreen host = new GameScreen(null);
        // The screen's own script loader, as a new game creates it (entry 0 of "cat").
        host.loadScript(0);
        BagStore.clearBag();
        // reg[10] = 7; if reg[10] > 0 jump to offset 6; reg[11] = 1; host: obtain 5 of item 1; end.
        byte[] ops = {35, 0, 33, 0, 35, 0, 71, 0, 2, (byte) 0x80};
        byte[] kinds = {2, 32, 2, 32, 2, 32, 32, 32, 32};
        byte[] values = {10, 7, 10, 6, 11, 1, 1, 5, 0};
        ScriptRunner runner = new ScriptRunner(host);
        runner.setProgram(1, new short[] {0, 9}, ops, kinds, values);
        runner.enterBlock(0);
        runner.run();
        assertEquals(7, ScriptRunner.registers[10]);
        assertEquals(0, ScriptRunner.registers[11]);
        assertEquals(5, BagStore.hpPotionCount);
        assertTrue(runner.finished);
    }
}
