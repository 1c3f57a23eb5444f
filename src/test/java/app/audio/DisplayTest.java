/*
 * Checks the save helpers of Display: values written under a key come back from readRecord slot by
 * slot, flushSave leaves them in record 1 of the "save" record store, and the wrap helpers step an
 * index within a count.
 */
package app.audio;

import static org.junit.Assert.assertEquals;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

import testsupport.Emu;

public class DisplayTest {
   @BeforeClass
   public static void device() {
      Emu.init();
   }

   @Test
   public void saveKeyHoldsEachSlotAtItsOwnOffset() throws Exception {
      // 102116 = 6382 << 4 | 4: four-byte slots at 6382, 6386, 6390.
      Display.writeRecord(11, 102116, 0);
      Display.writeRecord(-123456789, 102116, 1);
      Display.writeRecord(22, 102116, 2);
      assertEquals(11, Display.readRecord(102116, 0));
      assertEquals(-123456789, Display.readRecord(102116, 1));
      assertEquals(22, Display.readRecord(102116, 2));
      // 112529 = 7033 << 4 | 1: one-byte slots; a one-byte value reads back sign-extended.
      Display.writeRecord(1, 112529, 0);
      Display.writeRecord(-2, 112529, 1);
      assertEquals(1, Display.readRecord(112529, 0));
      assertEquals(-2, Display.readRecord(112529, 1));
      assertEquals(0, Display.readRecord(112529, 2));

      Display.flushSave();
      RecordStore store = RecordStore.openRecordStore("save", false);
      byte[] record = store.getRecord(1);
      store.closeRecordStore();
      // Slot 1 of the one-byte key sits at 7033 + 1, so the -2 written there is byte 7034 of the
      // stored record.
      assertEquals(7071, record.length);
      assertEquals(-2, record[7034]);
   }

   @Test
   public void wrapHelpersClampOrWrap() {
      // With a count of 3, stepping past 2 or below 0 stays put when the last argument is false
      // and wraps to the other end when it is true.
      assertEquals(1, Display.wrapIncrement(0, 3, false));
      assertEquals(2, Display.wrapIncrement(2, 3, false));
      assertEquals(0, Display.wrapIncrement(2, 3, true));
      assertEquals(1, Display.wrapDecrement(2, 3, true));
      assertEquals(0, Display.wrapDecrement(0, 3, false));
      assertEquals(2, Display.wrapDecrement(0, 3, true));
   }
}
