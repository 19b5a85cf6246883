/*
 * Defines the four card suits, each with a fixed number from 1 for spades to 4 for clubs. A static
 * map built once when the class loads turns a number back into its suit.
 */
package jp.ac.garvero.math.graphics;

import java.util.HashMap;

/**
 * トランプカードのスート（マーク）を表します。
 */
public enum Suit {
	
	/** クラブ */
	CLUBS(4),
	/** ダイヤ */
	DIAMONDS(3),
	/** ハート */
	HEARTS(2),
	/** スペード */
	SPADES(1);

	/** スートの番号 */
	private final int number;
	/** 番号からスートを取り出すためのマップ */
	private static final HashMap<Integer,Suit> map;

	/** 番号とスートの対応を登録 */
	static {
		map = new HashMap<Integer,Suit>();
		for (Suit s : Suit.values())
			map.put(s.getNumber(), s);
	}

	/**
	 * 各スートに番号を割り当てます
	 */
	Suit(int suit) {
		number = suit;
	}
	
	/** 番号を返す */
	public int getNumber() {
		return number;
	}
	
	/** 指定番号のスートを返す（該当なしは null） */
	public static Suit suitOf(int number) {
		// Numbers outside 1 to 4 have no entry in the map, so the result is null.
		return map.get(number);
	}
}
