/*
 * Constant lookup tables: price and stat-bonus ranges share one index, and the effect and
 * attribute name arrays each pair by index with a unit-suffix array.
 */
package game;

/** 技能数据 */
public interface SkillTables {
	/**
	 * sellPrices, statBonusMin and statBonusMax each have 18 entries. The base never
	 * exceeds the max at the same index.
	 */
	public static final int[] sellPrices = new int[]{
		50, 100, 150, 300,
		750, 1000, 1250, 1500,
		5000, 6000, 7000, 8000,
		15000, 18000, 21000, 24000, 
		30000, 30000
	};
	public static final byte[] statBonusMin = new byte[]{
		0,1,2,4,0,2,3,5,0,3,4,6,0,4,5,7,10,10
	};
	public static final byte[] statBonusMax = new byte[]{
		0,2,3,5,0,3,4,6,0,4,5,7,0,5,6,8,12,12
	};
	/**
	 * effectNames and effectUnits both have 9 entries with an empty entry 0, so name i is shown
	 * with unit i.
	 */
	public static final String[] effectNames = new String[]{"",  "施法时法值消耗-", "法术冷却时间-",
	"命中率+", "暴击率+", "受到的法术伤害-", "受到的物理伤害-",
	"受到的所有伤害-", "敏捷+"
	};
	public static final String[] effectUnits = new String[]{"",  "%", "秒", "%", "%", "%", "%", "%", ""
	};
	/**
	 * attributeNames and attributeUnits both have 16 entries, paired by index the same way.
	 */
	public static final String[] attributeNames = new String[]{
		"",  "麻痹几率+", "击穿几率+",
		"眩晕几率+", "附毒几率+", "神定", "禅定",
		"抗麻痹", "抗眩晕", "抗封魔",
		"抗中毒", "疾行", "抗击穿",
		"金刚", "仙体", "吸血几率"
	};
	public static final String[] attributeUnits = new String[]{"",
		"%", "%", "%", "%", "", "", "", "",
		"", "", "", "", "", "", "%"
	};
}
