/*
 * Tests mouse play by calling the card and pile mouse methods directly with built MouseEvents, so
 * no real mouse is needed. drag sends a press, two drag steps and a release; doubleClick sends a
 * single click event with a count of 2. The cases cover free cards dropped onto piles, pile cards
 * going back home, what CardListener and PileListener receive, and double-click actions chosen by
 * modifier keys.
 */
package jp.ac.garvero.math.cards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Point;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** Dragging and clicking cards and piles, and their listeners (job 14). */
public class MouseTest extends PanelFixture {

	/**
	 * Screen coordinates equal component coordinates, the time is fixed at 0 and the button is
	 * always BUTTON1.
	 */
	static MouseEvent event(Component source, int id, int x, int y, int clicks, int modifiers) {
		return new MouseEvent(source, id, 0L, modifiers, x, y, x, y, clicks, false, MouseEvent.BUTTON1);
	}

	static void drag(Card c, int dx, int dy) {
		c.mousePressed(event(c, MouseEvent.MOUSE_PRESSED, 0, 0, 1, 0));
		// Coordinates are offsets from the press at 0,0: half the distance first, then all of it.
		c.mouseDragged(event(c, MouseEvent.MOUSE_DRAGGED, dx / 2, dy / 2, 0, 0));
		c.mouseDragged(event(c, MouseEvent.MOUSE_DRAGGED, dx, dy, 0, 0));
		c.mouseReleased(event(c, MouseEvent.MOUSE_RELEASED, dx, dy, 1, 0));
	}

	static void doubleClick(Elem c, int modifiers) {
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
	public void aFreeCardJoinsThePileItIsDroppedOn() {
		Pile pile = pileAt(300);
		Card c = new Card(1);
		panel.add(c, 100, 100);
		drag(c, 0, 200);
		panel.sync();
		// Dropped on empty space, a free card stays where it was released: (100 + 0, 100 + 200).
		assertEquals(new Point(100, 300), c.getPosition());
		drag(c, 200, -200);
		panel.sync();
		// Dropped over the pile at 300,100, the card joins that pile and takes the pile's place.
		assertSame(pile, c.getPile());
		assertEquals(new Point(300, 100), c.getLocation());
	}

	@Test
	public void aPileCardWithoutListenersReturns() {
		Card c = new Card(1);
		Pile home = pileAt(100, c);
		pileAt(300);
		drag(c, 200, 0);
		panel.sync();
		// A pile card with no listener goes back to its own pile even when it is dropped on
		// another one.
		assertSame(home, c.getPile());
		assertEquals(new Point(100, 100), c.getLocation());
	}

	@Test
	public void listenersDecideAndGetTheCardPileDestAndOrigin() {
		Card c = new Card(1);
		final Pile home = pileAt(100, c), dest = pileAt(300);
		final List<CardEvent> events = new ArrayList<CardEvent>();
		final boolean[] answer = { false };
		c.addCardListener(new CardListener() {
			public boolean cardSelected(CardEvent e) { events.add(e); return true; }
			public boolean cardMoved(CardEvent e) { events.add(e); return answer[0]; }
			public void cardPicked(CardEvent e) { events.add(e); }
		});
		drag(c, 200, 0);
		panel.sync();
		assertEquals(100, c.getX()); // refused: back home
		answer[0] = true;
		drag(c, 200, 0);
		doubleClick(c, 0);
		panel.sync();
		assertEquals(300, c.getX()); // accepted: it stays where it was dropped
		// Five events: selected and moved for each of the two drags, then picked for the
		// double-click, so index 3 is the accepted move.
		assertEquals(5, events.size());
		CardEvent moved = events.get(3);
		assertSame(c, moved.getCard());
		assertSame(home, moved.getPile());
		assertSame(dest, moved.getDest());
		assertEquals(new Point(100, 100), moved.getOriginalPos());
		assertEquals(MouseEvent.MOUSE_CLICKED, events.get(4).getID());
		assertNull(events.get(4).getDest());
		assertTrue(c.isFacedDown()); // a listener replaces the default double-click
	}

	@Test
	public void aRefusedSelectionStartsNoDrag() {
		Card c = new Card(1);
		panel.add(c, 100, 100);
		c.addCardListener(new CardListener() {
			// Returning false from cardSelected stops the drag before any move, so cardMoved must
			// never run.
			public boolean cardSelected(CardEvent e) { return false; }
			public boolean cardMoved(CardEvent e) { throw new AssertionError(); }
			public void cardPicked(CardEvent e) { }
		});
		drag(c, 200, 0);
		panel.sync();
		assertEquals(100, c.getX());
	}

	@Test
	public void doubleClicksFlipRaiseOrPickUp() {
		Card free = new Card(1), other = new Card(2);
		panel.add(free, 100, 300);
		panel.add(other, 110, 300);
		doubleClick(free, 0);
		panel.sync();
		assertTrue(free.isFacedUp());
		// With Ctrl held, a double-click raises the card to z-order 0, the front.
		doubleClick(free, InputEvent.CTRL_DOWN_MASK);
		panel.sync();
		assertEquals(0, panel.getComponentZOrder(free));

		Card a = new Card(3), b = new Card(4), c = new Card(5);
		Pile pile = pileAt(100, a, b);
		pileAt(110, c);
		// Ctrl on a pile card raises the whole pile, so b, above a in its pile, comes in front of
		// c on the other pile.
		doubleClick(a, InputEvent.CTRL_DOWN_MASK);
		panel.sync();
		assertTrue(panel.getComponentZOrder(b) < panel.getComponentZOrder(c));
		// Shift turns the pile over: its order is reversed and the cards face up, so a becomes the
		// top.
		doubleClick(a, InputEvent.SHIFT_DOWN_MASK);
		panel.sync();
		assertTrue(a.isFacedUp() && b.isFacedUp());
		assertSame(a, pile.top());
		// A plain double-click on any card of a pile picks up the pile's top card, here a, not the
		// clicked b.
		doubleClick(b, 0);
		panel.sync();
		assertEquals(1, pile.count());
		assertNull(a.getPile());
	}

	@Test
	public void pileListenersHearSingleAndDoubleClicks() {
		final Pile pile = pileAt(100);
		final List<String> heard = new ArrayList<String>();
		pile.addPileListener(new PileListener() {
			public void pileSelected(PileEvent e) { assertSame(pile, e.getPile()); heard.add("selected " + e.getClickCount()); }
			public void pilePicked(PileEvent e) { assertSame(pile, e.getSource()); heard.add("picked " + e.getClickCount()); }
		});
		// A single click reaches pileSelected and a double-click reaches pilePicked, each with its
		// click count; the event's source is the pile.
		pile.mouseClicked(event(pile, MouseEvent.MOUSE_CLICKED, 5, 5, 1, 0));
		doubleClick(pile, 0);
		assertEquals("[selected 1, picked 2]", heard.toString());
	}
}
