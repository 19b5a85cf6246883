/*
 * Simulates mouse gestures by calling a card's mouse handlers directly with MouseEvents built
 * here. It then checks where the card ends up and which CardListener callbacks ran. A drag is a
 * press, two drag steps and a release, followed by sync so that any move back or into place has
 * finished. A card taken from a pile returns home unless a listener's cardMoved returns true.
 * Double-clicks flip, raise or pick up cards, depending on the modifier keys.
 */
package jp.ac.garvero.math.graphics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Point;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** Dragging and double-clicking cards, and card listeners (job 12). */
public class MouseTest extends PanelFixture {

    static MouseEvent event(Elem source, int id, int x, int y, int clicks, int modifiers) {
        // The time is 0, screen coordinates repeat x and y, and the button is BUTTON1; only the
        // id, position, click count and modifiers vary.
        return new MouseEvent(source, id, 0L, modifiers, x, y, x, y, clicks, false, MouseEvent.BUTTON1);
    }

    static void drag(Card c, int dx, int dy) {
        // Event positions are offsets from the press at (0, 0), so the release at (dx, dy) moves
        // the card by exactly that amount.
        c.mousePressed(event(c, MouseEvent.MOUSE_PRESSED, 0, 0, 1, 0));
        c.mouseDragged(event(c, MouseEvent.MOUSE_DRAGGED, dx / 2, dy / 2, 0, 0));
        c.mouseDragged(event(c, MouseEvent.MOUSE_DRAGGED, dx, dy, 0, 0));
        c.mouseReleased(event(c, MouseEvent.MOUSE_RELEASED, dx, dy, 1, 0));
        c.sync();
    }

    static void doubleClick(Card c, int modifiers) {
        c.mouseClicked(event(c, MouseEvent.MOUSE_CLICKED, 5, 5, 2, modifiers));
    }

    Pile pileAt(int x, Card... cards) {
        Pile pile = new Pile();
        panel.add(pile, x, 100);
        for (Card c : cards)
            pile.add(c);
        return pile;
    }

    @Test
    public void draggedCardsReturnUnlessAListenerKeepsThem() {
        Card free = new Card(1);
        panel.add(free, 100, 300);
        drag(free, 50, 50);
        assertEquals(new Point(150, 350), free.getLocation()); // no pile, no listener: it stays

        Card c = new Card(2);
        // dest is 200 to the right of home, at x 300, so a drag of 200 drops the card onto it.
        final Pile home = pileAt(100, c), dest = pileAt(300);
        drag(c, 200, 0);
        assertEquals(new Point(100, 100), c.getLocation()); // no listener: back home

        final List<CardEvent> events = new ArrayList<CardEvent>();
        final boolean[] answer = { false };
        c.addCardListener(new CardListener() {
            public boolean cardSelected(CardEvent e) { events.add(e); return true; }
            public boolean cardMoved(CardEvent e) { events.add(e); return answer[0]; }
            public void cardPicked(CardEvent e) { events.add(e); }
        });
        drag(c, 200, 0);
        assertEquals(new Point(100, 100), c.getLocation()); // refused
        answer[0] = true;
        drag(c, 200, 0);
        assertEquals(new Point(300, 100), c.getLocation()); // kept
        doubleClick(c, 0);
        // The refused drag and the kept drag each give a select and a move event. The double-click
        // adds a fifth event with click count 2.
        assertEquals(5, events.size());
        CardEvent moved = events.get(3);
        assertSame(c, moved.getCard());
        assertSame(home, moved.getPile());
        assertSame(dest, moved.getDest());
        // The original position is where the card was before the kept drag: its place on home, at
        // (100, 100).
        assertEquals(new Point(100, 100), moved.getOriginalPos());
        assertEquals(2, events.get(4).getClickCount());
        assertNull(events.get(4).getDest());
        assertTrue(c.isFacedDown()); // a listener replaces the default double-click
    }

    @Test
    public void aRefusedSelectionStartsNoDrag() {
        Card c = new Card(1);
        panel.add(c, 100, 100);
        c.addCardListener(new CardListener() {
            public boolean cardSelected(CardEvent e) { return false; }
            // Throwing here also makes the test fail if a drag goes ahead after the selection was
            // refused.
            public boolean cardMoved(CardEvent e) { throw new AssertionError(); }
            public void cardPicked(CardEvent e) { }
        });
        drag(c, 200, 0);
        assertEquals(100, c.getX());
    }

    @Test
    public void doubleClicksFlipRaiseOrPickUp() {
        Card free = new Card(1), other = new Card(2);
        panel.add(free, 100, 300);
        panel.add(other, 110, 300);
        doubleClick(free, 0);
        free.sync();
        assertTrue(free.isFacedUp());
        doubleClick(free, InputEvent.CTRL_DOWN_MASK);
        // Ctrl with a double-click raises the card. Z-order 0 is the front of the panel.
        assertEquals(0, panel.getComponentZOrder(free));

        Card a = new Card(3), b = new Card(4), c = new Card(5);
        Pile pile = pileAt(100, a, b);
        pileAt(110, c);
        doubleClick(a, InputEvent.CTRL_DOWN_MASK);
        // Ctrl on a card in a pile raises the whole pile, so b, the card above a, now lies in
        // front of c in the next pile.
        assertTrue(panel.getComponentZOrder(b) < panel.getComponentZOrder(c));
        // Shift flips the pile as Pile.flip does: the order is reversed and every card is turned,
        // so a, once at the bottom, ends on top with both cards face up.
        doubleClick(a, InputEvent.SHIFT_DOWN_MASK);
        pile.sync();
        assertTrue(a.isFacedUp() && b.isFacedUp());
        assertSame(a, pile.top());
        // A plain double-click on b takes a, the top card, out of the pile and leaves one card.
        doubleClick(b, 0);
        assertEquals(1, pile.count());
        assertNull(a.getPile());
    }
}
