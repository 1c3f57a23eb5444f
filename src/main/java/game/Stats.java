package game;

/**
 * Plain holder. Alive starts true and every other field starts at zero.
 */
public final class Stats {
   int hp;
   public boolean alive = true;
   int atk;
   int def;
   int spd;
   int crit;
   byte bonusA;
   byte bonusB;
}
