/*
 * Tests turning, moving and picking cards in the graphics package on its PanelFixture panel. Here
 * flip and moveTo are checked straight after the call, through recorded bounds and getLocation,
 * with no panel.sync. It also checks that a card moved to a pile is drawn in front of the cards
 * already there.
 */
package jp.ac.garvero.math.graphics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Point;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

/** Turning, moving and picking cards (jobs 5, 6 and 8). */
public class CardMoveTest extends PanelFixture {

    @Test
    public void turningSetsTheSide() {
        Card c = new Card(3);
        panel.add(c);
        assertFalse(c.isFacedUp());
        c.faceUp();
        assertTrue(c.isFacedUp());
        c.flip();
        assertTrue(c.isFacedDown());
        c.flipAsync();
        c.sync();
        assertTrue(c.isFacedUp());
        // After the turn the card is back at its full height, not left at an in-between frame.
        assertEquals(c.height, c.getHeight());
        c.faceDown();
        assertTrue(c.isFacedDown());
    }

    @Test
    public void aTurningCardShrinksAboutItsMiddle() {
        final List<Rectangle> seen = Collections.synchronizedList(new ArrayList<Rectangle>());
        Card c = new Card(3) {
            @SuppressWarnings("deprecation")
            @Override
            public void reshape(int x, int y, int w, int h) {
                seen.add(new Rectangle(x, y, w, h));
                super.reshape(x, y, w, h);
            }
        };
        panel.add(c, 100, 100);
        Check.setSpeed(45); // 15 degrees a step
        c.flip();
        assertTrue(seen.contains(new Rectangle(100, 130, 80, 60))); // 60 degrees
        for (Rectangle r : seen) {
            // Every frame is centred at 100 + 120 / 2 = 160, within one pixel to allow for
            // rounding.
            assertEquals(160.0, r.getCenterY(), 1.0);
        }
    }

    @Test
    public void movingToAPoint() {
        Card c = new Card(3);
        panel.add(c, 10, 20);
        c.moveTo(200, 100);
        // moveTo has already updated the Swing location by the time it returns.
        assertEquals(new Point(200, 100), c.getLocation());
        c.moveAsyncTo(new Point(250, 150));
        c.sync();
        assertEquals(new Point(250, 150), c.getPosition());
    }

    @Test
    public void movingToAPileLeavesTheOldOneAndLandsOnTop() {
        Pile from = new Pile(), to = new Pile(20.0, 0.0);
        panel.add(from, 100, 100);
        panel.add(to, 400, 100);
        Card a = new Card(1), b = new Card(2);
        from.add(a);
        to.add(new Card(5));
        a.moveTo(to);
        assertSame(to, a.getPile());
        assertEquals(0, from.count());
        assertSame(a, to.top());
        assertEquals(new Point(420, 100), a.getLocation());
        // Lower z-order is in front, so the card that lands on top is drawn over the card already
        // in the pile.
        assertTrue(panel.getComponentZOrder(a) < panel.getComponentZOrder(to.getCards()[0]));
        from.add(b);
        b.moveAsyncTo(to);
        b.sync();
        // Both the card's queue and the pile's queue are waited on before checking.
        to.sync();
        assertSame(b, to.top());
        assertEquals(0, from.count());
        // b is the third card in to, so it sits at 400 + 2 × 20 = 440.
        assertEquals(new Point(440, 100), b.getLocation());
    }

    @Test
    public void pickingTakesTheTopCard() {
        Pile pile = new Pile();
        panel.add(pile, 100, 100);
        Card a = new Card(1), b = new Card(2), c = new Card(3);
        pile.add(a);
        pile.add(b);
        pile.add(c);
        assertSame(c, pile.pick());
        assertNull(c.getPile());
        assertSame(b, pile.pickUp());
        assertSame(a, pile.pickUpAsync());
        // The count is checked before the empty picks; each of those then returns null.
        assertEquals(0, pile.count());
        assertNull(pile.pick());
        assertNull(pile.pickUp());
        assertNull(pile.pickUpAsync());
    }
}
