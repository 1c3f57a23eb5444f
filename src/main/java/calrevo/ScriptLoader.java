package calrevo;

import app.data.EntryPack;
import game.ui.GameScreen;

import java.io.DataInputStream;

public final class ScriptLoader {

	private ScriptRunner runner;

	private GameScreen host;

	private EntryPack pack;

	private boolean enabled = false;

	private int blockCount;
	private int	codeLength;

	private short[]	jumpTable;

	private byte[] opcodes;
	private byte[] kinds;
	private byte[] values;

	public ScriptLoader(GameScreen gamescreen) {
		host = gamescreen;
		runner = null;
	}

	/**
	 * Must follow load(), since no runner exists before then.
	 */
	public final void startBlock(int block) {
		runner.enterBlock(block);
	}

	// enables script execution in tick()
	public final void enable() {
		enabled = true;
	}

	// disables script execution in tick()
	public final void disable() {
		enabled = false;
	}

	// runs the script until it yields or its block ends
	public final void tick() {
		// Once the block has ended, run() returns immediately, so endScript() is called again on
		// every tick until a new block is entered or execution is disabled.
		if (runner != null && enabled) {
			runner.run();
			if (runner.finished) {
				host.endScript();
			}
		}
	}

	public final void load(int index) {
		DataInputStream dis;
		try {

			// If the stream cannot be opened, the previous runner and program stay in place.
			if (pack == null) {
				pack = new EntryPack("cat", 0, 0);
				pack.reset();
			}
			dis = pack.openStream(index);
		} catch (Exception e) {
			return;
		}

		try {
			blockCount = dis.readUnsignedShort();
			// The last entry is where the final block ends, which is also the total instruction
			// byte count.
			jumpTable = new short[blockCount + 1];
			for (int i = 0; i <= blockCount; i++) {
				jumpTable[i] = dis.readShort();
			}
			codeLength = jumpTable[blockCount];
			// One extra opcode byte so operand decoding can look past the last operand.
			opcodes = new byte[codeLength + 1];
			kinds = new byte[codeLength];
			values = new byte[codeLength];

			dis.readFully(opcodes);
			dis.readFully(kinds);
			dis.readFully(values);
		} catch (Exception e) {
		}
		pack.reset();

		// A fresh runner starts at index 0 of block 0 until startBlock() is called.
		runner = new ScriptRunner(host);
		runner.setProgram(blockCount, jumpTable, opcodes, kinds, values);
	}

}
