/*
 * Holds the stats, animation frame numbers, and collision and drawing geometry for 23 creatures as
 * parallel arrays, so one index selects the same creature in every array. Interface fields are
 * implicitly public, static and final, but the elements of these arrays can still be written.
 * Every lookup needs an index from 0 to 22; anything else throws ArrayIndexOutOfBoundsException.
 * Adding a creature means appending one value to every array at the same position.
 */
package game;

public interface CreatureTable {
   /**
    * The position in this array is the creature's id in every other table. For example, id 2 takes
    * level 56, hp 5600 and attack 1020 from the arrays below.
    */
   String[] monsterNames = new String[]{"石怪", "小石怪", "山神", "灯笼鬼", "灯笼怪", "鬼烛灯", "鬼火", "灵火", "妖火", "树精", "小树精", "树妖", "灵犀", "巨犀", "远古巨兽", "橡皮兽", "冥火", "披甲兽", "火魂", "千年树妖", "地府冥灯", "幽冥灯", "护灵傀儡"};
   /**
    * Values range from 0 to 3. The ten creatures with element 2 (ids 3 to 8, 16, 18, 20 and 21)
    * are exactly the ones that are not passive, use attack group 2, step 3 or 4 and shadow frame
    * 2. They are also the only ones with down and side reach offsets of -20 and -8, so keep these
    * values in step when editing.
    */
   byte[] elements = new byte[]{0, 0, 0, 2, 2, 2, 2, 2, 2, 3, 3, 3, 1, 1, 1, 0, 2, 1, 2, 3, 2, 2, 0};
   /**
    * Like every byte array here, values must stay within -128 to 127, so a level of 130 would wrap
    * to -126. The highest level stored is 56.
    */
   byte[] levels = new byte[]{18, 8, 56, 3, 12, 24, 1, 22, 10, 14, 6, 36, 8, 20, 54, 28, 30, 38, 40, 46, 48, 32, 50};
   int[] hpValues = new int[]{1400, 750, 5600, 400, 1000, 2000, 250, 1850, 800, 1200, 600, 3000, 700, 1650, 5800, 2200, 2400, 3300, 3500, 4400, 5400, 2600, 6000};
   int[] moneyValues = new int[]{225, 82, 820, 30, 138, 310, 16, 280, 110, 162, 58, 500, 80, 240, 780, 370, 400, 530, 570, 640, 680, 430, 720};
   int[] expValues = new int[]{215, 56, 2320, 28, 88, 420, 20, 350, 70, 115, 44, 990, 58, 270, 2150, 600, 700, 1100, 1180, 1580, 1720, 800, 1860};
   int[] attackValues = new int[]{320, 180, 1020, 80, 250, 380, 60, 360, 200, 280, 140, 580, 160, 350, 960, 460, 500, 620, 660, 800, 800, 520, 860};
   int[] defenseValues = new int[]{180, 70, 580, 50, 140, 240, 20, 200, 120, 160, 80, 360, 90, 180, 560, 300, 320, 360, 380, 480, 600, 330, 560};
   int[] agilityValues = new int[]{7, 3, 64, 3, 8, 10, 2, 14, 7, 8, 2, 26, 5, 12, 45, 14, 18, 28, 32, 40, 24, 24, 30};
   /**
    * -1 means no resistance, and the only other values used are 13 and 14.
    */
   byte[] resistKinds = new byte[]{-1, -1, 13, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 14, -1, 13, -1, 14, -1, 14, -1, 13};
   /**
    * -1 means no hit effect. hitEffectChances holds -1 at exactly the same ids (1, 3, 6, 7, 8, 16
    * and 18), so the two arrays must change together.
    */
   byte[] hitEffects = new byte[]{3, -1, 3, -1, 4, 4, -1, -1, -1, 1, 1, 1, 2, 2, 2, 2, -1, 2, -1, 1, 20, 20, 20};
   /**
    * Creatures that have an effect use chances from 5 to 80. Ids 20 to 22 pair effect 20 with
    * chances 50, 50 and 80.
    */
   byte[] hitEffectChances = new byte[]{10, -1, 25, -1, 5, 10, -1, -1, -1, 10, 5, 15, 5, 10, 20, 15, -1, 20, -1, 20, 50, 50, 80};
   byte[] stepSizes = new byte[]{2, 2, 2, 3, 3, 3, 4, 4, 4, 2, 2, 2, 2, 2, 2, 2, 4, 2, 4, 2, 3, 3, 2};
   /**
    * Several creatures reuse the same row of frame numbers. Ids 0 and 2 both start at 120, id 22
    * shares 297 with id 1, and ids 9, 11 and 19 share 339, so each group shows the same attack
    * frames.
    */
   int[] attackUpFrames = new int[]{120, 297, 120, 240, 267, 282, 168, 168, 208, 339, 375, 339, 0, 40, 79, 0, 168, 79, 208, 339, 240, 282, 297};
   int[] attackDownFrames = new int[]{152, 325, 152, 258, 277, 292, 192, 192, 232, 363, 397, 363, 27, 66, 105, 27, 192, 105, 232, 363, 258, 292, 325};
   /**
    * Each value lies midway between attackUpFrames and attackDownFrames, rounded up when the sum is
    * odd. For example, 120 and 152 give 136, and 0 and 27 give 14.
    */
   int[] attackSideFrames = new int[]{136, 311, 136, 249, 272, 287, 180, 180, 220, 351, 386, 351, 14, 53, 92, 14, 180, 92, 220, 351, 249, 287, 311};
   int[] upFrames = new int[]{132, 307, 132, 247, 270, 285, 176, 176, 208, 347, 382, 347, 7, 47, 86, 7, 176, 86, 208, 347, 247, 285, 307};
   int[] downFrames = new int[]{164, 335, 164, 265, 280, 295, 200, 200, 232, 371, 404, 371, 34, 73, 112, 34, 200, 112, 232, 371, 265, 295, 335};
   /**
    * Each value is the midpoint of upFrames and downFrames, for example 132 and 164 give 148. As
    * in attackSideFrames, 7 and 34 round up to 21.
    */
   int[] sideFrames = new int[]{148, 321, 148, 256, 275, 290, 188, 188, 220, 359, 393, 359, 21, 60, 99, 21, 188, 99, 220, 359, 256, 290, 321};
   /**
    * Where deathUpFrames is -1, deathDownFrames and deathSideFrames are also -1 for the same
    * creature. Update all three together.
    */
   int[] deathUpFrames = new int[]{125, 301, 125, 243, -1, -1, 172, 172, 204, 342, 378, 342, 3, 43, 82, 3, 172, 82, 204, 342, 243, -1, 301};
   int[] deathDownFrames = new int[]{157, 329, 157, 261, -1, -1, 196, 196, 228, 366, 400, 366, 30, 69, 108, 30, 196, 108, 228, 366, 261, -1, 329};
   /**
    * Each value is the rounded-up midpoint of deathUpFrames and deathDownFrames, for example 125
    * and 157 give 141.
    */
   int[] deathSideFrames = new int[]{141, 315, 141, 252, -1, -1, 184, 184, 216, 354, 389, 354, 17, 56, 95, 17, 184, 95, 216, 354, 252, -1, 315};
   /**
    * Ids 8 and 18 run 8 frames per attack and move cycle, while the others use 3 to 5 attack
    * frames and 2 to 6 move frames.
    */
   byte[] attackFrameCounts = new byte[]{5, 4, 5, 3, 3, 3, 4, 4, 8, 3, 3, 3, 3, 3, 3, 3, 4, 3, 8, 3, 3, 3, 4};
   byte[] moveFrameCounts = new byte[]{4, 4, 4, 2, 2, 2, 4, 4, 8, 4, 4, 4, 6, 6, 6, 6, 4, 6, 8, 4, 2, 2, 4};
   /**
    * Ids 4, 5 and 21 still have a count of 4 here, although their death frame numbers are -1.
    */
   byte[] deathFrameCounts = new byte[]{7, 6, 7, 4, 4, 4, 4, 4, 4, 5, 4, 5, 4, 4, 4, 4, 4, 4, 4, 5, 4, 4, 6};
   boolean[] isPassive = new boolean[]{true, true, true, false, false, false, false, false, false, true, true, true, true, true, true, true, false, true, false, true, false, false, true};
   /**
    * -1 means none. Only ids 0, 2 and 10 set a value, and it is 2 in each case.
    */
   byte[] eventFrames = new byte[]{2, -1, 2, -1, -1, -1, -1, -1, -1, -1, 2, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
   /**
    * -1 means none. Values of 3 to 5 are set only for ids 0, 2, 9, 10, 11 and 19.
    */
   byte[] targetCounts = new byte[]{5, -1, 5, -1, -1, -1, -1, -1, -1, 4, 3, 4, -1, -1, -1, -1, -1, -1, -1, 4, -1, -1, -1};
   byte[] spriteWidths = new byte[]{50, 40, 50, 19, 19, 19, 23, 23, 23, 49, 49, 49, 30, 40, 50, 30, 23, 50, 23, 49, 19, 19, 40};
   byte[] spriteHeights = new byte[]{80, 68, 80, 43, 50, 50, 41, 41, 41, 88, 54, 88, 50, 45, 60, 50, 41, 60, 41, 88, 43, 50, 68};
   byte[] hitWidths = new byte[]{40, 40, 40, 19, 19, 19, 18, 18, 18, 40, 40, 40, 45, 40, 40, 45, 18, 40, 18, 40, 19, 19, 40};
   byte[] hitHeights = new byte[]{15, 12, 15, 12, 12, 12, 12, 12, 12, 15, 14, 15, 20, 20, 25, 20, 12, 25, 12, 15, 12, 12, 12};
   boolean[] isFlying = new boolean[]{false, false, false, true, true, true, true, true, true, true, true, true, false, false, false, false, true, false, true, true, true, true, false};
   /**
    * Group 3 (ids 9, 11 and 19) goes with the long reach entries below: reachWidths 80,
    * reachLengths 100 and aggroRanges 20. Every other id has a reach length of 15 and an aggro
    * range of 60 to 90.
    */
   byte[] attackGroups = new byte[]{1, 1, 1, 2, 2, 2, 2, 2, 2, 3, 1, 3, 1, 1, 1, 1, 2, 1, 2, 3, 2, 2, 1};
   byte[] reachWidths = new byte[]{48, 38, 48, 18, 18, 18, 20, 20, 20, 80, 40, 80, 30, 30, 30, 30, 20, 30, 20, 80, 18, 18, 38};
   byte[] reachLengths = new byte[]{15, 15, 15, 15, 15, 15, 15, 15, 15, 100, 15, 100, 15, 15, 15, 15, 15, 15, 15, 100, 15, 15, 15};
   byte[] upReachOffsetY = new byte[]{4, 6, 4, 0, 0, 0, 0, 0, 0, 0, 0, 0, 3, 3, 3, 3, 0, 3, 0, 0, 0, 0, 6};
   byte[] downReachOffsetY = new byte[]{-5, -5, -5, -20, -20, -20, -20, -20, -20, -5, -5, -5, -5, -5, -5, -5, -20, -5, -20, -5, -20, -20, -5};
   byte[] sideReachOffsetY = new byte[]{0, 0, 0, -8, -8, -8, -8, -8, -8, 0, 0, 0, 0, 0, 0, 0, -8, 0, -8, 0, -8, -8, 0};
   byte[] shadowFrames = new byte[]{0, 0, 0, 2, 2, 2, 2, 2, 2, 0, 0, 0, 0, 0, 0, 0, 2, 0, 2, 0, 2, 2, 0};
   /**
    * -1 for ids 0 to 14, while ids 15 to 22 use overlay frames 0 to 2.
    */
   byte[] overlayFrames = new byte[]{-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 1, 2, 0, 2, 1, 2, 2, 1};
   byte[] overlayOffsets = new byte[]{-10, -5, -10, 0, 0, 0, -5, -5, -5, -5, -8, -5, -10, -5, -10, -6, -1, -10, -5, -5, 0, 4, 0};
   byte[] shadowOffsets = new byte[]{-10, -5, -10, 0, 0, 0, -5, -5, -5, -5, -8, -5, -10, -5, -10, -10, -5, -10, -5, -5, 0, 0, -5};
   byte[] aggroRanges = new byte[]{90, 60, 90, 60, 60, 60, 60, 60, 60, 20, 60, 20, 80, 80, 80, 80, 60, 80, 60, 20, 60, 60, 60};
   /**
    * The body arrays describe one box and the side arrays a second one. For ids 12 to 15 and 17,
    * the side box is much wider, for example 66 against 28 for id 14.
    */
   byte[] bodyWidths = new byte[]{34, 34, 34, 16, 16, 16, 16, 16, 16, 24, 25, 24, 24, 26, 28, 24, 16, 28, 16, 24, 16, 16, 34};
   byte[] sideBodyWidths = new byte[]{38, 27, 38, 16, 16, 16, 16, 16, 16, 20, 25, 20, 51, 59, 66, 51, 16, 66, 16, 20, 16, 16, 27};
   byte[] bodyHeights = new byte[]{37, 32, 37, 20, 20, 20, 20, 20, 20, 34, 25, 34, 26, 34, 41, 26, 20, 41, 20, 34, 20, 20, 32};
   byte[] sideBodyHeights = new byte[]{37, 32, 37, 20, 20, 20, 20, 20, 20, 38, 28, 38, 22, 22, 26, 22, 20, 26, 20, 38, 20, 20, 32};
   byte[] bodyOffsetX = new byte[]{6, 6, 6, 0, 0, 0, 0, 0, 0, 11, 6, 11, 5, 6, 7, 5, 0, 7, 0, 11, 0, 0, 6};
   byte[] bodyOffsetY = new byte[]{-65, -53, -65, -45, -45, -45, -40, -40, -40, -53, -43, -53, -41, -44, -54, -41, -40, -54, -40, -53, -45, -45, -53};
   byte[] sideBodyOffsetX = new byte[]{-10, -3, -10, 0, 0, 0, 0, 0, 0, 9, 7, 7, -9, -13, -14, -9, 0, -14, 0, 7, 0, 0, -3};
   byte[] sideBodyOffsetY = new byte[]{-67, -53, -67, -45, -45, -45, -40, -40, -40, -56, -41, -56, -32, -34, -38, -32, -40, -38, -40, -56, -45, -45, -53};
   byte[] iconHeights = new byte[]{75, 65, 75, 60, 65, 65, 50, 50, 50, 80, 54, 80, 50, 45, 60, 50, 50, 60, 50, 80, 60, 65, 65};

}
