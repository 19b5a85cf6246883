/*
 * Wraps a GamePanel in a window with a control menu: its radio items set the panel's speed and its
 * quit item exits. Construction runs on the Swing event thread through GamePanel.invokeSwing, and
 * most public methods forward to the panel.
 */
package jp.ac.garvero.math.graphics;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.HashMap;
import java.util.LinkedHashMap;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JSeparator;

public class GameFrame
  extends JFrame
  implements ActionListener, ItemListener
{

  private JMenuBar menuBar;
  private GamePanel panel;
  private int objectId;

  /**
   * Blocks until init has run, so the panel exists when the constructor returns.
   */
  public GameFrame(String title, final int width, final int height) {
    super(title);
    GamePanel.invokeSwing(new Runnable() {
      public void run() {
        init(width, height);
      }
    });
  }

  public GameFrame(String title) {
    this(title, 0, 0);
  }

  public GameFrame(int width, int height) {
    this("Card Game", width, height);
  }

  public GameFrame() {
    this(0, 0);
  }

  private void init(final int width, final int height) {

    panel = new GamePanel();
    this.getContentPane().add(panel);
    // A zero or negative size keeps the panel's own 800x600.
    if (width > 0 && height > 0) {
      panel.setPreferredSize(new Dimension(width, height));
    }

    setIconImage(GamePanel.loadImage("images/logoicon.png"));
    setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

    // The panel must exist before the menu is built, because selecting the standard item fires
    // itemStateChanged at once, which sets the panel speed.
    addMenuBar();

    pack();
    setVisible(true);

    objectId = Check.getObjectId(this);
    Check.log("NEW " + this);
  }

  public String toString() {
    return "GameFrame #" + objectId;
  }

  public GamePanel getGamePanel() {
    return panel;
  }

  /**
   * Replaces the whole content pane, so the panel that init added there is no longer shown.
   */
  public void setGamePanel(GamePanel gamePanel) {
    panel = gamePanel;
    super.setContentPane(gamePanel);
  }

  public int getSpeed() {
    return panel.speed;
  }

  public void setSpeed(int speed) {
    panel.setSpeed(speed);
  }

  public boolean getAsync() {
    return panel.getAsync();
  }

  public void setAsync(boolean async) {
    panel.setAsync(async);
  }

  public Component add(Component c) {
    return panel.add(c);
  }

  public Component add(Component c, int x, int y) {
    return panel.add(c, x, y);
  }

  public void remove(Component c) {
    panel.remove(c);
  }

  public static void pause(int msec) {
    GamePanel.pause(msec);
  }

  /**
   * LinkedHashMap keeps insertion order, so the menu items appear in the order they are put. The
   * values are element speeds, and 0 moves elements instantly.
   */
  private HashMap<String, Integer> speedMap = new LinkedHashMap<String, Integer>();

  private void addMenuBar() {

    // No menu bar is built while Check.checking is set.
    if (Check.checking) {
      return;
    }

    speedMap.put("低速", 5);
    speedMap.put("標準", GamePanel.DEFAULT_SPEED);
    speedMap.put("高速", 45);
    speedMap.put("超高速", 0);

    JMenu control = new JMenu("コントロール");
    ButtonGroup group = new ButtonGroup();
    for (String name : speedMap.keySet()) {
      JRadioButtonMenuItem item = new JRadioButtonMenuItem(name);
      control.add(item);
      group.add(item);
      item.addItemListener(this);
      if (name.equals("標準")) {
        item.setSelected(true);
      }
    }
    control.add(new JSeparator());

    JMenuItem quit = new JMenuItem("終了");
    control.add(quit);
    quit.addActionListener(this);

    menuBar = new JMenuBar();
    menuBar.add(control);
    this.setJMenuBar(menuBar);
  }

  /**
   * Choosing a radio item also fires a deselect event for the item it replaces; only the select
   * event acts, looking up the speed by the item's text.
   */
  public void itemStateChanged(ItemEvent e) {
    AbstractButton button = (AbstractButton) e.getItem();
    if (button.isSelected()) {
      Integer speed = speedMap.get(button.getText());
      if (speed != null) {
        panel.setSpeed(speed);
      }
    }
  }

  public void actionPerformed(ActionEvent e) {
    System.exit(0);
  }
}
