package jp.ac.garvero.math.graphics;

import org.junit.After;
import org.junit.Before;

/** A GamePanel with Check checking at speed 0 and logging off, as the tests' stage. */
abstract class PanelFixture {

    GamePanel panel;

    @Before
    public void setUpPanel() {
        restoreChecking();
        panel = new GamePanel();
    }

    @After
    public void restoreChecking() {
        Check.setChecking(true, false);
        Check.setSpeed(0);
    }
}
