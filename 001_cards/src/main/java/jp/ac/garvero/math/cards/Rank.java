/*
 * Pairs each rank with a number, A as 1 through K as 13, and a display name. Maps built at class
 * load let rankOf convert back from either form. shift walks the numbers rather than the
 * declaration order, and either stops at the ends or wraps around.
 */
package jp.ac.garvero.math.cards;

import java.util.HashMap;
import java.util.Map;

/**
 * カードのランクを表すクラス。
 */
public enum Rank {
	DEUCE(2, "2"), THREE(3, "3"), FOUR(4, "4"), FIVE(5, "5"), SIX(6, "6"),
	SEVEN(7, "7"), EIGHT(8, "8"), NINE(9, "9"), TEN(10, "10"),
	JACK(11, "J"), QUEEN(12, "Q"), KING(13, "K"), ACE(1, "A");

	
	private static final Map<Integer, Rank> numberMap = new HashMap<>();
	private static final Map<String, Rank> nameMap = new HashMap<>();

	static {
		// An unknown number or name has no entry, so rankOf returns null for it.
		for (Rank r : Rank.values()) {
			numberMap.put(r.number, r);
			nameMap.put(r.name, r);
		}
	}

	public final int number;

	public final String name;

	private Rank(int r, String s) {
		number = r;
		name = s;
	}

	/**
	 * カードのランクを表す値（A:1, 2:2, ...K:13）を返す。
	 */
	public int getNumber() { return number; }

	/**
	 * カードのランクを表す文字列（"A", "2", "3", ...）を返す。
	 */
	public String getName() { return name; }

	/**
	 * ランクを表す数値 (A:1, 2:2, ..., K:13) をRank列挙型シンボルに変換する。
	 * @param v	ランクの数値表現（A:1, 2:2, ...）
	 */
	public static Rank rankOf(int v) { return numberMap.get(v); }

	/**
	 * ランクを表す文字列 ("A", "2", "3", ...) をRank列挙定数に変換する。
	 * @param s	ランクを表す文字列（"A", "2", ...）
	 */
	public static Rank rankOf(String s) { return nameMap.get(s); }

	/**
	 * ランクに従ってシンボルを移動させる。<br>
	 * 以下に実行例を示す。
	 * <ul>
	 * <li>shift(1)は次のシンボルを返す。
	 * <li>shift(-1)は前に戻ったシンボルを返す。
	 * <li>コンストラクタで指定された名前のシンボルを返すにはshift(0)とする。
	 * <li>indexがはみ出す場合や初期シンボルを超える場合の挙動は，パラメータにより変わる。
	 * </ul>
	 * @param n ランクの移動量
	 * @param cycle 循環する場合は true, さもなければ false
	 * @return 移動後のシンボル。循環せず範囲外になる場合は null
	 */
	public Rank shift(int n, boolean cycle) {
		// Without cycling, a target outside 1 to 13 gives null, so KING.next() and ACE.prev() are
		// both null.
		if (!cycle && (this.number + n < ACE.number || KING.number < this.number + n))
			return null;
		// A negative step is raised by a multiple of 13 so that the modulo below stays
		// non-negative; for ACE with -1, n becomes 12, giving KING.
		if (n < 0)
			n += (1 - n / values().length) * values().length;
		// The position is counted from zero; for KING with n equal to 1, this is (12+1)%13+1,
		// which is 1, ACE.
		return rankOf((this.number - ACE.number + n) % values().length + ACE.number);
	}

	public Rank shift(int n) { return shift(n, false); }

	public Rank cyclicShift(int n) { return shift(n, true); }

	public Rank next() { return shift(1, false); }

	public Rank cyclicNext() { return shift(1, true); }

	public Rank prev() { return shift(-1, false); }

	public Rank cyclicPrev() { return shift(-1, true); }

}
