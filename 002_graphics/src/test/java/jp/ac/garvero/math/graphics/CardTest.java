/*
 * Tests the graphics package's Card together with the Rank enum from the cards package: numbers 0
 * to 53 round trip, suit and rank rebuild numbers below 52, toString gives id, suit and rank,
 * jokers have no colour, and the colour and picture-card rules hold.
 */
package jp.ac.garvero.math.graphics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import jp.ac.garvero.math.cards.Rank;

/** Cards (job 2). */
public class CardTest {

    @Test
    public void numbersSuitsAndRanksRoundTrip() {
        for (int n = 0; n < 54; n++) {
            Card c = new Card(n);
            assertEquals(n, c.getNumber());
            if (n < 52) {
                // Only numbers 0 to 51 have a suit and rank; 52 and 53 are jokers.
                assertEquals(n, new Card(c.suit, c.rank).getNumber());
            }
        }
        Card c = new Card(Suit.DIAMONDS, Rank.QUEEN);
        // DIAMONDS has suit index 2 and QUEEN is rank 11 counted from 0, so the number is 2 × 13 +
        // 11 = 37.
        assertEquals(2 * 13 + 11, c.getNumber());
        // The id after # depends on how many cards were made before, so only digits are matched
        // there.
        assertTrue(c.toString(), c.toString().matches("Card #\\d+ DIAMONDS QUEEN"));
        assertSame(Suit.SPADES, new Card(0).suit);
        assertSame(Rank.ACE, new Card(0).rank);
    }

    @Test
    public void jokersHaveNoColour() {
        for (Card c : new Card[] { new Card(), new Card(52), new Card(53) }) {
            assertTrue(c.isJoker());
            assertTrue(c.toString(), c.toString().endsWith(" JOKER"));
            assertFalse(c.isBlack() || c.isRed());
        }
        assertEquals(Card.JOKER, new Card().getNumber());
    }

    @Test
    public void colourAndPictureCardRules() {
        assertTrue(new Card(Suit.SPADES, Rank.DEUCE).isBlack());
        assertTrue(new Card(Suit.CLUBS, Rank.DEUCE).isBlack());
        assertTrue(new Card(Suit.HEARTS, Rank.DEUCE).isRed());
        assertTrue(new Card(Suit.DIAMONDS, Rank.DEUCE).isRed());
        assertFalse(new Card(Suit.DIAMONDS, Rank.DEUCE).isBlack());
        assertTrue(new Card(Suit.CLUBS, Rank.JACK).isPictureCard());
        assertTrue(new Card(Suit.CLUBS, Rank.ACE).isPictureCard()); // meant: ACE counts
        assertFalse(new Card(Suit.CLUBS, Rank.TEN).isPictureCard());
    }
}
