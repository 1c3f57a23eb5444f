/*
 * Executes one loaded script program as bytecode, decoding each instruction's operands from the
 * parallel kind/value arrays and then applying the opcode. A host calls setProgram once,
 * enterBlock to pick a block, and then run once per tick. Each run call executes instructions
 * until one with its high bit set is done or the current block's end is reached, which sets
 * finished. Arithmetic and comparison opcodes write either to a fixed slot of the shared results
 * bank or to a destination register named by an extra operand. Higher opcodes forward operand
 * values to the game screen, player, NPC, unit, bag and map objects.
 */
package calrevo;

import app.audio.Display;
import game.BagStore;
import game.Unit;
import game.ui.GameScreen;
import game.ui.GameScreen2;

/**
 * Bytecode interpreter for scripts. Code is stored as three parallel arrays indexed by byte
 * position. opcodes[i] is nonzero where an instruction starts and 0 for its further operand bytes,
 * and opKinds[i]/opValues[i] describe the operand at i. The instruction's first operand sits at
 * the same index as its opcode, so every instruction takes at least one operand. In the comments
 * below, pN is the value of operand N (operandValues[N]).
 */
public final class ScriptRunner {

	/**
	 * Bank 2 of every runner; static, so its values are shared by all runners and persist across
	 * loads.
	 */
	public static int[] registers;
	/**
	 * Bank 1. When an arithmetic or comparison opcode has no destination operand, its result goes
	 * into a fixed slot here, e.g. add into slot 2 and subtract into slot 3.
	 */
	private static int[] results;
	/**
	 * Scratch buffers for the instruction being decoded, refilled from index 0 for every
	 * instruction and shared by all runners; at most 8 operands fit.
	 */
	private static int[] operandValues;
	private static byte[] operandKinds;
	private static byte[] operandSlots;
	private static int operandCount = 0;

	/**
	 * Indexed by an operand kind of 0, 1 or 2: the per-runner frame, the static results array and
	 * the static registers array.
	 */
	private int[][] banks;

	private int stackDepth = 0;
	/**
	 * Holds packed return positions; stackDepth is incremented before each store, so slot 0 is
	 * never used and at most 15 nested calls fit.
	 */
	private int[] callStack;

	/**
	 * frame[0] is the current block, frame[1] the loop counter, frame[2] the restart block (-1 for
	 * none) and frame[3] the remaining wait ticks; as bank 0, scripts can also read and write
	 * these slots directly.
	 */
	private int[] frame;
	/**
	 * Byte offset into the code arrays of the next instruction to decode.
	 */
	private int pc;

	/**
	 * Set on every loop pass in run(); true once pc reaches the start of the next block.
	 */
	public boolean finished;

	private GameScreen host;
	private short[] jumpTable;
	private byte[] opcodes;
	private byte[] opKinds;
	private byte[] opValues;

	private boolean running;

	/**
	 * Must run before any runner is constructed, because the constructor captures the current
	 * results and registers arrays into banks[1] and banks[2].
	 */
	public static void initTables() {
		registers = new int[110];
		results = new int[26];
		operandValues = new int[8];
		operandKinds = new byte[8];
		operandSlots = new byte[8];
	}

	public ScriptRunner(GameScreen host) {
		this.host = host;
		frame = new int[8];
		banks = new int[3][];
		banks[1] = results;
		banks[2] = registers;
		banks[0] = frame;
		stackDepth = 0;
		callStack = new int[16];
	}

	/**
	 * blockCount is not kept; block bounds come from jumpTable, where entry b is the start of
	 * block b and entry b+1 its end.
	 */
	public final void setProgram(int blockCount,
			short[] jumpTable,
			byte[] opcodes, byte[] opKinds, byte[] opValues) {
		this.jumpTable = jumpTable;
		this.opcodes = opcodes;
		this.opKinds = opKinds;
		this.opValues = opValues;
	}

	/**
	 * Resets the loop counter, clears the restart block and empties the call stack, but leaves a
	 * pending wait in frame[3] untouched.
	 */
	public final void enterBlock(int block) {
		frame[0] = block;
		pc = jumpTable[block];
		frame[1] = 0;
		frame[2] = -1;
		stackDepth = 0;
	}

	/**
	 * A positive frame[3] consumes this whole call: with frame[3] = 2, the next two calls only
	 * count down and the third resumes decoding.
	 */
	public final void run() {
		if (frame[3] > 0) {
			frame[3]--;
			return;
		}

		running = true;
		// Repeats until an instruction whose opcode byte is negative (high bit set) has executed,
		// or the block ends.
		while (running) {
			// stop once the current block has been fully executed
			finished = pc >= jumpTable[frame[0] + 1];
			// Checked before decoding, so a jump or return that moves pc to or past the block end
			// stops here on the next pass.
			if (finished)
				return;

			int start = pc;
			byte op = opcodes[start];
			operandCount = 0;
			int ip = start;

			// decode operands until the next instruction starts
			do {
				// Decoding stops at the next nonzero opcode byte, so a nonzero byte must follow
				// every instruction's operands, including one past the block's last instruction.
				switch (opKinds[ip]) {
					// unsigned byte literal
					case 32: // ' '
						operandValues[operandCount] = 0xff & opValues[ip];
						operandKinds[operandCount] = opKinds[ip];
						ip++;
						break;
					// signed byte literal
					case 48: // '0'
						operandValues[operandCount] = opValues[ip];
						operandKinds[operandCount] = opKinds[ip];
						ip++;
						break;
					// 16-bit literal
					case 64: // '@'
						// The low byte is added as a signed value, so bytes 0x01 and 0xFF give 256
						// + (-1) = 255.
						operandValues[operandCount] = (0xff & opValues[ip]) * 256 + opValues[ip + 1];
						operandKinds[operandCount] = opKinds[ip];
						ip += 2;
						break;
					// 32-bit literal
					case 80: // 'P'
						// As in the 16-bit case, only the last byte is added signed.
						operandValues[operandCount] = ((0xff & opValues[ip]) << 24) + ((0xff & opValues[ip + 1]) << 16) + ((0xff & opValues[ip + 2]) << 8) + opValues[ip + 3];
						operandKinds[operandCount] = opKinds[ip];
						ip += 4;
						break;
					// register reference: kind selects the bank, value the slot
					default:
						// Kinds 0..2 select a bank. The slot is remembered in operandSlots so a
						// later operand can name a destination register.
						operandValues[operandCount] = banks[opKinds[ip]][opValues[ip]];
						// A register operand's kind stays 0..2, which lets destination writes
						// index banks with it.
						operandKinds[operandCount] = opKinds[ip];
						operandSlots[operandCount] = opValues[ip];
						ip++;
						break;
				}
				operandCount++;
			} while (opcodes[ip] == 0);
			// pc already points past the operands here, so opcodes that set pc override this
			// default fall-through.
			pc = ip;
			// The high bit of the opcode byte marks a yield point; the switch below masks it off,
			// so yielding and non-yielding forms behave alike.
			running = op > 0;

			switch (op & 0x7f) {
				default:
					break;
				case 1:
					// With two operands the print only happens when p1 is positive.
					if (operandCount == 1)
						System.out.println("Array_" + operandKinds[0] + "[" + operandSlots[0] + "] = " + operandValues[0]);
					else if (operandValues[1] > 0)
						System.out.println("Array_" + operandKinds[0] + "[" + operandSlots[0] + "] = " + operandValues[0]);
					break;

				// skip to the end of the current block
				case 2:
					pc = jumpTable[frame[0] + 1];
					break;

				// call another block, saving the return position on the stack
				case 3:
					stackDepth++;
					// Packs the block into bits 0-7, the loop counter into bits 8-15 and pc from
					// bit 16 up; block 5, counter 2 and pc 300 give 5 | 2 << 8 | 300 << 16 =
					// 19661317. Blocks and counters above 255 do not survive the round trip.
					callStack[stackDepth] = frame[0] | pc << 16 | frame[1] << 8;
					// The callee starts with a zero loop counter; its wait count in frame[3] is
					// not saved.
					frame[0] = operandValues[0];
					pc = jumpTable[operandValues[0]];
					frame[1] = 0;
					break;

				// return from a call, continuing at the saved position plus an offset
				case 4:
					if (stackDepth > 0) {
						// Unpacks the fields written by opcode 3; with an empty stack the
						// instruction does nothing and execution just continues.
						frame[0] = callStack[stackDepth] & 0xff;
						pc = callStack[stackDepth] >> 16 & 0xffff;
						pc += operandValues[0];
						frame[1] = callStack[stackDepth] >> 8 & 0xff;
						stackDepth--;
					}
					break;

				// When frame[2] is negative, as enterBlock leaves it, block p0 is restarted;
				// otherwise block frame[2]. Either way the call stack is emptied.
				case 5:
					if (frame[2] < 0)
						enterBlock(operandValues[0]);
					else
						enterBlock(frame[2]);
					break;

				// set loop counter
				case 6:
					frame[1] = operandValues[0];
					break;

				case 7:
					frame[1] = 0;
					break;

				// decrement loop counter and jump back while it stays positive
				case 8:
					// With a counter of 3 from opcode 6, the body runs three times: the counter
					// drops to 2 and 1 with jumps back, then to 0 and execution falls through.
					frame[1]--;
					if (frame[1] > 0)
						pc = jumpTable[frame[0]]
								+ operandValues[0];
					break;

				case 9:
					if (operandCount == 1)
						results[1] = Math.abs(operandValues[0]);
					else
						banks[operandKinds[1]][operandSlots[1]] = Math.abs(operandValues[0]);
					break;

				// Opcodes 9 to 31 share one rule: with exactly the source operands the result
				// lands in a fixed results slot, and one extra register operand instead receives
				// it in its own bank and slot.
				case 10:
					if (operandCount == 2)
						results[2] = operandValues[0] + operandValues[1];
					else
						banks[operandKinds[2]][operandSlots[2]] = operandValues[0] + operandValues[1];
					break;

				case 11:
					if (operandCount == 2)
						results[3] = operandValues[0] - operandValues[1];
					else
						banks[operandKinds[2]][operandSlots[2]] = operandValues[0] - operandValues[1];
					break;

				case 12:
					// Integer division and remainder, so a zero p1 throws ArithmeticException out
					// of run().
					if (operandCount == 2)
						results[4] = operandValues[0] * operandValues[1];
					else
						banks[operandKinds[2]][operandSlots[2]] = operandValues[0] * operandValues[1];
					break;

				case 13:
					if (operandCount == 2)
						results[5] = operandValues[0] / operandValues[1];
					else
						banks[operandKinds[2]][operandSlots[2]] = operandValues[0] / operandValues[1];
					break;

				case 14:
					if (operandCount == 2)
						results[6] = operandValues[0] % operandValues[1];
					else
						banks[operandKinds[2]][operandSlots[2]] = operandValues[0] % operandValues[1];
					break;

				case 15:
					// Both branches yield 1 for equal operands and 0 otherwise.
					if (operandCount == 2)
						results[7] = operandValues[0] != operandValues[1] ? 0 : 1;
					else
						banks[operandKinds[2]][operandSlots[2]] = operandValues[0] == operandValues[1] ? 1 : 0;
					break;

				case 16:
					if (operandCount == 2)
						results[8] = operandValues[0] < operandValues[1] ? 1 : 0;
					else
						banks[operandKinds[2]][operandSlots[2]] = operandValues[0] >= operandValues[1] ? 0 : 1;
					break;

				case 17:
					if (operandCount == 2)
						results[9] = operandValues[0] > operandValues[1] ? 1 : 0;
					else
						banks[operandKinds[2]][operandSlots[2]] = operandValues[0] > operandValues[1] ? 1 : 0;
					break;

				case 18:
					if (operandCount == 2)
						results[10] = operandValues[0] <= operandValues[1] ? 1 : 0;
					else
						banks[operandKinds[2]][operandSlots[2]] = operandValues[0] <= operandValues[1] ? 1 : 0;
					break;

				case 19:
					if (operandCount == 2)
						results[11] = operandValues[0] >= operandValues[1] ? 1 : 0;
					else
						banks[operandKinds[2]][operandSlots[2]] = operandValues[0] >= operandValues[1] ? 1 : 0;
					break;

				// range check: p1 <= p0 <= p2
				case 20:
					// With p0 = 5, p1 = 1 and p2 = 5 the result is 1, since both bounds are
					// inclusive.
					if (operandCount == 3)
						results[12] = operandValues[1] <= operandValues[0] && operandValues[0] <= operandValues[2] ? 1 : 0;
					else
						banks[operandKinds[3]][operandSlots[3]] = operandValues[1] <= operandValues[0] && operandValues[0] <= operandValues[2] ? 1 : 0;
					break;

				case 21:
					// Unlike the other arithmetic opcodes, min and max always write to results,
					// even with a third operand.
					if (operandCount == 2)
						results[13] = Math.min(operandValues[0],
								operandValues[1]);
					else
						results[13] = Math.min(Math.min(operandValues[0],
								operandValues[1]), operandValues[2]);
					break;

				case 22:
					if (operandCount == 2)
						results[14] = Math.max(operandValues[0],
								operandValues[1]);
					else
						results[14] = Math.max(Math.max(operandValues[0],
								operandValues[1]), operandValues[2]);
					break;

				case 23:
					if (operandCount == 2)
						results[15] = operandValues[0] & operandValues[1];
					else
						banks[operandKinds[2]][operandSlots[2]] = operandValues[0] & operandValues[1];
					break;

				case 24:
					if (operandCount == 2)
						results[16] = operandValues[0] | operandValues[1];
					else
						banks[operandKinds[2]][operandSlots[2]] = operandValues[0] | operandValues[1];
					break;

				case 25:
					if (operandCount == 2)
						results[17] = operandValues[0] ^ operandValues[1];
					else
						banks[operandKinds[2]][operandSlots[2]] = operandValues[0] ^ operandValues[1];
					break;

				case 26:
					if (operandCount == 2)
						results[18] = operandValues[0] & ~operandValues[1];
					else
						banks[operandKinds[2]][operandSlots[2]] = operandValues[0] & ~operandValues[1];
					break;

				case 27:
					if (operandCount == 1)
						results[19] = ~operandValues[0];
					else
						banks[operandKinds[1]][operandSlots[1]] = ~operandValues[0];
					break;

				case 28:
					if (operandCount == 2)
						results[20] = operandValues[0] << operandValues[1];
					else
						banks[operandKinds[2]][operandSlots[2]] = operandValues[0] << operandValues[1];
					break;

				case 29:
					if (operandCount == 2)
						results[21] = operandValues[0] >> operandValues[1];
					else
						banks[operandKinds[2]][operandSlots[2]] = operandValues[0] >> operandValues[1];
					break;

				// extract the 4-bit nibble p1 from p0
				case 30:
					// p1 counts nibbles from the low end: p0 = 0x1234 and p1 = 1 shift right by 4
					// to 0x123, and masking keeps 3.
					if (operandCount == 2)
						results[22] = operandValues[0] >>> (operandValues[1] << 2) & 0xf;
					else
						banks[operandKinds[2]][operandSlots[2]] = operandValues[0] >>> (operandValues[1] << 2) & 0xf;
					break;

				case 31:
					if (operandCount == 2)
						results[23] = Display.random(
								operandValues[0], operandValues[1]);
					else
						banks[operandKinds[2]][operandSlots[2]] = Display.random(
								operandValues[0], operandValues[1]);
					break;

				// jump within the block if p0 <= 0
				case 32:
					if (operandValues[0] <= 0)
						pc = jumpTable[frame[0]]
								+ operandValues[1];
					break;

				// jump within the block if p0 > 0
				case 33:
					if (operandValues[0] > 0)
						pc = jumpTable[frame[0]]
								+ operandValues[1];
					break;

				case 34:
					results[25] = operandValues[0] > 0 ? operandValues[1]
							: operandValues[2];
					break;

				case 35:
					// With two operands the destination is operand 0's own register; with three,
					// p0 and p1 are computed bank and slot numbers, so p0 must be 0..2.
					if (operandCount == 2)
						banks[operandKinds[0]][operandSlots[0]] = operandValues[1];
					else
						banks[operandValues[0]][operandValues[1]] = operandValues[2];
					break;

				case 36:
					// Indirect load: p0 picks the bank and p1 the slot, which lets scripts index
					// registers by a computed value.
					if (operandCount == 2)
						results[0] = banks[operandValues[0]][operandValues[1]];
					else
						banks[operandKinds[2]][operandSlots[2]] = banks[operandValues[0]][operandValues[1]];
					break;

				case 37:
					// Stores the limit that opcode 38 compares against.
					results[24] = operandValues[0];
					break;

				case 38:
					if (operandCount == 2)
					{
						// The three-operand form jumps to p2 unless p0 is below the limit while p1
						// is at or above it.
						if (operandValues[0] < results[24])
							pc = jumpTable[frame[0]]
									+ operandValues[1];
					} else if (operandValues[0] < results[24] ? operandValues[1] < results[24] : true)
						pc = jumpTable[frame[0]]
								+ operandValues[2];
					break;

				case 39:
					pc = jumpTable[frame[0]] + operandValues[0];
					break;

				// wait the given number of ticks before continuing
				case 40:
					// Only takes effect from the next run() call; this call keeps decoding unless
					// the opcode byte also has its high bit set.
					frame[3] = operandValues[0];
					break;

				case 43: // '+'
					host.pauseScript();
					host.requestState(35);
					break;

				case 45: // '-'
					// Two 16-bit values are rebuilt from byte pairs, and the mere presence of a
					// seventh operand is passed as the flag.
					GameScreen.dialog.enterScene(operandValues[0],
							(operandValues[1] << 8) + operandValues[2],
							(operandValues[3] << 8) + operandValues[4],
							(byte) operandValues[5], operandCount == 7);
					break;

				case 46: // '.'
					GameScreen.player.setFacing((byte) operandValues[0]);
					break;

				case 47: // '/'
					host.loadDialogue(operandValues[0]);
					break;

				case 48: // '0'
					// The one-operand form pauses the script before requesting the state; the
					// two-operand form does not pause and enters the pending state at once when p1
					// is nonzero.
					if (operandCount == 1)
						host.pauseScript();
					host.requestState(operandValues[0]);
					if (operandCount == 2 && operandValues[1] != 0)
						host.enterPendingState();
					break;

				case 49: // '1'
					host.setNotice(operandValues[0]);
					break;

				case 50: // '2'
					GameScreen2.endTutorial();
					break;

				case 51: // '3'
					GameScreen2.clearUnits();
					break;

				case 52: // '4'
					GameScreen2.addUnit(operandValues[0],
							operandValues[1],
							(operandValues[2] << 8) + operandValues[3],
							(operandValues[4] << 8) + operandValues[5]);
					break;

				case 53: // '5'
					host.loadSpeech(operandValues[0]);
					break;

				case 54: // '6'
					// p0 is a unit identifier, mapped to an array position through findUnitIndex
					// before the call.
					host.units[host.findUnitIndex(operandValues[0])].setRemainingSteps(operandValues[1]);
					break;

				case 55: // '7'
					host.pauseScript();
					break;

				case 56: // '8'
					host.continueScript();
					break;

				case 57: // '9'
					GameScreen.player.setState((byte) operandValues[0]);
					break;

				case 58: // ':'
					host.units[host.findUnitIndex(operandValues[0])].setState(operandValues[1]);
					break;

				case 59: // ';'
					host.updateCamera();
					break;

				case 60: // '<'
					GameScreen2.clearNpcList();
					break;

				case 61: // '='
					GameScreen2.addNpc((byte) operandValues[0],
							operandValues[1],
							operandValues[2],
							(byte) operandValues[3]);
					break;

				case 62: // '>'
					GameScreen.player.setWalkSteps(operandValues[0]);
					break;

				case 63: // '?'
					// NPC opcodes likewise look up the position of identifier p0 in the NPC list
					// before acting.
					GameScreen2.npcList[GameScreen.findNpcIndex(
							operandValues[0])].setState((byte) operandValues[1]);
					break;

				case 64: // '@'
					GameScreen.player.state = (byte) operandValues[0];
					GameScreen.player.stateTimer = 0;
					break;

				case 65: // 'A'
					GameScreen2.npcList[GameScreen.findNpcIndex(
							operandValues[0])].hurtFlash = true;
					GameScreen2.npcList[GameScreen.findNpcIndex(
							operandValues[0])].hurtFlashFrame = 0;
					break;

				case 66: // 'B'
					GameScreen2.npcList[GameScreen.findNpcIndex(
							operandValues[0])].setRemainingSteps(operandValues[1]);
					break;

				case 67: // 'C'
					GameScreen2.npcList[GameScreen.findNpcIndex(
							operandValues[0])].startFlash();
					break;

				case 68: // 'D'
					BagStore.clearBag();
					break;

				case 69: // 'E'
					host.onReward((byte) operandValues[0],
							(byte) operandValues[1],
							operandValues[2] > 0);
					break;

				case 70: // 'F'
					host.notifyObtained((byte) operandValues[0]);
					break;

				case 71: // 'G'
					host.notifyObtainedWithCount((byte) operandValues[0], operandValues[1]);
					break;

				case 72: // 'H'
					// The amount is sent as two byte-sized operands, high part first: p0 = 1 and
					// p1 = 44 give 256 + 44 = 300.
					host.addSilver((operandValues[0] << 8) + operandValues[1]);
					break;

				case 73: // 'I'
					host.notifyObtainedTreasure((byte) operandValues[0]);
					break;

				case 74: // 'J'
					GameScreen.dialog.changeScreen();
					break;

				case 75: // 'K'
					GameScreen2.setMessage(
							GameScreen2.tipsText.getLine(operandValues[0]));
					break;

				case 76: // 'L'
					host.notifyExperience((operandValues[0] << 8) + operandValues[1]);
					break;

				case 77: // 'M'
					BagStore.removeItem((byte) operandValues[0]);
					break;

				case 78: // 'N'
					GameScreen.player.setFacing((byte) operandValues[0]);
					break;

				case 79: // 'O'
					host.moveBackward();
					break;

				case 80: // 'P'
					host.moveForward();
					break;

				case 81: // 'Q'
					host.selectItemAction();
					break;

				case 82: // 'R'
					GameScreen2.confirmSelection();
					break;

				case 83: // 'S'
					BagStore.equipItem(operandValues[0]);
					break;

				case 84: // 'T'
					host.notifySceneOpened(operandValues[0]);
					break;

				case 85: // 'U'
					BagStore.swapItems((byte) operandValues[0], (byte) operandValues[1]);
					break;

				case 86: // 'V'
					host.requestState(49);
					host.pauseScript();
					break;

				case 87: // 'W'
					GameScreen2.npcList[GameScreen.findNpcIndex(
							operandValues[0])].setFacing((byte) operandValues[1]);
					break;

				case 88: // 'X'
					GameScreen2.restartMusic();
					break;

				case 89: // 'Y'
					Unit.setTopEffect(operandValues[0],
							(byte) operandValues[1]);
					break;

				case 90: // 'Z'
					Unit.setBottomEffect(operandValues[0],
							(byte) operandValues[1]);
					break;

				case 91: // '['
					host.loadTaskText(operandValues[0]);
					break;

				case 92: // '\\'
					host.notifyLost((byte) operandValues[0]);
					break;

				case 93: // ']'
					host.showDialog();
					break;

				case 94: // '^'
					host.openBossGate();
					break;

				case 95: // '_'
					host.map.removeObject(operandValues[0]);
					break;

				case 96: // '`'
					// Unlike opcode 95, which removes the object, this one sets it with the fixed
					// arguments 42 and 0.
					host.map.setObject(operandValues[0], 42, 0);
					break;

				case 97: // 'a'
					host.map.openObject(operandValues[0]);
					break;

				case 98: // 'b'
					host.map.moveObject(operandValues[0],
							operandValues[1],
							operandValues[2]);
					break;

				case 99: // 'c'
					host.pauseScript();
					break;

				case 100: // 'd'
					host.startQuake();
					break;

				case 101: // 'e'
					host.stopQuake();
					break;

				case 102: // 'f'
					host.startPan(operandValues[0], operandValues[1]);
					break;

				case 103: // 'g'
					host.stopPan();
					break;

				case 104: // 'h'
					GameScreen.flashColor = 16777215;
					break;

				case 105: // 'i'
					GameScreen.blackout = true;
					break;

				case 106: // 'j'
					GameScreen2.resetGameData();
					break;

				case 107: // 'k'
					host.units[host.findUnitIndex(
							operandValues[0])].showHint();
					break;

				case 108: // 'l'
					host.units[host.findUnitIndex(
							operandValues[0])].hideHint();
					break;

				case 109: // 'm'
					// Opcode values with no case here, such as 41, 42, 44 and 110 to 127, fall to
					// the default branch and do nothing beyond decoding.
					host.notifyMainTaskUpdated();
					break;

			}
		}
	}
}
