package jp.ac.garvero.math.cards;

import javax.swing.JPanel;

import org.junit.After;
import org.junit.Before;

/** A GamePanel inside a parent container, with Audit checking at speed 0, as the tests' stage. */
abstract class PanelFixture {

	GamePanel panel;

	@Before
	public void setUpPanel() {
		Audit.enable();
		Audit.setSpeed(0);
		panel = new GamePanel();
		new JPanel().add(panel); // GamePanel.remove works only once the panel has a parent
	}

	@After
	public void restoreChecking() {
		Audit.enable();
		Audit.setSpeed(0);
	}
}
