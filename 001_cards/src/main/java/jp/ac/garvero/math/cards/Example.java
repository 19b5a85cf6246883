/*
 * Demo that opens a window, places a deck and a sideways hand, shuffles, then deals five cards one
 * at a time, turning each face up and printing its name.
 */
package jp.ac.garvero.math.cards;

/**
 * 使用例: ウインドウを開き, 山札をシャッフルして手札に5枚配り, 表にする.
 * 配ったカードの名前を標準出力に表示する. ウインドウはマウスで遊べるように開いたままとなり,
 * 終了メニューかウインドウを閉じると終わる.
 */
public class Example {

	public static void main(String[] args) {
		GameFrame frame = new GameFrame("Example");
		Deck deck = new Deck();
		Pile hand = new Pile(90.0, 0.0);	// 横に並べる手札
		frame.add(deck, 100, 100);
		frame.add(hand, 150, 350);
		deck.shuffle();
		for (int i = 0; i < 5; i++) {
			Card c = deck.pickUp();
			c.moveTo(hand);
			c.faceUp();
			System.out.println(c.getName());
		}
	}
}
