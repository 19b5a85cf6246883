/*
 * Uses the fixture's panel in checking mode to test how add places elements, how sync and pause
 * wait for queued moves, and where an element's speed comes from. An element added without a
 * position is centred. A JLabel, which is not an Elem, goes onto the base pane rather than the
 * panel itself.
 */
package jp.ac.garvero.math.graphics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.swing.JLabel;

import org.junit.Test;

/** Placing elements on a panel, waiting and speeds (jobs 4 and 13). */
public class PanelTest extends PanelFixture {

    @Test
    public void addCentresOrPlacesElements() {
        Card centred = new Card(1), placed = new Card(2);
        panel.add(centred);
        panel.add(placed, 10, 20);
        assertEquals(360, centred.getX());
        assertEquals(240, centred.getY());
        assertEquals(20, placed.getY());
        assertSame(panel, placed.getParent());
        panel.remove(placed);
        assertNull(placed.getParent());
        panel.add(placed);
        assertEquals(10, placed.getX()); // a placed element keeps its place
        JLabel label = new JLabel("score");
        panel.add(label, 5, 5);
        assertSame(panel.getBasePane(), label.getParent());
        panel.remove(label);
        assertNull(label.getParent());
    }

    @Test
    public void syncWaitsForQueuedMovesAndPauses() {
        // The fixture's speed of 0 is replaced by 40, so the queued moves below run at a non-zero
        // speed.
        Check.setSpeed(40);
        Card a = new Card(1), b = new Card(2);
        panel.add(a, 0, 0);
        panel.add(b, 0, 0);
        a.moveAsyncTo(400, 300);
        b.pauseAsync(10);
        // b's move is queued behind its pause, and panel.sync waits for the queues of both cards.
        b.moveAsyncTo(300, 200);
        panel.sync();
        assertEquals(400, a.getX());
        assertEquals(200, b.getY());
        a.moveAsyncTo(0, 0);
        // A blocking pause on a first waits for a's earlier queued move, so a is already at 0
        // afterwards.
        a.pause(1);
        assertEquals(0, a.getX());
        b.moveAsyncTo(0, 0);
        b.sync();
        assertEquals(0, b.getX());
        long start = System.currentTimeMillis();
        GamePanel.pause(60000); // no sleep in checking mode
        assertTrue(System.currentTimeMillis() - start < 10000);
    }

    @Test
    public void speedsComeFromTheElementOrItsPanel() {
        Card c = new Card(1);
        Check.setChecking(false, false);
        // Checking is off here because in checking mode Check's speed overrides the card's own, as
        // the final 3 shows.
        assertEquals(0, c.getSpeed()); // no panel yet
        panel.add(c);
        assertEquals(GamePanel.DEFAULT_SPEED, c.getSpeed());
        panel.setSpeed(45);
        assertEquals(45, c.getSpeed());
        c.setSpeed(5);
        assertEquals(5, c.getSpeed());
        // useDefaultSpeed drops the card's own speed of 5, so the card follows the panel's 45
        // again.
        c.useDefaultSpeed();
        assertEquals(45, c.getSpeed());
        Check.setChecking(true, false);
        Check.setSpeed(3);
        assertEquals(3, c.getSpeed());
    }
}
