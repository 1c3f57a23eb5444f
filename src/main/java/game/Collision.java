package game;

/** CombatCalc under the name the player's code calls it, with the names it uses for the formulas. */
public class Collision extends CombatCalc {
   public static int stepSize() {
      return getDodgeRate();
   }

   // The player's blow first rolls this hit chance; the damage itself is CombatCalc.damage.
   public static int damage(Sprite attacker, Sprite target) {
      return calcHitDamage(attacker, target);
   }

   public static int critChance(Sprite attacker, Sprite target) {
      return calcSkillDamage(attacker, target);
   }

   public static int evadeChance(Sprite target) {
      return calcCounterDamage(target);
   }

   public static int skillDamage(int spell, Sprite attacker, Sprite target) {
      return calcDefenseDamage(spell, attacker, target);
   }

   public static int manaCost(int spell) {
      return calcArmorReduction(spell);
   }

   public static int cooldownBonus(int type) {
      return sumByType(type);
   }

   public static int maxHealth(Sprite sprite) {
      return getMaxHp(sprite);
   }

   public static int maxMana(Sprite sprite) {
      return getMaxMp(sprite);
   }

   public static int attack(Sprite sprite) {
      return getPhysAttack(sprite);
   }

   public static int defense(Sprite sprite) {
      return getMagicDefense(sprite);
   }

   public static int baseAttack() {
      return getBaseDefense();
   }

   public static int baseDefense() {
      return getBaseMagicDefense();
   }

   public static int agility(Sprite sprite, boolean withSkill) {
      return getDamageBonus(sprite, withSkill);
   }
}
