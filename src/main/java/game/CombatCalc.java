/*
 * Computes the player's equipped stats, hit, crit and lethal chances, physical and spell damage,
 * mana cost and step size from GameScreen.instance.player and the four BagStore equipment entries.
 * A sprite with side 1 takes the player formulas; any other sprite scales its own fields. Most
 * methods use the static tempValue as scratch, and a call nested inside another (getStrength
 * inside getAttack, sumEffect inside damage) overwrites it, so no caller may rely on its value
 * between calls. The chance methods set inFront from relativeDirection before they pick a
 * direction bonus.
 */
package game;

import app.audio.Display;
import game.ui.GameScreen;

public class CombatCalc {
   /**
    * Scratch accumulator shared by most methods; it holds only the last computed value.
    */
   static int tempValue;
   /**
    * True only when relativeDirection returned 1 or 2 in the latest chance call.
    */
   private static boolean inFront;

   public static int getStrength() {
      int base = GameScreen.instance.player.strength;
      // The reset is needed because tempValue still holds whatever the previous call left there.
      tempValue = 0;

      // Sums equipStatBonus over the four used entries whose equipStatKind is 1.
      // getConstitution and getIntellect use kinds 2 and 3.
      for(int i = 0; i < 4; ++i) {
         if(BagStore.equipUsed[i] && BagStore.equipStatKind[i] == 1) {
            tempValue += BagStore.equipStatBonus[i];
         }
      }

      return base + tempValue;
   }

   public static int getConstitution() {
      int base = GameScreen.instance.player.constitution;
      tempValue = 0;

      for(int i = 0; i < 4; ++i) {
         if(BagStore.equipUsed[i] && BagStore.equipStatKind[i] == 2) {
            tempValue += BagStore.equipStatBonus[i];
         }
      }

      return base + tempValue;
   }

   public static int getIntellect() {
      int base = GameScreen.instance.player.intellect;
      tempValue = 0;

      for(int i = 0; i < 4; ++i) {
         if(BagStore.equipUsed[i] && BagStore.equipStatKind[i] == 3) {
            tempValue += BagStore.equipStatBonus[i];
         }
      }

      return base + tempValue;
   }

   /**
    * The chance methods pass withSkill false, so the buff scaling applies only to other callers.
    * For the player, base agility 10, entry 3 used with equipValue 5 and no effect 8 give 15.
    */
   public static int getAgility(Sprite sprite, boolean withSkill) {
      if(sprite.side == 1) {
         int base = GameScreen.instance.player.agility;
         tempValue = BagStore.equipUsed[3]?BagStore.equipValue[3]:0;

         for(int i = 0; i < 4; ++i) {
            if(BagStore.equipUsed[i] && BagStore.equipEffect[i] == 8) {
               tempValue += BagStore.equipEffectAmount[i];
            }
         }

         // With action 23 and withSkill, the sum is scaled to (100 + amount[8])%; 40 with
         // amount[8] 25 gives 50.
         return (base + tempValue) * (GameScreen.instance.player.activeBuff == 23 && withSkill?100 + SpellBook.amount[8]:100) / 100;
      } else {
         // Non-player sprites use twice their agility.
         return sprite.agility << 1;
      }
   }

   public static int getMaxHp(Sprite sprite) {
      // level 2, getConstitution 5 and maxHealthBonus 0 give 250 + 100 + 80 = 430.
      return sprite.side == 1?250 + GameScreen.instance.player.level * 50 + (getConstitution() - 3) * 40 + GameScreen.instance.player.maxHealthBonus:sprite.maxHp;
   }

   public static int getMaxMp(Sprite sprite) {
      // Level 2, getIntellect 5 and entry 2 unused give 200 + 80 + 60 = 340; intellect below 3
      // lowers the result.
      return sprite.side == 1?200 + GameScreen.instance.player.level * 40 + (getIntellect() - 3) * 30 + (BagStore.equipUsed[2]?BagStore.equipValue[2]:0):sprite.maxMana;
   }

   public static int getAttack(Sprite sprite) {
      // The player gets 80 + 10 per level + 5 per strength above 3 + weapon value, scaled by buff
      // 21; level 1, strength 3, no weapon and amount[6] 20 give 90, then 108. Other sprites use
      // attack * 3 / 2 and check their own activeBuff, so attack 7 gives 10.
      return sprite.side == 1?(80 + GameScreen.instance.player.level * 10 + (getStrength() - 3) * 5 + getWeaponBonus()) * (GameScreen.instance.player.activeBuff == 21?100 + SpellBook.amount[6]:100) / 100:((sprite.attack * 3) / 2) * (sprite.activeBuff == 21?100 + SpellBook.amount[6]:100) / 100;
   }

   public static int getDefense(Sprite sprite) {
      // Same shape as getAttack with 65, 5 per level, 3 per strength point, the armor entry and
      // buff 22 scaled by amount[7].
      return sprite.side == 1?(65 + GameScreen.instance.player.level * 5 + (getStrength() - 3) * 3 + getArmorBonus()) * (GameScreen.instance.player.activeBuff == 22?100 + SpellBook.amount[7]:100) / 100:((sprite.defense * 3) / 2) * (sprite.activeBuff == 22?100 + SpellBook.amount[7]:100) / 100;
   }

   /**
    * The player branch of getAttack without the buff scaling.
    */
   public static int getBaseAttack() {
      return 80 + GameScreen.instance.player.level * 10 + (getStrength() - 3) * 5 + getWeaponBonus();
   }

   /**
    * The player branch of getDefense without the buff scaling.
    */
   public static int getBaseDefense() {
      return 65 + GameScreen.instance.player.level * 5 + (getStrength() - 3) * 3 + getArmorBonus();
   }

   /**
    * getAgility(target) is a divisor and must not be zero. Player agility 10 against a sprite with
    * agility 5 (doubled to 10) gives 85 * 15 / 10 = 127 before sumEffect(3).
    */
   public static int hitChance(Sprite attacker, Sprite target) {
      inFront = false;
      // Cases 1 and 2 fall through into default with inFront set; every other result leaves it
      // false.
      switch(attacker.relativeDirection(target, attacker.direction)) {
      case 1:
      case 2:
         inFront = true;
      default:
         if(attacker.direction == target.direction && inFront) {
            return 100;
         }
         tempValue = 85 * (getAgility(attacker, false) + 5) / getAgility(target, false) + (attacker.side == 1?sumEffect(3):0);
         // Equal directions while in front already returned 100, so here the directions differ and
         // the bonus can at most double.
         return inFront?(tempValue = applyDirectionBonus(tempValue, attacker.direction, target.direction)):tempValue;
      }
   }

   public static int critChance(Sprite attacker, Sprite target) {
      inFront = false;
      switch(attacker.relativeDirection(target, attacker.direction)) {
      case 1:
      case 2:
         inFront = true;
      default:
         // Equal agility gives 10. With no 100 shortcut, equal directions while in front triple
         // the value.
         tempValue = 10 * getAgility(attacker, false) / getAgility(target, false) + (attacker.side == 1?sumEffect(4):0);
         return inFront?(tempValue = applyDirectionBonus(tempValue, attacker.direction, target.direction)):tempValue;
      }
   }

   public static int lethalChance(Sprite target) {
      if(target.side != 3 && target.side != 4) {
         inFront = false;
         // This switch has no default, so any result other than 1 or 2 falls through with inFront
         // false.
         switch(GameScreen.instance.player.relativeDirection(target, GameScreen.instance.player.direction)) {
         case 1:
         case 2:
            if(GameScreen.instance.player.direction != target.direction) {
               inFront = true;
               break;
            } else {
               return 0;
            }
         }

         // target.agility is a divisor and must not be zero. Set slot 5 adds its power only while
         // equipped.
         tempValue = 3 * getAgility(GameScreen.instance.player, false) / target.agility + GearSets.getSetPower(5);
         // Equal directions returned 0 above, so the bonus here at most doubles.
         return inFront?(tempValue = applyDirectionBonus(tempValue, GameScreen.instance.player.direction, target.direction)):tempValue;
      } else {
         return 0;
      }
   }

   // Triples the value for equal directions, doubles it across the 0-1 / 2-3 halves
   private static int applyDirectionBonus(int value, int attackerDirection, int targetDirection) {
      if(attackerDirection == targetDirection) {
         value *= 3;
      } else {
         // A pair inside one half, such as 0 and 1, and any value outside 0 to 3 pass through
         // unchanged; 0 against 3 doubles.
         switch(attackerDirection) {
         case 0:
         case 1:
            switch(targetDirection) {
            case 2:
            case 3:
               value <<= 1;
            }
            break;
         case 2:
         case 3:
            switch(targetDirection) {
            case 0:
            case 1:
               value <<= 1;
            default:
            }
         }
      }

      return value;
   }

   /**
    * Non-player attackers take percentage cuts from sumEffect(7) plus effect 5 when visible or
    * effect 6 when not, and are halved by attribute 14 or 13. Attack 100, defense 60, equal level
    * 2, random 0, multiplier 100 and cuts totalling 10 give 40 * 90 / 100 = 36.
    */
   public static int damage(Sprite attacker, Sprite target) {
      tempValue = 1;
      if(attacker.side == 1) {
         // Each integer division truncates in turn. For attackStep 30: 30 / 3 * 20 / 100 = 2, so
         // the scale is 102%. It is halved again when target.physicalResist.
         tempValue = (getAttack(attacker) - getDefense(target) + (attacker.level - target.level) * attacker.level + attacker.level * Display.random(0, 5)) * elementMultiplier(attacker.element, target.element) / 100 * (100 + attacker.attackStep / 3 * 20 / 100) / 100 / (target.physicalResist?2:1);
      } else if(attacker.visible) {
         tempValue = (getAttack(attacker) - getDefense(target) + (attacker.level - target.level) * attacker.level + attacker.level * Display.random(0, 5)) * elementMultiplier(attacker.element, target.element) / 100 * (100 - sumEffect(7) - sumEffect(5)) / 100 / (hasAttribute(14)?2:1);
      } else {
         tempValue = (getAttack(attacker) - getDefense(target) + (attacker.level - target.level) * attacker.level + attacker.level * Display.random(0, 5)) * elementMultiplier(attacker.element, target.element) / 100 * (100 - sumEffect(7) - sumEffect(6)) / 100 / (hasAttribute(13)?2:1);
      }

      // A negative sum, including one from an elementMultiplier of -1, ends at 1.
      return tempValue < 1?1:tempValue;
   }

   // Percentage multiplier between two kinds; -1 for combinations without a rule
   private static int elementMultiplier(int attackerKind, int targetKind) {
      if(attackerKind == targetKind) {
         return 100;
      } else if(attackerKind == 0) {
         return 75;
      } else if(targetKind == 0) {
         return 150;
      } else {
         switch(attackerKind) {
         case 1:
            switch(targetKind) {
            case 2:
               return 200;
            case 3:
               return 50;
            }
            break;
         case 2:
            switch(targetKind) {
            case 1:
               return 50;
            case 3:
               return 200;
            }
            break;
         case 3:
            switch(targetKind) {
            case 1:
               return 200;
            case 2:
               return 50;
            }
         }

         return -1;
      }
   }

   /**
    * Intellect always comes from the player, whoever the attacker is. amount 30, intellect 5,
    * priority 1 and neither attribute give 30 + 10 * 1 = 40.
    */
   public static int spellDamage(int spell, Sprite attacker, Sprite target) {
      // Halved when target.magicResist; like damage, the result is floored at 1.
      tempValue = (SpellBook.amount[spell] + (getIntellect() << 1) * (SpellBook.priorities[spell] + (hasAttribute(5)?1:0) + (hasAttribute(6)?2:0))) * elementMultiplier(attacker.element, target.element) / 100 / (target.magicResist?2:1);
      return tempValue < 1?1:tempValue;
   }

   public static int manaCost(int spell) {
      // sumEffect(1) is a percentage cut; at 100 or more the result drops to 0 or below.
      return SpellBook.manaCosts[spell] * (100 - sumEffect(1)) / 100;
   }

   public static int stepSize() {
      // Gives 8, or 12 when attribute 11 is equipped.
      return 8 * (100 + (hasAttribute(11)?50:0)) / 100;
   }

   private static int getWeaponBonus() {
      return BagStore.equipUsed[0]?BagStore.equipValue[0]:0;
   }

   private static int getArmorBonus() {
      return BagStore.equipUsed[1]?BagStore.equipValue[1]:0;
   }

   /**
    * Returns 0 when no used entry carries the effect; several matching entries add up.
    */
   public static int sumEffect(int type) {
      tempValue = 0;

      for(int i = 0; i < 4; ++i) {
         if(BagStore.equipUsed[i] && BagStore.equipEffect[i] == type) {
            tempValue += BagStore.equipEffectAmount[i];
         }
      }

      return tempValue;
   }

   /**
    * Unlike sumEffect, this matches equipAttribute and sums equipAttributeAmount.
    */
   public static int sumAttribute(int attribute) {
      tempValue = 0;

      for(int i = 0; i < 4; ++i) {
         if(BagStore.equipUsed[i] && BagStore.equipAttribute[i] == attribute) {
            tempValue += BagStore.equipAttributeAmount[i];
         }
      }

      return tempValue;
   }

   /**
    * Stops at the first match and, unlike the sum methods, leaves tempValue alone.
    */
   public static boolean hasAttribute(int attribute) {
      for(int i = 0; i < 4; ++i) {
         if(BagStore.equipUsed[i] && BagStore.equipAttribute[i] == attribute) {
            return true;
         }
      }

      return false;
   }
}
