/*
 * Holds one shared Random for shuffle draws; setSeed replaces it, so a fixed seed repeats the same
 * shuffles.
 */
package jp.ac.garvero.math.graphics;

import java.util.Random;

/**
 * カードの並びに乱数をかけるためのクラスです。
 */
public class Randomizer {
	private static Random rand = new Random(); // スクリプト側でシードを変えることもできる

	/**
	 * 乱数のシードをスクリプトから再設定するメソッド
	 */
	public static void setSeed(int seed) {
		rand = new Random(seed);
	}
	
	static int nextInt(int n) {
		return rand.nextInt(n);
	}

}
