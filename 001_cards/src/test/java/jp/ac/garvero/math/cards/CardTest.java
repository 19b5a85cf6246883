/*
 * Tests the card model: numbers 0 to 51 mapped to suit and rank pairs and back, jokers from new
 * Card(), 52 and 53 with no rank, colour and picture-card rules, Rank and Suit lookups and shifts,
 * and the default view and size given to new cards.
 */
package jp.ac.garvero.math.cards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Dimension;
import java.awt.image.BufferedImage;

import org.junit.Test;

/** Cards, Rank and Suit, and card looks (jobs 2, 4 and 17). */
public class CardTest {

	@Test
	public void numbersSuitsAndRanksRoundTrip() {
		for (int n = 0; n < 52; n++) {
			Card c = new Card(n);
			// Suit numbers start at 1, so card 14 has suit 14 / 13 + 1 = 2; rebuilding from suit
			// and rank must give the same number back.
			assertEquals(n, new Card(c.suit, c.rank).getNumber());
			assertSame(c.suit, Suit.suitOf(n / 13 + 1));
		}
		Card aceOfSpades = new Card(Suit.SPADES, Rank.ACE);
		assertEquals(0, aceOfSpades.getNumber());
		assertEquals("スペードのA", aceOfSpades.getName());
		assertEquals("ハートの10", new Card(Suit.HEARTS, Rank.TEN).getName());
	}

	@Test
	public void jokersHaveNoSuitNorRank() {
		for (Card c : new Card[] { new Card(), new Card(52), new Card(53) }) {
			assertTrue(c.isJoker());
			assertNull(c.rank);
			assertEquals("ジョーカー", c.getName());
			assertFalse(c.isBlack() || c.isRed() || c.isPictureCard());
		}
		// Both joker numbers count as jokers, but new Card(53) keeps its own number, EXTRA_JOKER.
		assertEquals(Card.EXTRA_JOKER, new Card(53).getNumber());
	}

	@Test
	public void colourAndPictureCardRules() {
		assertTrue(new Card(Suit.SPADES, Rank.DEUCE).isBlack());
		assertTrue(new Card(Suit.CLUBS, Rank.DEUCE).isBlack());
		assertTrue(new Card(Suit.HEARTS, Rank.DEUCE).isRed());
		assertTrue(new Card(Suit.DIAMONDS, Rank.DEUCE).isRed());
		assertFalse(new Card(Suit.DIAMONDS, Rank.DEUCE).isBlack());
		assertTrue(new Card(Suit.HEARTS, Rank.KING).isPictureCard());
		assertTrue(new Card(Suit.HEARTS, Rank.ACE).isPictureCard()); // meant: ACE counts
		assertFalse(new Card(Suit.HEARTS, Rank.TEN).isPictureCard());
	}

	@Test
	public void rankAndSuitLookUpsGiveNullOutside() {
		assertSame(Rank.ACE, Rank.rankOf(1));
		assertSame(Rank.KING, Rank.rankOf("K"));
		assertNull(Rank.rankOf(0));
		assertNull(Rank.rankOf(14));
		assertNull(Rank.rankOf("1"));
		assertSame(Suit.SPADES, Suit.suitOf(1));
		assertSame(Suit.HEARTS, Suit.suitOf("ハート"));
		assertNull(Suit.suitOf(5));
		assertNull(Suit.suitOf("HEARTS"));
	}

	@Test
	public void rankShiftsStopOrWrapAtTheEnds() {
		assertSame(Rank.DEUCE, Rank.ACE.next());
		assertSame(Rank.QUEEN, Rank.KING.prev());
		assertSame(Rank.FIVE, Rank.DEUCE.shift(3));
		assertNull(Rank.KING.next());
		assertNull(Rank.ACE.prev());
		// next, prev and shift return null past KING or ACE; TEN is rank 10, and 10 + 4 = 14 lies
		// past KING.
		assertNull(Rank.TEN.shift(4));
		assertSame(Rank.ACE, Rank.KING.cyclicNext());
		assertSame(Rank.KING, Rank.ACE.cyclicPrev());
		// The cyclic forms wrap over 13 ranks: ACE (1) shifted by -12 gives 1 - 12 + 13 = 2,
		// DEUCE, and by -14 gives 1 - 14 + 26 = 13, KING.
		assertSame(Rank.DEUCE, Rank.ACE.cyclicShift(-12));
		assertSame(Rank.KING, Rank.ACE.cyclicShift(-14));
	}

	@Test
	public void viewsAndSizesApplyToNewCards() {
		BufferedImage back = new BufferedImage(60, 90, BufferedImage.TYPE_INT_ARGB);
		assertSame(back, new Card(Suit.CLUBS, Rank.ACE, new CardView(back)).backImage);
		CardView oldView = Card.getDefaultView();
		Dimension oldSize = Card.getDefaultSize();
		// The default view and size are static, so the finally block restores them; otherwise
		// later tests would get 60x90 cards.
		try {
			CardView view = new CardView(back);
			Card.setDefaultView(view);
			Card.setDefaultSize(60, 90);
			Card c = new Card(7);
			assertSame(view, c.view);
			assertSame(back, c.backImage);
			assertEquals(new Dimension(60, 90), c.getDimension());
		} finally {
			Card.setDefaultView(oldView);
			Card.setDefaultSize(oldSize);
		}
		// With the defaults restored, new cards are 80x120 again.
		assertEquals(new Dimension(80, 120), new Card(7).getDimension());
		Audit.enable(); // a missing image gives a placeholder while checking
		// The placeholder is as wide as a default card, 80 pixels.
		assertEquals(80, CardView.loadImage(CardView.class, "images/card99.png").getWidth());
	}
}
