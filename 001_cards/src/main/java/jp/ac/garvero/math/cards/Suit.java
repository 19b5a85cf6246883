/*
 * Pairs each suit with a number, SPADES 1 through CLUBS 4, and a Japanese display name. suitOf
 * converts either form back through maps filled at class load.
 */
package jp.ac.garvero.math.cards;

import java.util.HashMap;
import java.util.Map;

public enum Suit { 
	CLUBS(4, "クラブ"), DIAMONDS(3, "ダイヤ"), HEARTS(2, "ハート"), SPADES(1, "スペード");
	
	
	private static final Map<Integer, Suit> numberMap = new HashMap<>();
	private static final Map<String, Suit> nameMap = new HashMap<>();

	static {
		for (Suit s : Suit.values()) {
			numberMap.put(s.number, s);
			nameMap.put(s.name, s);
		}
	}

	public final int number;

	public final String name;

	private Suit(int s, String n) {
		number = s;
		name = n;
	}

	public int getNumber() { return number; }

	public String getName() { return name; }

	/**
	 * Returns null for any number outside 1 to 4.
	 */
	public static Suit suitOf(int v) { return numberMap.get(v); }

	public static Suit suitOf(String s) { return nameMap.get(s); }

}
