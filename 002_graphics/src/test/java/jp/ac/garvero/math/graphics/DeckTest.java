/*
 * Checks what a Deck holds and how it is drawn. The default deck has 52 cards. One or two jokers
 * go in front of the four suits, and a third is refused. A DeckCustomizer paints a red frame
 * around a black centre.
 */
package jp.ac.garvero.math.graphics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.image.BufferedImage;

import org.junit.Test;

import jp.ac.garvero.math.cards.Rank;

public class DeckTest {

    @Test
    public void jokersComeFirstThenEachSuitFromAceToKing() {
        assertEquals(52, new Deck().count());
        assertEquals(1, new Deck(1).getNumJokers());
        Deck deck = new Deck(2);
        Card[] cards = deck.getCards();
        assertEquals(54, cards.length);
        assertEquals(2, deck.getNumJokers());
        assertEquals(Card.JOKER, cards[0].getNumber());
        assertEquals(Card.EXTRA_JOKER, cards[1].getNumber());
        Suit[] order = { Suit.SPADES, Suit.DIAMONDS, Suit.CLUBS, Suit.HEARTS };
        for (int i = 0; i < 52; i++) {
            Card c = cards[i + 2];
            // Position i maps to suit i / 13 and rank i % 13 + 1. For example, i = 14 gives
            // order[1], DIAMONDS, at rank 2.
            assertTrue(c + " at " + i, c.suit == order[i / 13] && c.rank == Rank.rankOf(i % 13 + 1));
        }
    }

    @Test(expected = IllegalArgumentException.class)
    public void threeJokersAreRefused() {
        new Deck(3);
    }

    @Test
    public void theCustomizedDeckIsDrawnWithARedFrame() {
        Deck deck = new DeckCustomizer();
        assertEquals(52, deck.count());
        // Painting into an off-screen image of the deck's size lets single pixels be checked
        // without a window: a corner and the right edge are red, the centre is black.
        BufferedImage img = new BufferedImage(deck.width, deck.height, BufferedImage.TYPE_INT_RGB);
        deck.paintComponent(img.getGraphics());
        assertEquals(Color.RED.getRGB(), img.getRGB(0, 0));
        assertEquals(Color.RED.getRGB(), img.getRGB(deck.width - 1, deck.height / 2));
        assertEquals(Color.BLACK.getRGB(), img.getRGB(deck.width / 2, deck.height / 2));
    }
}
