/*
 * Describes 11 skills as parallel arrays indexed by skill id, and records which skills the player
 * has learned in equippedSlots, a list of 11 slots where -1 marks an empty slot. learn spends
 * skill points and fills the first empty slot, isLearned and isUnlocked read the slots to check
 * prerequisites, and reset clears them. saveSlots and loadSlots write and read the same records
 * through Display, keyed by GameScreen.saveSlot, so that value must be set before either call.
 */
package game;

import app.audio.Display;
import game.ui.GameScreen;

public final class SpellBook {
   /**
    * A scratch value shared by saveSlots and loadSlots. Each loop pass recomputes it, so it
    * carries nothing between calls.
    */
   private static int recordIndex;
   public static final String[] names = new String[]{"气疗术", "旋木咒", "炎咒", "水神", "水咒", "元灵归心", "天罡战气", "金刚咒", "风神", "火神", "树妖"};
   public static final int[][] skillPositions = new int[][]{{107, 66}, {28, 223}, {93, 120}, {93, 251}, {28, 102}, {142, 189}, {186, 102}, {28, 162}, {93, 170}, {186, 162}, {186, 223}};
   /**
    * Fourteen entries that map to skill ids, with each id from 0 to 10 appearing once and -1 at
    * positions 4, 8 and 10. For example, position 1 maps to skill 4.
    */
   public static final int[] skillIndex = new int[]{0, 4, 7, 1, -1, 2, 8, 3, -1, 5, -1, 6, 9, 10};
   public static final int[] amount = new int[]{800, 3500, 250, 1800, 500, 2600, 20, 40, 25, 750, 1250};
   public static final int[] manaCosts = new int[]{120, 1000, 150, 1800, 200, 600, 240, 380, 320, 400, 1600};
   public static final byte[] baseCooldown = new byte[]{8, 12, 6, 25, 7, 15, 12, 12, 12, 10, 18};
   public static int[] cooldown = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
   public static int[] cooldownMax = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
   public static final byte[] pointCosts = new byte[]{1, 10, 5, 14, 6, 10, 6, 8, 7, 8, 12};
   public static final byte[] priorities = new byte[]{0, 4, 1, 7, 2, 0, 0, 0, 0, 3, 5};
   public static final String[] skillDescriptions = new String[]{"以真气进行疗伤的法术", "借助于符咒对敌人造成一定的木系伤害的法术", "借助于符咒对敌人造成一定的火系伤害的法术", "召唤出上古洪荒水神对周围所有敌人造成重大伤害", "借助于符咒对敌人造成一定的水系伤害的法术", "将天地万物的灵气导入自身进行有效治疗的法术", "以导气之术令自身体内的纯阳真气集中施放出来，从而大幅提升攻击力的法术", "借助于符咒，在一定的时间内大幅提升自身防御能力的法术", "以秘法令风神附体，大幅提升敏捷的法术。", "召唤出南方火神对周围的所有敌人造成伤害", "召唤出万年树妖对周围的所有敌人造成重大伤害"};
   /**
    * The prerequisite skill for each skill, or -1 for none. For example, skill 7 needs skill 4,
    * and skill 4 needs skill 0.
    */
   public static final byte[] linkIds = new byte[]{-1, 7, -1, 1, 0, 8, 0, 4, 2, 6, 5};
   /**
    * An alternative prerequisite: skill 3 unlocks through skill 1 or skill 8, and skill 10 through
    * skill 5 or skill 9.
    */
   public static final byte[] comboIds = new byte[]{-1, -1, -1, 8, -1, -1, -1, -1, -1, -1, 9};
   public static byte slotCount = 0;
   /**
    * Holds skill ids. Only learn, which fills from the front, reset and swapSlots change it here.
    */
   public static byte[] equippedSlots = new byte[]{-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
   public static final String[] skillTypes = new String[]{"回复", "攻击", "攻击", "攻击", "攻击", "回复", "强化", "强化", "强化", "攻击", "攻击"};
   public static final byte[] duration = new byte[]{7, 3, 1, 30, 1, 8, 7, 9, 17, 30, 25};
   /**
    * -1 for each skill whose skillTypes entry is the attack type (ids 1 to 4, 9 and 10). The other
    * five skills use ids 21 to 23, 31 and 32.
    */
   public static final byte[] buffId = new byte[]{31, -1, -1, -1, -1, 32, 21, 22, 23, -1, -1};
   public static final int[] frontAnim = new int[]{92, 177, 52, 100, 52, 197, 169, -1, 14, 54, 138};
   public static final int[] backAnim = new int[]{-1, -1, -1, 118, -1, -1, -1, 86, 34, 73, 155};
   public static final byte[] offsetX = new byte[]{-15, 11, -1, -42, -1, 1, -17, -10, -36, -36, -17};
   public static final byte[] offsetY = new byte[]{0, -46, -1, 13, -1, 104, -3, 11, 13, 13, -13};
   public static final byte[] mirrorFrom = new byte[]{-1, -1, -1, 4, -1, -1, -1, 0, -1, 6, 7};
   public static final byte[] mirrorTo = new byte[]{-1, -1, -1, 7, -1, -1, -1, 3, -1, 4, 4};
   public static final byte[] loopStart = new byte[]{-1, -1, -1, -1, -1, 0, -1, -1, -1, -1, -1};
   public static final byte[] tailFrames = new byte[]{-1, -1, -1, -1, -1, 5, -1, -1, -1, -1, -1};
   public static final byte[] castState = new byte[]{22, 22, 20, 23, 20, 23, 23, 21, 21, 23, 23};
   /**
    * burstStart, burstAnim, effectFrames and flashMode are set only for skills 3, 9 and 10, and
    * are -1 for all the others.
    */
   public static final byte[] burstStart = new byte[]{-1, -1, -1, 5, -1, -1, -1, -1, -1, 7, 8};
   public static final int[] burstAnim = new int[]{-1, -1, -1, 114, -1, -1, -1, -1, -1, 67, 152};
   public static final byte[] effectFrames = new byte[]{-1, -1, -1, 4, -1, -1, -1, -1, -1, 6, 3};
   public static final byte[] flashMode = new byte[]{-1, -1, -1, 1, -1, -1, -1, -1, -1, 1, 2};
   /**
    * castType is 1 for skill 1 and 2 for skills 2 and 4. speed, the bolt arrays, launchX, launchY
    * and animStride are filled only for skills 2 and 4.
    */
   public static final byte[] castType = new byte[]{-1, 1, 2, -1, 2, -1, -1, -1, -1, -1, -1};
   public static final byte[] animLength = new byte[]{-1, 3, 3, -1, 2, -1, -1, -1, -1, -1, -1};
   public static final int[] animBase = new int[]{-1, 181, 185, -1, 132, -1, -1, -1, -1, -1, -1};
   public static final byte[] speed = new byte[]{-1, -1, 25, -1, 20, -1, -1, -1, -1, -1, -1};
   public static final byte[] boltLength = new byte[]{-1, -1, 45, -1, 65, -1, -1, -1, -1, -1, -1};
   public static final byte[] boltTip = new byte[]{-1, -1, 25, -1, 20, -1, -1, -1, -1, -1, -1};
   public static final byte[] boltWidth = new byte[]{-1, -1, 10, -1, 15, -1, -1, -1, -1, -1, -1};
   /**
    * Four values per skill, and only rows 2 and 4 hold offsets other than -1.
    */
   public static final byte[][] launchX = new byte[][]{{-1, -1, -1, -1}, {-1, -1, -1, -1}, {1, 1, -25, 7}, {-1, -1, -1, -1}, {-7, -7, -26, -27}, {-1, -1, -1, -1}, {-1, -1, -1, -1}, {-1, -1, -1, -1}, {-1, -1, -1, -1}, {-1, -1, -1, -1}, {-1, -1, -1, -1}};
   public static final byte[][] launchY = new byte[][]{{-1, -1, -1, -1}, {-1, -1, -1, -1}, {-53, 5, -25, -25}, {-1, -1, -1, -1}, {-12, 0, -24, -24}, {-1, -1, -1, -1}, {-1, -1, -1, -1}, {-1, -1, -1, -1}, {-1, -1, -1, -1}, {-1, -1, -1, -1}, {-1, -1, -1, -1}};
   public static final byte[] animStride = new byte[]{-1, -1, 4, -1, 2, -1, -1, -1, -1, -1, -1};
   /**
    * Four x, y pairs. With only four rows, this array cannot be indexed by skill id.
    */
   public static final byte[][] projectileOffset = new byte[][]{{-9, -50}, {-7, -12}, {-14, -35}, {-2, -34}};

   static {
      byte[] emptySlots = new byte[]{-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
   }

   // Stores the learned skill slots; each of the 11 slots is keyed by its index plus 11 per save index.
   public static void saveSlots() {
      // The count goes under record 100145 at the save index itself, while the slots use record
      // 100193. With saveSlot 2, the slots land at indices 22 to 32.
      Display.writeRecord(slotCount, 100145, GameScreen.saveSlot);

      for(int index = 0; index < 11; ++index) {
         recordIndex = index + GameScreen.saveSlot * 11;
         Display.writeRecord(equippedSlots[index], 100193, recordIndex);
      }

   }

   public static void loadSlots() {
      // Mirrors saveSlots key for key. Changing either record id, or the stride of 11 per save,
      // means changing both methods.
      slotCount = (byte)Display.readRecord(100145, GameScreen.saveSlot);

      for(int index = 0; index < 11; ++index) {
         recordIndex = index + GameScreen.saveSlot * 11;
         equippedSlots[index] = (byte)Display.readRecord(100193, recordIndex);
      }

   }

   // A skill is available when it has no prerequisite or one of its prerequisites is learned.
   public static boolean isUnlocked(int skill) {
      // Checking for -1 before calling isLearned matters, because isLearned(-1) returns true
      // whenever any slot is empty. For example, skill 10 is open once skill 5 or skill 9 is in a
      // slot.
      return linkIds[skill] == -1 || isLearned(linkIds[skill]) || comboIds[skill] != -1 && isLearned(comboIds[skill]);
   }

   public static boolean canAfford(byte skill) {
      // Checks pointCosts, not manaCosts.
      return GameScreen.player.skillPoints >= pointCosts[skill];
   }

   public static boolean isLearned(byte skill) {
      // A linear scan over every slot that returns at the first match.
      for(int slot = 0; slot < equippedSlots.length; ++slot) {
         if (equippedSlots[slot] == skill) {
            return true;
         }
      }

      return false;
   }

   public static void learn(byte skill) {
      // Subtracts the skill's point cost; skill 3, for example, costs 14. Both this step and the
      // slotCount increment run whether or not the loop finds an empty slot.
      GameScreen.player.skillPoints -= pointCosts[skill];

      for(int slot = 0; slot < equippedSlots.length; ++slot) {
         // Any negative value counts as empty, and the break ensures the skill is stored in one
         // slot only.
         if (equippedSlots[slot] < 0) {
            equippedSlots[slot] = skill;
            break;
         }
      }

      ++slotCount;
   }

   public static void reset() {
      // Sets skill points to zero instead of refunding the point costs of the skills being
      // cleared.
      GameScreen.player.skillPoints = 0;

      for(int slot = 0; slot < equippedSlots.length; ++slot) {
         equippedSlots[slot] = -1;
      }

      slotCount = 0;
   }

   public static void swapSlots(int first, byte second) {
      // Both arguments index slots, so each must be from 0 to 10. Swapping a slot with itself
      // leaves it unchanged.
      byte previous = equippedSlots[first];
      equippedSlots[first] = equippedSlots[second];
      equippedSlots[second] = previous;
   }
}
