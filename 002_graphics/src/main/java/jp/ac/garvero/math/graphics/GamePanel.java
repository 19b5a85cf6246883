/*
 * Serves as the board on which Elem instances and plain Swing components are placed at absolute
 * positions. Elems are children of the panel itself, inserted at z-order 0 so the newest is on
 * top, while other components go onto basePane, a transparent child that stays behind all Elems.
 * add and remove run on the Swing event thread via invokeSwing and hold the tree lock, which paint
 * also holds, so the child list does not change during painting. Each Elem reads the speed and
 * async fields when it moves or decides whether to wait.
 */
package jp.ac.garvero.math.graphics;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.HashMap;

import javax.imageio.ImageIO;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class GamePanel
  extends JPanel
{

  /**
   * Pixels per animation tick for Elems whose own speed is unset.
   */
  public static final int DEFAULT_SPEED = 15;

  public static final Color DEAFULT_BACKGROUND = new Color(0, 100, 0);

  /**
   * Added first and given no layout manager; every Elem added later goes in front of it.
   */
  protected final JPanel basePane = new JPanel();

  /**
   * When true, Elems never block their callers in execute or checkSync.
   */
  protected boolean isAsync = false;

  protected int speed = DEFAULT_SPEED;

  protected final Object zOrderLock = new Object();

  /**
   * Maximum delay in milliseconds passed to the repaint calls here and in Elem.
   */
  static int repaintRate = 10;

  private int objectId;

  public GamePanel(int width, int height) {

    setLayout(null);
    setPreferredSize(new Dimension(width, height));
    // setSize is called as well, so setPosition(Container) can centre Elems before the panel is
    // laid out.
    setSize(width, height);

    basePane.setPreferredSize(new Dimension(width, height));
    basePane.setBounds(0, 0, width, height);
    basePane.setOpaque(false);
    basePane.setLayout(null);
    super.add(basePane);

    objectId = Check.getObjectId(this);
    Check.addObject(this);
    Check.log("NEW " + this);
  }

  public GamePanel() {
    this(800, 600);
  }

  public Container getBasePane() {
    return basePane;
  }

  /**
   * Runs job on the event thread and waits for it to finish; exceptions from the job and
   * interrupts are dropped.
   */
  public static void invokeSwing(Runnable job) {
    if (Check.checking || EventQueue.isDispatchThread()) {
      job.run();
    }
    else {
      try {
        SwingUtilities.invokeAndWait(job);
      }
      catch (Exception e) {
      }
    }
  }

  private static Color[] colors = {
      Color.BLACK, Color.BLUE, Color.GREEN, Color.CYAN,
      Color.RED, Color.MAGENTA, Color.YELLOW, Color.WHITE
  };

  /**
   * Results are cached by name, but a failed load stores null, so that file is retried on every
   * later call.
   */
  public static BufferedImage loadImage(String fileName) {

    BufferedImage img = imageCache.get(fileName);
    if (img != null) {
      return img;
    }

    // Under Check.checking no file is read; instead an 80x120 image is drawn with 60 coloured
    // cells taken from the base-8 digits of the image's hash code, re-seeded every 11 cells.
    if (Check.checking) {
      img = new BufferedImage(80, 120, BufferedImage.TYPE_INT_ARGB);
      Graphics g = img.getGraphics();
      g.setColor(Color.WHITE);
      g.fillRoundRect(0, 0, 80, 120, 6, 6);
      g.setColor(Color.BLACK);
      g.fillRoundRect(4, 4, 72, 112, 6, 6);
      int count = 0;
      int col = 0;
      for (int y = 10; y < 110; y += 10) {
        for (int x = 10; x < 70; x += 10) {
          if (count++ == 0) {
            col = img.hashCode() & 0x7fffffff;
          }
          g.setColor(colors[col % 8]);
          g.fillRect(x, y, 10, 10);
          col /= 8;
          if (count == 11) {
            count = 0;
          }
        }
      }
    }
    else {
      try {
        img = ImageIO.read(GamePanel.class.getResource(fileName));
      }
      catch (IOException | IllegalArgumentException e) {
        // A file missing from the classpath gives a null URL, which ImageIO.read refuses.
      }
    }

    imageCache.put(fileName, img);
    return img;
  }

  /**
   * Shared by all panels and keyed by resource path.
   */
  private static HashMap<String, BufferedImage> imageCache =
      new HashMap<String, BufferedImage>();

  public String toString() {
    return "GamePanel #" + objectId;
  }


  /**
   * Returning false tells Swing that children may overlap, so Elems drawn over one another repaint
   * correctly.
   */
  public boolean isOptimizedDrawingEnabled() {
    return false;
  }

  /**
   * Keeps basePane covering the whole panel.
   */
  public void setBounds(int x, int y, int width, int height) {
    super.setBounds(x, y, width, height);
    basePane.setBounds(0, 0, width, height);
  }

  /**
   * Index 0 is the front in AWT z-order.
   */
  static int getTopElemOrder(Container parent) {
    return 0;
  }

  /**
   * Elems sit in front of basePane, so its index is one past the last Elem: with [e1, e2,
   * basePane], lower puts an Elem at index 1.
   */
  static int getBottomElemOrder(Container parent) {
    int order = 0;
    if (parent instanceof GamePanel) {
      order = parent.getComponentZOrder(((GamePanel) parent).basePane);
    }
    else {
      order = parent.getComponentCount();
    }
    return (order >= 0) ? order : 0;
  }

  static void lower(Container parent, Elem elem) {
    if (parent != null) {
      synchronized(parent.getTreeLock()) {
        parent.setComponentZOrder(elem, getBottomElemOrder(parent) - 1);
      }
    }
  }

  static void raise(Container parent, Elem elem) {
    if (parent != null) {
      synchronized(parent.getTreeLock()) {
        parent.setComponentZOrder(elem, getTopElemOrder(parent));
      }
    }
  }

  /**
   * Holding the tree lock keeps add, remove and z-order changes from running in the middle of a
   * paint.
   */
  public void paint(Graphics g) {
    synchronized(getTreeLock()) {
      super.paint(g);
    }
  }

  protected void paintComponent(Graphics g) {
    g.setColor(DEAFULT_BACKGROUND);
    g.fillRect(0, 0, getWidth(), getHeight());
  }

  public int getSpeed() {
    return speed;
  }

  public void setSpeed(int speed) {
    this.speed = speed;
  }

  public boolean getAsync() {
    return isAsync;
  }

  public void setAsync(boolean async) {
    isAsync = async;
  }

  /**
   * An Elem with no position yet is centred before it is inserted.
   */
  public Component add(final Component c) {
    invokeSwing(new Runnable() {
      public void run() {
        synchronized(getTreeLock()) {
          if (c instanceof Elem) {
            Elem e = (Elem) c;
            e.setPosition(GamePanel.this);
            GamePanel.super.add(c, getTopElemOrder(GamePanel.this));
            Check.log("ADD " + GamePanel.this + " " + e.x + " " + e.y + " " + e);
          }
          else {
            // basePane has no layout manager, so the component is sized here from its preferred
            // size.
            Dimension size = c.getPreferredSize();
            if (size != null) {
              c.setSize(size.width, size.height);
            }
            c.validate();
            basePane.add(c);
          }
        }
        repaint(repaintRate);
      }
    });
    return c;
  }

  public Component add(final Component c, final int x, final int y) {
    invokeSwing(new Runnable() {
      public void run() {
        synchronized(getTreeLock()) {
          if (c instanceof Elem) {
            Elem e = (Elem) c;
            e.setPosition(x, y);
            GamePanel.super.add(c, getTopElemOrder(GamePanel.this));
            Check.log("ADD " + GamePanel.this + " " + e.x + " " + e.y + " " + e);
          }
          else {
            Dimension size = c.getPreferredSize();
            if (size == null) {
              c.setLocation(x, y);
            }
            else {
              c.setBounds(x, y, size.width, size.height);
            }
            c.validate();
            basePane.add(c);
          }
        }
        repaint(repaintRate);
      }
    });
    return c;
  }

  public void remove(final Component c) {
    invokeSwing(new Runnable() {
      public void run() {
        synchronized(getTreeLock()) {
          // add puts a component that is not an Elem on basePane.
          if (c instanceof Elem) {
            GamePanel.super.remove(c);
          }
          else {
            basePane.remove(c);
          }
        }
        repaint(repaintRate);
      }
    });
  }

  /**
   * Waits on each Elem's queue in turn, returning once each has run all the jobs it had queued at
   * that point.
   */
  public void sync() {
    synchronized(getTreeLock()) {
      getComponents();
    }
    for (Component c : getComponents()) {
      if (c instanceof Elem) {
        ((Elem) c).sync();
      }
    }
  }

  /**
   * Skipped under Check.checking; an interrupt ends the sleep early.
   */
  public static void pause(int msec) {
    if (!Check.checking) {
      try {
        Thread.sleep(msec);
      }
      catch (InterruptedException e) {
      }
    }
  }
}
