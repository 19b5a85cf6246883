/*
 * Builds real GameFrame windows, so it needs a display. It checks the title, the panel size, the
 * icon, the speed menu, the exit item and asynchronous moves. Menu clicks go through
 * SwingUtilities.invokeAndWait, so they run on the event thread and finish before the asserts.
 * tearDown disposes the frame each test stores in the field and returns Check to checking mode
 * with logging off.
 */
package jp.ac.garvero.math.graphics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Dimension;
import java.lang.reflect.InvocationTargetException;
import java.security.Permission;

import javax.swing.JMenu;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Test;

/** The window, its speed menu, 終了 and setAsync (job 1); needs a display. */
@SuppressWarnings("removal")
public class GameFrameWindowTest {

    GameFrame frame;

    @After
    public void tearDown() {
        frame.dispose();
        Check.setChecking(true, false);
    }

    @Test
    public void theWindowHasItsPanelIconAndSpeedMenu() throws Exception {
        // Checking is off so that the frame builds its menu bar, which checkingModeBuildsNoMenu
        // shows is absent in checking mode.
        Check.setChecking(false, false);
        frame = new GameFrame("test");
        final GamePanel panel = frame.getGamePanel();
        assertEquals("test", frame.getTitle());
        assertEquals(new Dimension(800, 600), panel.getSize());
        assertNotNull(frame.getIconImage());
        final JMenu menu = frame.getJMenuBar().getMenu(0);
        assertEquals("コントロール", menu.getText());
        assertEquals(15, frame.getSpeed());
        String[] names = { "低速", "標準", "高速", "超高速" };
        int[] speeds = { 5, 15, 45, 0 };
        // Clicking from the last item to the first makes each click change the speed: 15 to 0,
        // then 45, 15 and 5. Starting with item 1 would leave the default of 15 unchanged.
        for (int i = 3; i >= 0; i--) {
            final int item = i;
            SwingUtilities.invokeAndWait(() -> menu.getItem(item).doClick());
            assertEquals(names[i], menu.getItem(i).getText());
            assertEquals(speeds[i], panel.getSpeed());
        }

        assertEquals("終了", menu.getItem(5).getText());
        // This manager allows every permission but throws on checkExit, so the exit call becomes
        // an exception carrying the status instead of stopping the JVM.
        System.setSecurityManager(new SecurityManager() {
            public void checkPermission(Permission perm) {
            }

            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            SwingUtilities.invokeAndWait(() -> menu.getItem(5).doClick());
            fail("終了 did not end the program");
        } catch (InvocationTargetException e) {
            assertEquals("exit 0", e.getCause().getMessage());
        } finally {
            // Cleared in finally, so the manager does not outlive this test even when an assert
            // fails.
            System.setSecurityManager(null);
        }
    }

    @Test
    public void asyncCallsReturnAtOnce() {
        Check.setChecking(false, false);
        frame = new GameFrame("async");
        Card c = new Card(1);
        frame.add(c);
        assertSame(frame.getGamePanel(), c.getParent());
        // frame.add without a position puts the card on the frame's panel at the centred x of 360.
        assertEquals(360, c.getX());
        frame.setAsync(true);
        c.moveTo(0, 0);
        // With async on, the non-zero speed keeps the move running after moveTo returns, and sync
        // then waits until it ends.
        assertTrue("the move is still running", c.getX() > 0);
        c.sync();
        assertEquals(0, c.getX());
        frame.remove(c);
        assertNull(c.getParent());
    }

    @Test
    public void checkingModeBuildsNoMenu() {
        Check.setChecking(true, false);
        frame = new GameFrame("checked");
        assertNull(frame.getJMenuBar());
    }
}
