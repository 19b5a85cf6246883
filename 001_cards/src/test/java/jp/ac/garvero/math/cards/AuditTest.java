/*
 * Tests Audit, which writes each card, pile and panel operation as a line of text. Each test
 * starts with checking on, speed 0, counters reset and the log going to an in-memory stream.
 * tearDown stops logging, sets the log size back to 1000, detaches the stream and turns checking
 * on again, so no test leaves its settings behind for the next.
 */
package jp.ac.garvero.math.cards;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import javax.swing.JPanel;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Audit's checking mode, log, ids and panel access (job 16). */
public class AuditTest {

	ByteArrayOutputStream out = new ByteArrayOutputStream();

	@Before
	public void setUp() {
		Audit.enable();
		Audit.setSpeed(0);
		// reset runs in setUp so ids in every test start again from #1, which the expected strings
		// rely on.
		Audit.reset();
		Audit.setLogStream(new PrintStream(out, true));
	}

	@After
	public void tearDown() {
		Audit.stopLog();
		Audit.setLogSize(1000);
		Audit.setLogStream(null);
		Audit.enable();
	}

	GamePanel newPanel() {
		GamePanel panel = new GamePanel();
		new JPanel().add(panel);
		return panel;
	}

	@Test
	public void theLogRecordsEachOperation() {
		Audit.startLog();
		GamePanel panel = newPanel();
		Pile pile = new Pile();
		panel.add(pile, 100, 50);
		Card c = new Card(0), d = new Card(1);
		pile.add(c);
		pile.add(d);
		c.faceUp();
		pile.shuffle();
		Card top = pile.pick();
		top.moveTo(10, 20);
		pile.top().release();
		// The shuffle may leave either card on top, so the PICK and REMOVE lines are built from
		// whichever card was picked; the card left behind is the one released through
		// pile.top().release().
		String[] expected = {
			"NEW GamePanel #1", "NEW Pile #1 0", "ADD GamePanel #1 100 50 Pile #1 0",
			"NEW Card #1 SPADES ACE", "NEW Card #2 SPADES DEUCE",
			"ADD Pile #1 1 Card #1 SPADES ACE", "ADD GamePanel #1 100 50 Card #1 SPADES ACE",
			"ADD Pile #1 2 Card #2 SPADES DEUCE", "ADD GamePanel #1 100 50 Card #2 SPADES DEUCE",
			"FACE UP Card #1 SPADES ACE", "SHUFFLE Pile #1 2",
			"PICK Pile #1 1 " + top, "MOVETO " + top + " 10 20",
			"REMOVE Pile #1 0 " + (top == c ? d : c) };
		// \R splits on any line break, so the check does not depend on the platform's line
		// separator.
		assertArrayEquals(expected, out.toString().split("\\R"));
	}

	@Test
	public void aFullLogSaysSoAndDropsTheRest() {
		Audit.startLog();
		Audit.setLogSize(2);
		Audit.log("one");
		Audit.log("two");
		// With the size set to 2, the third entry is replaced by a single LOG FULL line; the
		// fourth comes after stopLog and must not appear at all.
		Audit.log("three");
		Audit.stopLog();
		Audit.log("four");
		assertEquals("one\ntwo\nLOG FULL\n", out.toString().replace("\r", ""));
	}

	@Test
	public void idsCountPerClassAndPanelsCanBeDumped() {
		newPanel();
		GamePanel panel = newPanel();
		assertEquals("GamePanel #2", panel.toString());
		assertSame(panel, Audit.getPanel());
		assertEquals("Deck #1 52", new Deck().toString());
		Card c = new Card(5);
		// The card is #53, not #1, because new Deck() made cards #1 to #52 just before, and ids
		// count per class across the test.
		assertEquals("Card #53 SPADES SIX", c.toString());
		assertEquals("Pile #1 0", new Pile().toString());
		panel.add(c, 30, 40);
		panel.add(new javax.swing.JLabel("not an elem"));
		// Only Elem components come back, so the JLabel added to the panel is left out.
		assertArrayEquals(new Elem[] { c }, Audit.getElems());
		Audit.dumpPanel(); // written even though logging is off
		assertEquals("DUMP 30 40 " + c, out.toString().trim());
		Audit.reset();
		assertEquals("Card #1 SPADES SIX", new Card(5).toString());
		assertEquals(null, Audit.getPanel());
	}

	@Test(timeout = 5000)
	public void checkingModeSetsTheSpeedAndSkipsPauses() {
		// disable and enable return the previous mode: true because setUp turned checking on, then
		// false because it was just turned off.
		assertTrue(Audit.disable());
		assertFalse(Audit.enable());
		Audit.setSpeed(77);
		Card c = new Card(1);
		c.setSpeed(500);
		assertEquals(77, c.getSpeed());
		// This would take a minute if it really slept; the 5 second timeout shows that checking
		// mode skips the pause.
		GamePanel.pause(60000);
	}

	@Test
	public void reportsGoToTheReportStream() {
		ByteArrayOutputStream report = new ByteArrayOutputStream();
		Audit.setReportStream(new PrintStream(report, true));
		Audit.report("score 3");
		Audit.setReportStream(null);
		assertEquals("score 3", report.toString().trim());
	}
}
