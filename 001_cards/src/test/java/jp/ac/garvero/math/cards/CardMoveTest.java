/*
 * Tests how a single card turns, moves and is picked, on the PanelFixture panel with checking on
 * and speed 0. The Async calls queue work that sync waits for, so their results are asserted after
 * a sync. getElemX is checked straight after moveTo, while the Swing position from shiftTo is
 * checked only after panel.sync.
 */
package jp.ac.garvero.math.cards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

/** Turning, moving and picking cards (jobs 6, 7 and 9). */
public class CardMoveTest extends PanelFixture {

	@Test
	public void turningSetsTheSideAndTheView() {
		Card c = new Card(3);
		panel.add(c);
		assertTrue(c.isFacedDown());
		c.faceUp();
		assertTrue(c.isFacedUp());
		c.flip();
		assertTrue(c.isFacedDown());
		c.flipAsync();
		c.faceDownAsync();
		c.faceUpAsync();
		// sync waits for the three queued turns: down to up, up to down, down to up, so the card
		// ends face up.
		c.sync();
		assertTrue(c.isFacedUp());
		assertTrue(c.isShowingFace());
		c.faceDown();
		assertTrue(c.isShowingBack());
	}

	@Test
	public void aTurningCardShrinksAboutItsMiddle() {
		final List<Rectangle> seen = Collections.synchronizedList(new ArrayList<Rectangle>());
		// The subclass records every bounds change so the test can see each animation frame.
		Card c = new Card(3) {
			@SuppressWarnings("deprecation")
			@Override
			public void reshape(int x, int y, int w, int h) {
				seen.add(new Rectangle(x, y, w, h));
				super.reshape(x, y, w, h);
			}
		};
		panel.add(c, 100, 100);
		Audit.setSpeed(4000); // 80x120: steps at 0, 60, 120 and 180 degrees
		c.flip();
		panel.sync();
		// A height of 60 out of 120 is the 60 degree frame; every frame keeps its vertical centre
		// at 100 + 120 / 2 = 160.
		assertTrue(seen.contains(new Rectangle(100, 130, 80, 60)));
		for (Rectangle r : seen)
			assertEquals(160, r.y + r.height / 2);
	}

	@Test
	public void movingToAPointMovesModelAndView() {
		Card c = new Card(3);
		panel.add(c, 10, 20);
		c.moveTo(200, 100);
		assertEquals(200, c.getElemX());
		c.shiftTo(250, 150);
		panel.sync();
		assertEquals(250, c.getX());
		assertEquals(150, c.getY());
	}

	@Test
	public void movingToAPileLeavesTheOldPile() {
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
		// The target pile shifts each card 20 pixels sideways, so the second card in it sits at
		// 400 + 20 = 420.
		assertEquals(420, a.getElemX());
		b.addTo(from);
		// addTo on the second pile takes b out of the first, so from is empty again.
		b.addTo(to);
		assertEquals(3, to.count());
		assertEquals(0, from.count());
		b.release();
		assertNull(b.getPile());
		assertEquals(2, to.count());
		// remove takes the card off the panel as well as out of its pile, while release above only
		// left the pile.
		a.remove();
		panel.sync();
		assertNull(a.getParent());
		assertNull(a.getPile());
		assertEquals(1, to.count());
	}

	@Test
	public void pickingTakesTheTopCard() {
		Pile pile = new Pile();
		panel.add(pile, 100, 100);
		Card a = new Card(1), b = new Card(2), c = new Card(3);
		pile.add(new Card[] { a, b, c });
		assertSame(c, pile.pick());
		assertNull(c.getPile());
		assertSame(b, pile.pickUp());
		assertSame(a, pile.pickUpAsync());
		// On an empty pile all three pick forms return null instead of throwing.
		assertNull(pile.pick());
		assertNull(pile.pickUp());
		assertNull(pile.pickUpAsync());
		assertEquals(0, pile.count());
	}
}
