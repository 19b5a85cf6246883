package jp.ac.garvero.math.graphics;

/**
 * Example: opens a window, shuffles a deck drawn with a red frame, deals five cards to a hand and
 * turns them face up, printing each dealt card. The window stays open for mouse play; the 終了 menu
 * item or closing the window ends it.
 */
public class Example {

    public static void main(String[] args) {
        GameFrame frame = new GameFrame("Example");
        Deck deck = new DeckCustomizer();
        Pile hand = new Pile(90.0, 0.0);    // a hand spread sideways
        frame.add(deck, 100, 100);
        frame.add(hand, 150, 350);
        deck.shuffle();
        for (int i = 0; i < 5; i++) {
            Card c = deck.pickUp();
            c.moveTo(hand);
            c.faceUp();
            System.out.println(c);
        }
    }
}
