package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import org.junit.Test;

public class CreatureTableTest {

   /** Every creature table is indexed by creature id: one entry per creature in each. */
   @Test
   public void tablesAreParallel() {
      int n = CreatureTable.monsterNames.length;
      assertEquals(23, n);
      assertEquals(n, CreatureTable.monsterKinds.length);
      assertEquals(n, CreatureTable.hpValues.length);
      assertEquals(n, CreatureTable.atkValues.length);
      assertEquals(n, CreatureTable.defValues.length);
      assertEquals(n, CreatureTable.counterBase.length);
      assertEquals(n, CreatureTable.initWeights().length);
   }

   @Test
   public void initWeightsGivesAFreshArray() {
      assertNotSame(CreatureTable.initWeights(), CreatureTable.initWeights());
   }
}
