/*
 * Tests piles on the PanelFixture panel: contents and lookups, layout from shift and border,
 * seeded shuffling, moving runs of cards between piles, turning a pile over, and moving, layering
 * and removing piles along with their cards. placedPile syncs before it returns, so the cards are
 * in place before a test acts on them.
 */
package jp.ac.garvero.math.cards;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;

import org.junit.Test;

/** Pile contents, shuffling, turning over, moving cards between piles, moving and layering piles (jobs 8, 10-13). */
public class PileTest extends PanelFixture {

	/**
	 * Builds a new card for each number, in the order given.
	 */
	Card[] cards(int... numbers) {
		Card[] a = new Card[numbers.length];
		for (int i = 0; i < a.length; i++)
			a[i] = new Card(numbers[i]);
		return a;
	}

	@Test
	public void contentsFollowAddRemoveAndClear() {
		Card[] c = cards(0, 1, 2, 52);
		Pile pile = new Pile();
		pile.add(c[0]);
		pile.add(Arrays.asList(c[1], c[2]));
		pile.add(new Card[] { c[3] });
		assertEquals(4, pile.count());
		assertSame(c[3], pile.top());
		assertSame(c[1], pile.getCard(1));
		// An index past the end gives null instead of an exception.
		assertNull(pile.getCard(4));
		assertEquals(1, pile.countJokers());
		// getCards with a card returns that card and every card above it.
		assertArrayEquals(new Card[] { c[2], c[3] }, pile.getCards(c[2]));
		pile.remove(c[1]);
		// A card that is not in the pile is ignored; only c[0] comes out.
		pile.remove(new Card[] { c[0], new Card(5) });
		assertArrayEquals(new Card[] { c[2], c[3] }, pile.getCards());
		assertNull(c[0].getPile());
		pile.clear();
		assertEquals(0, pile.count());
		assertNull(pile.top());
		assertNull(c[2].getPile());
	}

	@Test
	public void shiftAndBorderLayTheCardsOut() {
		Pile pile = new Pile(0.5, 0.0);
		panel.add(pile, 100, 50);
		pile.add(cards(0, 1, 2));
		pile.setShift(0.0, 20.0);
		Card[] c = pile.getCards();
		// With a vertical shift of 20 per card, the third card's model y is 50 + 2 × 20 = 90 while
		// x stays at 100, before any sync.
		assertEquals(100, c[2].getElemX());
		assertEquals(90, c[2].getElemY());
		pile.setShift(15.0, 0.0);
		panel.sync();
		// A sideways shift of 15 puts the third card at 100 + 2 × 15 = 130.
		assertEquals(130, c[2].getX());
		assertEquals(50, c[2].getY());
		pile.setBorderWidth(3); // a positive border lies outside the cards
		panel.sync();
		// A border of 3 moves the Swing bounds out to 100 - 3 = 97.
		assertEquals(97, pile.getX());
		pile.setBounds(pile.getBounds()); // Swing's bounds include the border
		panel.sync();
		assertEquals(97, pile.getX());
		// Setting the bounds that were just read must not move the pile a second time; the model x
		// stays at 100.
		assertEquals(100, pile.getElemX());
	}

	int[] numbers(Pile pile) {
		Card[] c = pile.getCards();
		int[] n = new int[c.length];
		for (int i = 0; i < n.length; i++)
			n[i] = c[i].getNumber();
		return n;
	}

	@Test
	public void shuffleRepeatsWithTheSameSeed() {
		Deck a = new Deck(), b = new Deck();
		panel.add(b);
		// The same seed set before each shuffle gives the same order, once shuffled directly and
		// once through the queue.
		Randomizer.setSeed(7);
		a.shuffle();
		Randomizer.setSeed(7);
		b.shuffleAsync();
		b.sync();
		assertArrayEquals(numbers(a), numbers(b));
		// Checks that the shuffle did not leave the first two cards in their starting order.
		assertTrue(numbers(a)[0] != 0 || numbers(a)[1] != 1);
		assertEquals(1, b.getShuffleCount());
		Pile one = new Pile(Arrays.asList(cards(3)));
		one.shuffle();
		// A one-card pile is not counted as shuffled.
		assertEquals(0, one.getShuffleCount());
	}

	@Test
	public void moveCardsToTakesTheStartCardAndThoseAbove() {
		Pile from = placedPile(100, 0, 1, 2, 3), to = placedPile(300, 9);
		Card[] c = from.getCards();
		// Moves c[2] and every card above it, keeping their order, on top of card 9.
		from.moveCardsTo(c[2], to);
		assertArrayEquals(new int[] { 0, 1 }, numbers(from));
		assertArrayEquals(new int[] { 9, 2, 3 }, numbers(to));
		assertSame(to, c[3].getPile());
		// Moved cards take the target's slot positions; c[3] is third in to, slot 2.
		assertEquals(to.getCardPosition(2), c[3].getPosition());
		to.moveCardsAsyncTo(from);
		panel.sync();
		assertArrayEquals(new int[] { 0, 1, 9, 2, 3 }, numbers(from));
		// The direct moveCardsTo runs after the queued move has taken 1, 9, 2 and 3, so only card
		// 0 goes to the new pile and to ends with 4.
		from.moveCardsAsyncTo(c[1], to);
		from.moveCardsTo(new Pile());
		panel.sync();
		assertEquals(4, to.count());
		assertEquals(0, from.count());
	}

	@Test
	public void flipReversesTheOrderAndTurnsEveryCard() {
		Card[] c = cards(0, 1, 2);
		Pile pile = new Pile(Arrays.asList(c));
		panel.add(pile);
		c[0].faceUp();
		pile.flip();
		assertArrayEquals(new Card[] { c[2], c[1], c[0] }, pile.getCards());
		// Each card is turned, so the one that started face up ends face down.
		assertTrue(c[0].isFacedDown() && c[1].isFacedUp() && c[2].isFacedUp());
		panel.sync();
		// The card's view shows its face only after sync.
		assertTrue(c[1].isShowingFace());
	}

	Pile placedPile(int x, int... numbers) {
		Pile pile = new Pile();
		panel.add(pile, x, 100);
		pile.add(cards(numbers));
		panel.sync();
		return pile;
	}

	int z(Elem e) {
		return panel.getComponentZOrder(e);
	}

	@Test
	public void movingAPileCarriesItsCards() {
		Pile pile = placedPile(100, 0, 1);
		// With the default shift every card shares the pile's point, so both model positions
		// follow it to 300,200.
		pile.moveTo(300, 200);
		for (Card c : pile.getCards()) {
			assertEquals(300, c.getElemX());
			assertEquals(200, c.getElemY());
		}
		panel.sync();
		assertEquals(300, pile.getCards()[1].getX());
	}

	@Test
	public void raiseBringsPileAndCardsToTheFront() {
		Pile a = placedPile(100, 0, 1, 2);
		Pile b = placedPile(110, 3, 4);
		a.raise();
		Card[] ca = a.getCards();
		for (Card c : b.getCards())
			assertTrue(z(ca[0]) < z(c));
		// Lower z-order is nearer the front: after raise even a's bottom card is in front of both
		// b cards, and inside a each higher card is in front of the one below.
		assertTrue(z(ca[2]) < z(ca[1]) && z(ca[1]) < z(ca[0]));
		assertTrue(z(a) < z(b));
	}

	@Test
	public void lowerSendsPileAndAllItsCardsBehindTheOthers() {
		Pile a = placedPile(100, 0, 1, 2);
		Pile b = placedPile(110, 3, 4);
		a.raise();
		// lower puts all of a behind b while keeping the same order inside a.
		a.lower();
		Card[] ca = a.getCards();
		for (Card c : b.getCards())
			assertTrue(z(ca[2]) > z(c));
		assertTrue(z(ca[2]) < z(ca[1]) && z(ca[1]) < z(ca[0]));
		assertTrue(z(a) > z(b));
	}

	/**
	 * The timeout fails the test if raise on an empty pile does not return.
	 */
	@Test(timeout = 10000)
	public void raisingAnEmptyPileReturns() {
		Pile pile = new Pile();
		panel.add(pile);
		pile.raise();
	}

	@Test
	public void removingAPileRemovesItsCards() {
		Pile pile = placedPile(100, 0, 1);
		panel.remove(pile);
		panel.sync();
		assertNull(pile.getParent());
		for (Card c : pile.getCards())
			assertNull(c.getParent());
	}

	@Test
	public void everyPileLogsItsCreation() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Audit.setLogStream(new PrintStream(out, true));
		Audit.startLog();
		try {
			new Pile();
			new Pile(0.0, 0.5);
			new Deck();
		} finally {
			Audit.stopLog();
			Audit.setLogStream(null);
		}
		String log = out.toString();
		// split gives one more piece than there are matches, hence the minus one; the deck logs as
		// a Deck, not as a Pile.
		assertEquals(2, log.split("NEW Pile #").length - 1);
		assertEquals(1, log.split("NEW Deck #").length - 1);
	}
}
