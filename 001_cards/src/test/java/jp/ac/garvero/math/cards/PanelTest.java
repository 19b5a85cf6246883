/*
 * Tests how a GamePanel places elements, where other Swing components go, how sync waits for
 * queued animation, and where an element's speed comes from.
 */
package jp.ac.garvero.math.cards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import javax.swing.JLabel;

import org.junit.Test;

/** Placing elements on a panel and waiting for them (jobs 5 and 15). */
public class PanelTest extends PanelFixture {

	@Test
	public void addCentresOrPlacesElements() {
		Card centred = new Card(1), placed = new Card(2), async = new Card(3);
		panel.add(centred);
		panel.add(placed, 10, 20);
		panel.addAsync(async, 30, 40);
		async.sync(); // the panel's sync waits only for elements already on it
		panel.sync();
		// A card added without coordinates is centred on the 800x600 panel: (800 - 80) / 2 = 360
		// and (600 - 120) / 2 = 240.
		assertEquals(360, centred.getX());
		assertEquals(240, centred.getY());
		assertEquals(10, placed.getX());
		assertSame(panel, async.getParent());
		assertEquals(40, async.getY());
		centred.moveTo(5, 5);
		panel.remove(centred);
		panel.add(centred);
		panel.sync();
		assertEquals(5, centred.getX()); // a placed element keeps its place
	}

	@Test
	public void otherComponentsGoOnTheBasePane() {
		JLabel label = new JLabel("score");
		panel.add(label, 10, 10);
		assertSame(panel.getBasePane(), label.getParent());
		panel.remove(label);
		assertNull(label.getParent());
		Card c = new Card(1);
		panel.add(c);
		panel.remove(c);
		assertNull(c.getParent());
	}

	@Test
	public void syncWaitsForQueuedMoves() {
		// A nonzero speed makes the moves animate, so sync has real queued work to wait for.
		Audit.setSpeed(4000);
		Card a = new Card(1), b = new Card(2);
		panel.add(a, 0, 0);
		panel.add(b, 0, 0);
		a.moveAsyncTo(400, 300);
		b.shiftAsyncTo(300, 200);
		b.pauseAsync(10);
		panel.sync();
		assertEquals(400, a.getX());
		assertEquals(200, b.getY());
		GamePanel.pause(1);
		a.pause(1);
	}

	@Test
	public void speedsComeFromTheElementOrItsPanel() {
		Card c = new Card(1);
		// Checking is off here so that the element's own speed and its panel's speed can be seen.
		Audit.disable();
		assertEquals(0, c.getSpeed()); // no panel yet
		panel.add(c);
		assertEquals(GamePanel.DEFAULT_SPEED, c.getSpeed());
		panel.setSpeed(2000);
		assertEquals(2000, c.getSpeed());
		c.setSpeed(125);
		assertEquals(125, c.getSpeed());
		// useDefaultSpeed drops the card's own 125 and follows the panel's 2000 again.
		c.useDefaultSpeed();
		assertEquals(2000, c.getSpeed());
		Audit.enable();
		// With checking back on, the card reports Audit's speed, which the fixture set to 0,
		// instead of its panel's.
		assertEquals(0, c.getSpeed());
	}
}
