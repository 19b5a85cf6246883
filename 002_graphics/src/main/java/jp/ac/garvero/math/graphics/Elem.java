/*
 * Provides a movable Swing component whose moves and pauses run as jobs on its own single-thread
 * executor, so a caller can queue animations and either wait for them or carry on. moveTo stores
 * the target in shared fields that the mover animator reads, and animate steps mover every 15 ms
 * on the executor thread, calling setPosition at each step. The speed comes from the element
 * itself or, when it is DEFAULT_SPEED, from the GamePanel it sits on. To wait, the element queues
 * a job that releases a semaphore behind the real job, so the caller resumes once everything
 * queued earlier has run.
 */
package jp.ac.garvero.math.graphics;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.swing.JComponent;
import javax.swing.event.MouseInputListener;

/**
 * Acts as its own ThreadFactory so the executor's thread carries the element's name. The
 * MouseInputListener methods are empty hooks for subclasses, and only the sized constructor
 * registers them.
 */
public class Elem
  extends JComponent
  implements MouseInputListener, ThreadFactory
{

  /**
   * A negative speed means the element has no speed of its own, and getSpeed then asks the parent
   * panel.
   */
  public static final int DEFAULT_SPEED = -1;

  /**
   * Checked when a queued move starts: the move is skipped if owner is no longer the pile the move
   * was queued for.
   */
  protected Pile owner;

  protected int x, y;

  protected int width, height;

  protected int speed = DEFAULT_SPEED;

  protected boolean visible = true;

  /**
   * Set once a position is given; setPosition(Container) only centres elements that are still
   * unplaced.
   */
  protected boolean located = false;

  protected boolean inListener = false;

  /**
   * With a single thread, queued jobs run strictly in submission order. putSync and sync rely on
   * this ordering. The thread ends after 100 ms idle, so an idle or discarded element holds none.
   */
  protected final ExecutorService executor = 
    new ThreadPoolExecutor(0, 1, 100L, TimeUnit.MILLISECONDS,
      new LinkedBlockingQueue<Runnable>(), this);

  protected boolean sensitive = true;

  protected int savedX, savedY;

  protected int mouseX, mouseY;

  protected int objectId;

  /**
   * Leaves width and height at zero and registers no mouse listeners, unlike the sized
   * constructor.
   */
  protected Elem() {
    objectId = Check.getObjectId(this);
  }

  /**
   * Animation state written by the moveTo job and read by mover; both run on the executor thread.
   */
  private int time;

  private int raiseTime;

  private int totalTime;

  private double vx, vy;

  private int ox, oy;

  private int nx, ny;

  protected Elem(int width, int height) {
    this.width = width;
    this.height = height;
    setPreferredSize(new Dimension(width, height));
    addMouseListener(this);
    addMouseMotionListener(this);
    objectId = Check.getObjectId(this);
  }

  protected static int round(double d) {
    return (int) Math.round(d);
  }

  public String toString() {
    String s = this.getClass().getName();
    int pos = s.lastIndexOf('.');
    if (pos >= 0) {
      s = s.substring(pos + 1);
    }
    return s + " #" + this.objectId;
  }

  /**
   * Each thread gets the element's name, for example "Elem #5" for a plain Elem with object id 5.
   */
  public Thread newThread(Runnable r) {
    return new Thread(r, this.toString());
  }

  /**
   * Keeps the x, y, width and height fields in step with the Swing bounds and marks the element as
   * placed.
   */
  public void setBounds(int x, int y, int width, int height) {
    this.x = x;
    this.y = y;
    this.width = width;
    this.height = height;
    located = true;
    super.setBounds(x, y, width, height);
  }

  /**
   * Returns the first Pile among the parent's children whose rectangle holds the point, with the
   * right and bottom edges excluded. The tree lock keeps the child list stable during the scan.
   */
  public Pile findPile(int x, int y) {
    Container gamePanel = getParent();
    if (gamePanel == null) {
      return null;
    }
    synchronized(gamePanel.getTreeLock()) {
      Component[] comps = gamePanel.getComponents();
      for (Component comp: comps) {
        if (comp instanceof Pile) {
          Pile pile = (Pile) comp;
          if (pile.x <= x && x < pile.x + pile.width
              && pile.y <= y && y < pile.y + pile.height) {
            return pile;
          }
        }
      }
    }
    return null;
  }

  public void setSensitive(boolean sensitive) {
    this.sensitive = sensitive;
  }

  public boolean isSensitive() {
    return sensitive;
  }

  protected Pile getOwner() {
    return owner;
  }

  protected void setOwner(Pile newOwner) {
    owner = newOwner;
  }

  public boolean isDefaultSpeed() {
    return speed == DEFAULT_SPEED;
  }

  /**
   * Resolution order: while Check.checking is set, Check.checkSpeed wins. Otherwise a non-negative
   * own speed is used, then 0 with no parent, the panel's speed on a GamePanel, or
   * GamePanel.DEFAULT_SPEED on any other container.
   */
  public int getSpeed() {
    if (Check.checking) {
      return Check.checkSpeed;
    }

    int sp = speed;
    if (sp >= 0) {
      return sp;
    }
    Container parent = getParent();
    if (parent == null) {
      // Speed 0 makes moveTo jump straight to the target.
      return 0;
    }
    if (parent instanceof GamePanel) {
      return ((GamePanel) parent).getSpeed();
    }
    return GamePanel.DEFAULT_SPEED;
  }

  public void setSpeed(int sp) {
    speed = sp;
  }

  public void useDefaultSpeed() {
    speed = DEFAULT_SPEED;
  }

  /**
   * Moves the Swing component without touching the fields, which setPosition has already set.
   */
  protected void setComponentBounds(int x, int y, int width, int height) {
    super.setBounds(x, y, width, height);
  }

  public void setSize(int width, int height) {
    this.width = width;
    this.height = height;
    super.setSize(width, height);
  }

  private double distance(double x, double y) {
    x -= this.x;
    y -= this.y;
    return Math.sqrt(x * x + y * y);
  }

  public Point getPosition() {
    return new Point(x, y);
  }

  /**
   * Clearing the owner makes any move still queued for a pile skip itself.
   */
  public synchronized void remove() {
    Container parent = getParent();
    if (parent != null) {
      parent.remove(this);
    }
    setOwner(null);
  }

  public synchronized void setPosition(int x, int y) {
    this.x = x;
    this.y = y;
    located = true;
    setComponentBounds(x, y, width, height);
    repaint(GamePanel.repaintRate);
  }

  public void setPosition(Point p) {
    setPosition(p.x, p.y);
  }

  /**
   * Centres an unplaced element in parent: an 80x120 element in an 800x600 panel lands at (360,
   * 240).
   */
  protected synchronized void setPosition(Container parent) {
    if (!located && parent != null) {
      setPosition((parent.getWidth() - this.width) / 2,
          (parent.getHeight() - this.height) / 2);
    }
  }

  /**
   * Queues r. Unless async is true or the parent GamePanel is in async mode, it then blocks until
   * r and every job before it has run.
   */
  protected void execute(Runnable r, boolean async) {

    Semaphore done = null;
    Container parent = getParent();

    // The release marker is queued under the same lock as r, so no other caller's job can land
    // between them.
    synchronized(executor) {
      executor.execute(r);
      if (!async) {
        if (!(parent instanceof GamePanel)
            || !((GamePanel) parent).getAsync()) {
          done = putSync();
        }
      }
    }

    // Waiting happens outside the lock so other threads can still queue jobs meanwhile; an
    // interrupt ends the wait early.
    if (done != null) {
      try {
        done.acquire();
      }
      catch (InterruptedException e) {
      }
    }
  }

  protected void execute(Runnable r) {
    execute(r, false);
  }

  /**
   * AWT draws lower z-order indices on top, so giving this onTheTopOf's index puts it just above
   * that element.
   */
  protected void setLayer(Elem onTheTopOf) {

    Container parent = getParent();
    if (parent == null) {
      return;
    }

    synchronized(getTreeLock()) {
      int me = parent.getComponentZOrder(this);
      int you = parent.getComponentZOrder(onTheTopOf);
      // Removing this from its slot first shifts the other index down by one: me 1 and you 4 give
      // index 3, just in front of it.
      if (me < you) {
        --you;
      }
      parent.setComponentZOrder(this, you);
    }
  }

  protected void lower() {
    GamePanel.lower(getParent(), this);
  }

  protected void raise() {
    GamePanel.raise(getParent(), this);
  }

  /**
   * Each call advances one tick. Halfway through it raises the element when keepOnTop is set, and
   * on the last tick it snaps to the exact target so that rounding leaves no error.
   */
  private final Animator mover = new Animator() {
    public boolean step() {

      if (raiseTime >= 0 && time >= raiseTime) {
        raiseTime = -1;
        raise();
      }

      if (time >= totalTime) {
        setPosition(nx, ny);
        return false;
      }

      setPosition(round(ox + vx * time), round(oy + vy * time));
      time++;
      return true;
    }
  };

  /**
   * Runs on the executor thread; an interrupt stops the animation wherever the element is.
   */
  protected void animate(Animator animator) {
    while (animator.step()) {
      try {
        Thread.sleep(15L);
      }
      catch (InterruptedException e) {
        return;
      }
    }
  }

  protected void moveTo(final Pile pile, final int x, final int y,
      final boolean keepOnTop, final int mul, boolean async) {

    execute(new Runnable() {
      public void run() {
        // Runs only if the owner at run time still equals pile, so the overloads that pass a null
        // pile act only on an element with no owner.
        if (owner != pile) {
          return;
        }

        // sp is the number of pixels per tick. Example: distance 100 at speed 15 gives totalTime
        // (int)114.0 / 15 = 7 ticks, about 105 ms, each covering 15 pixels; raiseTime is 3 when
        // keepOnTop is set.
        int sp = getSpeed() * mul;
        double len = distance(x, y);

        ox = Elem.this.x;
        oy = Elem.this.y;
        nx = x;
        ny = y;
        vx = (nx - ox) * sp / len;
        vy = (ny - oy) * sp / len;
        time = 0;
        // With sp 0 or a zero distance, totalTime is 0 and the first step lands on the target, so
        // the NaN velocity from len 0 is never used.
        totalTime = (sp == 0) ? 0 : (int) (len + sp - 1) / sp;
        raiseTime = keepOnTop ? totalTime / 2 : -1;
        animate(mover);

        if (pile == null) {
          Check.log("MOVETO " + Elem.this + " " + x + " " + y);
        }

        Container parent = getParent();
        if (parent != null) {
          parent.repaint(GamePanel.repaintRate);
        }
      }
    }, async);
  }

  /**
   * The pile overloads never raise the element, while the coordinate-only overloads raise it
   * halfway through the move.
   */
  public void moveTo(final Pile pile, final int x, final int y, int mul) {
    moveTo(pile, x, y, false, mul, false);
  }

  public void moveAsyncTo(final Pile pile, final int x, final int y, int mul) {
    moveTo(pile, x, y, false, mul, true);
  }

  public void moveTo(final int x, final int y) {
    moveTo(null, x, y, true, 1, false);
  }

  public void moveAsyncTo(final int x, final int y) {
    moveTo(null, x, y, true, 1, true);
  }

  protected void moveTo(final Pile pile, final Point pos, final int mul) {
    moveTo(pile, pos.x, pos.y, false, mul, false);
  }

  public void moveTo(final Point pos) {
    moveTo(null, pos.x, pos.y, true, 1, false);
  }

  public void moveAsyncTo(final Point pos) {
    moveTo(null, pos.x, pos.y, true, 1, true);
  }

  protected void pause(final int msec, boolean async) {
    execute(new Runnable() {
      public void run() {
        GamePanel.pause(msec);
        Check.log("PAUSE " + msec + " " + Elem.this);
      }
    }, async);
  }

  public void pause(final int msec) {
    pause(msec, false);
  }

  public void pauseAsync(final int msec) {
    pause(msec, true);
  }

  /**
   * Waits for the queue under the same rule that execute uses.
   */
  protected void checkSync(boolean async) {
    Container parent = getParent();
    if (!async) {
      if (!(parent instanceof GamePanel) || !((GamePanel) parent).getAsync()) {
        sync();
      }
    }
  }

  /**
   * The returned semaphore is released only after every job queued earlier has run, because the
   * executor has a single thread.
   */
  private Semaphore putSync() {
    final Semaphore done = new Semaphore(0);
    synchronized(executor) {
      executor.execute(new Runnable() {
        public void run() {
          done.release();
        }
      });
    }
    return done;
  }

  public void sync() {
    Semaphore done = putSync();
    try {
      done.acquire();
    }
    catch (InterruptedException e) {
    }
  }

  /**
   * Records the spot that restorePosition returns to.
   */
  protected void savePosition() {
    savedX = x;
    savedY = y;
  }

  /**
   * Moves back asynchronously, and only if the owner is still the same when the move runs.
   */
  protected void restorePosition() {
    if (x != savedX || y != savedY) {
      moveAsyncTo(owner, savedX, savedY, 1);
    }
  }

  public void mouseDragged(MouseEvent e) {
  }

  public void mouseMoved(MouseEvent e) {
  }

  public void mouseClicked(MouseEvent e) {
  }

  public void mousePressed(MouseEvent e) {
  }

  public void mouseReleased(MouseEvent e) {
  }

  public void mouseEntered(MouseEvent e) {
  }

  public void mouseExited(MouseEvent e) {
  }

  protected interface Animator {
    public boolean step();
  }
}
