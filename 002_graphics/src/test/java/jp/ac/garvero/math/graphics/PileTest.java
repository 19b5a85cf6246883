/*
 * Builds piles on the fixture panel from card numbers and checks their contents, layout, z-order,
 * shuffling, flipping and moving cards between piles. A smaller z-order index means nearer the
 * front. Within a pile, each later card lies in front of the one before it, and the pile itself
 * lies behind its cards. Card numbers are read back to compare orders.
 */
package jp.ac.garvero.math.graphics;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Point;

import org.junit.Test;

/** Pile contents, shuffling, turning over and moving cards between piles (jobs 7, 9, 10, 11). */
public class PileTest extends PanelFixture {

    /**
     * Every pile sits at y 100, so piles in one test differ only in x.
     */
    Pile placedPile(int x, int... numbers) {
        Pile pile = new Pile();
        panel.add(pile, x, 100);
        for (int n : numbers)
            pile.add(new Card(n));
        return pile;
    }

    static int[] numbers(Pile pile) {
        Card[] c = pile.getCards();
        int[] n = new int[c.length];
        for (int i = 0; i < n.length; i++)
            n[i] = c[i].getNumber();
        return n;
    }

    int z(Elem e) {
        return panel.getComponentZOrder(e);
    }

    @Test
    public void contentsFollowAddRemoveAndClear() {
        Pile pile = placedPile(100, 0, 1, 2, 3);
        Card[] c = pile.getCards();
        assertEquals(4, pile.count());
        assertSame(c[3], pile.top());
        assertArrayEquals(new Card[] { c[2], c[3] }, pile.getCards(c[2]));
        assertTrue(z(c[3]) < z(c[2]) && z(c[2]) < z(c[0]) && z(c[0]) < z(pile));
        pile.remove(c[1]);
        // Card(9) is not in the pile, so only c[0] is taken out.
        pile.remove(new Card[] { c[0], new Card(9) });
        assertArrayEquals(new int[] { 2, 3 }, numbers(pile));
        assertNull(c[0].getPile());
        pile.clear();
        assertEquals(0, pile.count());
        assertNull(pile.top());
        // clear also takes the cards off the panel, not just out of the pile.
        assertNull(c[3].getParent());
    }

    @Test
    public void shiftAndPositionLayTheCardsOut() {
        Pile pile = placedPile(100, 0, 1, 2);
        Card[] c = pile.getCards();
        pile.setShift(10.0, 0.0);
        // With a shift of (10, 0), card i sits at the pile's x plus 10 * i, so the third card is
        // at 100 + 20 = 120.
        assertEquals(new Point(120, 100), c[2].getLocation());
        // 100 is the last card's offset of 20 plus the card's width, which makes a card 80 wide.
        assertEquals(100, pile.getWidth()); // grown to cover the last card
        pile.setPosition(300, 50);
        assertEquals(new Point(320, 50), c[2].getLocation());
        // setBounds moves the cards as well: 200 + 20 gives 220, and y follows to 60.
        pile.setBounds(200, 60, 80, 120);
        assertEquals(new Point(220, 60), c[2].getLocation());
    }

    @Test
    public void raiseBringsTheCardsToTheFront() {
        Pile a = placedPile(100, 0, 1);
        Pile b = placedPile(110, 2, 3);
        a.raise();
        Card[] ca = a.getCards();
        for (Card c : b.getCards())
            assertTrue(z(ca[0]) < z(c));
        assertTrue(z(ca[1]) < z(ca[0]));
    }

    @Test
    public void shuffleRepeatsWithTheSameSeed() {
        Deck a = new Deck(), b = new Deck();
        panel.add(b);
        Randomizer.setSeed(7);
        a.shuffle();
        Randomizer.setSeed(7);
        b.shuffleAsync();
        b.sync();
        assertArrayEquals(numbers(a), numbers(b));
        // Fails if card 0 stays first and card 1 stays second, which would show the seeded shuffle
        // changed nothing at the start of the deck.
        assertTrue(numbers(a)[0] != 0 || numbers(a)[1] != 1);
        assertEquals(1, b.getShuffleCount());
        Pile one = placedPile(100, 5);
        one.shuffle();
        // Shuffling a one-card pile does not raise its shuffle count.
        assertEquals(0, one.getShuffleCount());
    }

    @Test
    public void flipReversesTheOrderAndTurnsEveryCard() {
        Pile pile = placedPile(100, 0, 1, 2);
        pile.getCards()[0].faceUp();
        pile.flip();
        assertArrayEquals(new int[] { 2, 1, 0 }, numbers(pile));
        Card[] c = pile.getCards();
        // Card 0 was the only face-up card, so after the turn it is face down at the top, and
        // cards 2 and 1 are face up.
        assertTrue(c[0].isFacedUp() && c[1].isFacedUp() && c[2].isFacedDown());
        assertTrue(z(c[2]) < z(c[1]) && z(c[1]) < z(c[0]));
    }

    @Test
    public void moveCardsTakesTheStartCardAndThoseAbove() {
        Pile from = placedPile(100, 0, 1, 2, 3), to = placedPile(300, 9);
        Card[] c = from.getCards();
        from.moveCards(c[2], to);
        assertArrayEquals(new int[] { 0, 1 }, numbers(from));
        assertArrayEquals(new int[] { 9, 2, 3 }, numbers(to));
        assertSame(to, c[3].getPile());
        // Moved cards take the positions of their new slots: card 3 is third in to, at index 2.
        assertEquals(to.getCardPosition(2), c[3].getLocation());
        from.moveCards(c[0], to, true);
        // sync follows so that any queued movement from this call has finished before the checks.
        from.sync();
        assertEquals(0, from.count());
        assertArrayEquals(new int[] { 9, 2, 3, 0, 1 }, numbers(to));
    }
}
