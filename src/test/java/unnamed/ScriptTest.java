package unnamed;

import static org.junit.Assert.*;
import static unnamed.Phone.*;

import java.util.Arrays;

import org.junit.Test;

/** Job 8: the interpreter's instructions, variables and flow. */
public class ScriptTest {

	@Test
	public void aScriptLoopsCallsSpawnsAndEnds() {
		loadLevel(1);
		run(bytes(24, 0, 5, 24, 1, 0,
				// 6: var 1 += var 0; var 0 -= 1; back to 6 while not 0
				25 | 32, 1, 0, 23, 0, 128 | 10, 6, 0,
				// 14: call 22, spawn a child at 28, yield
				20, 22, 0, 31, 1, 28, 0, 2,
				// 22: var 2 = 7 through acc, return; the next frame runs on here and ends
				22, 7, 31, 17, 2, 21,
				// 28: the child sets var 3 and ends
				24, 3, 9, 0));
		// The loop adds 5 + 4 + 3 + 2 + 1 = 15.
		assertEquals(15, ScriptSprite.vars[1]);
		assertEquals(7, ScriptSprite.vars[2]);
		assertEquals(9, ScriptSprite.vars[3]);
		// The child ran in the same update and has already ended.
		assertNull("child ended", ScriptSprite.sprites[1]);
		frame();
		assertNull("root ended", ScriptSprite.sprites[0]);
	}

	@Test
	public void aFailedConditionSkipsEachInstructionsOperands() {
		loadLevel(1);
		// Each pair is an opcode and its operand byte count. A wrong count makes the skip land
		// inside the operands, and var 1 is never set.
		int[][] operands = {{1, 1}, {3, 1}, {4, 1}, {5, 4}, {6, 2}, {7, 4}, {8, 1}, {10, 2}, {12, 2}, {15, 3},
				{16, 3}, {17, 3}, {19, 5}, {20, 2}, {22, 1}, {23, 1}, {24, 2}, {25, 2}, {26, 2}, {27, 2},
				{28, 2}, {29, 2}, {30, 3}};
		for (int[] op : operands) {
			// acc 0, so "if acc" skips the instruction; then var 1 = 1 and end
			byte[] skipped = concat(bytes(22, 0, 128 | op[0]), new byte[op[1]], bytes(24, 1, 1, 0));
			ScriptSprite.vars[1] = 0;
			run(skipped);
			assertEquals("op " + op[0], 1, ScriptSprite.vars[1]);
		}
		// "unless acc" with acc 1; compare prefixes on acc 5: literal 5, inverted, var 9 (= 5);
		// then literal -1 on acc -1
		ScriptSprite.vars[9] = 5;
		run(bytes(22, 1, 192 | 24, 2, 1, 22, 5, 64 | 24, 5, 0, 3, 1, 64 | 24, 5, 0x40, 4, 2,
				64 | 24, 9, 0x80, 5, 3, 22, -1, 64 | 24, 0xFF, 0x3F, 6, 4, 0));
		// Vars 2 and 4, under "unless acc" and the inverted compare, stay 0.
		assertArrayEquals(new int[] {0, 1, 0, 3, 4}, Arrays.copyOfRange(ScriptSprite.vars, 2, 7));
	}

	@Test
	public void slotsNameGlobalsOwnLocalsAndTheTargetsLocals() {
		loadLevel(1);
		ScriptSprite.vars[3] = 99;
		run(bytes(24, 0, 11, 24, 60, 12, 24, 121, 13,
				// no target yet: the write is dropped and the read gives 0
				24, 128, 14, 24 | 32, 3, 128,
				// spawn a child at 32: it becomes the target
				31, 1, 32, 0, 24, 129, 15,
				24 | 32, 1, 60, 24 | 32, 2, 129, 2, 0, 0, 0,
				// 32: the child yields each frame
				2, 10, 32, 0));
		assertEquals(11, ScriptSprite.vars[0]);
		assertEquals(12, ScriptSprite.vars[1]);
		// 15 went into the child's local through slot 129 and came back through it.
		assertEquals(15, ScriptSprite.vars[2]);
		// The read with no target gave 0 and overwrote the 99.
		assertEquals(0, ScriptSprite.vars[3]);
		assertEquals(13, ScriptSprite.vars[26]);
		assertNotNull(ScriptSprite.sprites[1]);
	}

	@Test
	public void callReturnsOnceAndMarkRepeats() {
		loadLevel(1);
		run(bytes(20, 13, 0, 4, 1,
				// 5: mark; var 2 += 1; back to the mark until var 2 is 3
				13, 4, 2, 29, 2, 3, 192 | 14,
				// 12: a return with no call pending ends the script
				21,
				// 13: var 3 += 1, return
				4, 3, 21));
		// The call runs once, so var 3 is 1. Var 2 climbs to 3 through the mark.
		assertArrayEquals(new int[] {1, 3, 1}, Arrays.copyOfRange(ScriptSprite.vars, 1, 4));
		assertNull(ScriptSprite.sprites[0]);
	}

	@Test
	public void scriptBytesDataTableAndRandom() {
		loadLevel(1);
		ScriptSprite.dataTable[6] = (byte) 0x34;
		ScriptSprite.dataTable[7] = (byte) 0xFF;
		ScriptSprite.vars[1] = 77;
		run(bytes(
				// byte 25 + 2 of the script = var 1, then back into var 2
				31, 16, 1, 25, 0, 2, 31, 15, 2, 25, 0, 2,
				// entry 3 of the data table into var 3
				31, 40, 3, 3,
				// var 4 = random below 3; acc = one in 1
				31, 23, 4, 3, 31, 24, 1, 31, 17, 5, 0, 0, 0));
		// 25 + 2 = 27.
		assertEquals(77, ScriptSprite.scriptData[27]);
		assertEquals(77, ScriptSprite.vars[2]);
		// Entry 3 is bytes 6 and 7, low byte first and signed: 0xFF34 is -204.
		assertEquals(0xFF34 - 0x10000, ScriptSprite.vars[3]);
		assertTrue(ScriptSprite.vars[4] >= 0 && ScriptSprite.vars[4] < 3);
		assertEquals(1, ScriptSprite.vars[5]);
	}
}
