package jp.ac.garvero.math.cards;

import java.util.Random;

/**
 * 乱数の並びを固定するためのラッパークラス。
 */
public class Randomizer {

	private static Random rand = new Random();
	
	/**
	 * 乱数の種を指定の値にもとづき再設定する。
	 * @param seed 設定に用いる乱数の種
	 */
	public static void setSeed(int seed) {
		// A fixed seed makes later shuffles repeat the same sequence.
		rand = new Random(seed);
	}
	
	/**
	 * 乱数を生成する。
	 * @param n 乱数の取る範囲
	 * @return {@link java.util.Random#nextInt(int)}の結果
	 */
	static int nextInt(int n) {
		return rand.nextInt(n);
	}
}
