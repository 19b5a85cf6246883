/*
 * Drives Check's checking mode and sends standard output into a byte buffer, so the log line each
 * operation writes can be compared word for word. setUp resets Check's id counters and panel,
 * turns checking and logging on at speed 0, and redirects System.out. tearDown puts the real
 * stream back and leaves checking on with logging off. Ids in the log and in toString count up
 * from 1 for each class.
 */
package jp.ac.garvero.math.graphics;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Check's checking mode, log on standard output, ids and panel access (job 14). */
public class CheckTest {

    ByteArrayOutputStream out = new ByteArrayOutputStream();
    PrintStream stdout = System.out;

    @Before
    public void setUp() {
        Check.reset();
        Check.setChecking(true, true);
        Check.setSpeed(0);
        // With autoflush on, each println reaches the buffer at once, so lines() sees all output
        // written so far.
        System.setOut(new PrintStream(out, true));
    }

    @After
    public void tearDown() {
        System.setOut(stdout);
        Check.setChecking(true, false);
    }

    String[] lines() {
        // \R matches any line break, including \r\n, and split drops trailing empty strings, so a
        // final newline adds no empty element.
        return out.toString().split("\\R");
    }

    @Test
    public void theLogRecordsEachOperation() {
        GamePanel panel = new GamePanel();
        Pile pile = new Pile();
        panel.add(pile, 100, 50);
        Card c = new Card(0), d = new Card(1);
        // As the expected lines show, each card is first put on the panel at the default centre
        // (360, 240) and then logged as added to the pile with the pile's new count.
        pile.add(c);
        pile.add(d);
        c.faceUp();
        pile.shuffle();
        // The card that pick returns depends on the shuffle, so the expected PICK, MOVETO and
        // PAUSE lines use top's own toString.
        Card top = pile.pick();
        top.moveTo(10, 20);
        top.pause(1);
        // Logging is turned off here, so the Pile created next writes no NEW line and the expected
        // list ends at PAUSE.
        Check.setChecking(true, false);
        new Pile();
        String[] expected = {
            "NEW GamePanel #1", "NEW Pile #1 0", "ADD GamePanel #1 100 50 Pile #1 0",
            "NEW Card #1 SPADES ACE", "NEW Card #2 SPADES DEUCE",
            "ADD GamePanel #1 360 240 Card #1 SPADES ACE", "ADD Pile #1 1 Card #1 SPADES ACE",
            "ADD GamePanel #1 360 240 Card #2 SPADES DEUCE", "ADD Pile #1 2 Card #2 SPADES DEUCE",
            "FACE UP Card #1 SPADES ACE", "SHUFFLE Pile #1 2", "PICK Pile #1 1 " + top,
            "MOVETO " + top + " 10 20", "PAUSE 1 " + top };
        assertArrayEquals(expected, lines());
    }

    @Test
    public void outsideCheckingAMissingImageGivesNull() {
        Check.setChecking(false, false);
        assertNull(GamePanel.loadImage("images/card99.png"));
    }

    @Test
    public void idsCountPerClassAndPanelsCanBeDumped() {
        new GamePanel();
        GamePanel panel = new GamePanel();
        assertEquals("GamePanel #2", panel.toString());
        // After two panels have been created, getPanel returns the later one.
        assertSame(panel, Check.getPanel());
        Check.setChecking(true, false);
        assertEquals("Deck #1 52", new Deck().toString());
        Card c = new Card(5);
        // The Deck above created 52 cards, so this card gets id 53; number 5 is SPADES SIX.
        assertEquals("Card #53 SPADES SIX", c.toString());
        assertEquals("Pile #1 0", new Pile().toString());
        panel.add(c, 30, 40);
        panel.add(new javax.swing.JLabel("not an elem"));
        // The JLabel is on the panel but is not an Elem, so getElems leaves it out.
        assertArrayEquals(new Elem[] { c }, Check.getElems());
        out.reset();
        Check.dumpPanel(); // written even though logging is off
        assertArrayEquals(new String[] { "DUMP 30 40 " + c }, lines());
        // After reset, the Card counter starts again at 1 and no panel is known.
        Check.reset();
        assertEquals("Card #1 SPADES SIX", new Card(5).toString());
        assertNull(Check.getPanel());
    }
}
