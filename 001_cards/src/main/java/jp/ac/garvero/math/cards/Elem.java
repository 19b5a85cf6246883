package jp.ac.garvero.math.cards;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.swing.JComponent;
import javax.swing.event.MouseInputListener;

/**
 * Base class of game elements.
 * It manipulates the component bounds to implement animated move and funky-resizing, and handles mouse events.
 * It also maintains a FIFO queue for orderly execution of setBounds() calls from other threads;
 * the queue is not related with Swing's EventQueue.
 */
public class Elem extends JComponent implements HierarchyListener, MouseInputListener, ThreadFactory
{
    private static final long serialVersionUID = 1L;

    /** Speed value meaning that the default speed is used. */
    public static final int DEFAULT_SPEED = -1;

    /** Sleep time between animation steps in mS. */
    public static final int ANIMATION_TICK = 15;

    /**
     * A skeletal animation stepper.
     */
    protected abstract class Animator
    {
        /**
         * Set before animate(): w, h are the inner size, (ox, oy) the start and (nx, ny) the
         * target. tick counts steps from 0, and totalTicks is the step at which the target is
         * drawn.
         */
        int w, h; // dest
        int bw; // border width
        int ox, oy; // src
        int nx, ny; // dest
        double vx, vy; // velocity vector
        int oa, na;
        double va;
        int tick, totalTicks;

        /**
         * An animation stepper must implement this method.
         * A true return value makes caller sleep for a while before calling the stepper again.
         * A false return value terminates sequence of calls.
         * @return true if animation should continue.
         */
        abstract boolean step();
    }

    /**
     * De/restructuring lock.
     */
    protected static final Object STRUCTURE_LOCK = new Object();

    // general data members

    /** Owner pile. null if none. */
    protected volatile Pile owner;

    /** true if it has a location. */
    protected boolean located;

    /** X coordinate. */
    protected int x;

    /** Y coordinate. */
    protected int y;

    /** Width of an element. */
    protected int width;

    /** Height of an element. */
    protected int height;

    /** Border width. */
    protected int borderWidth;

    /** Current X coordinate. */
    protected int cx;

    /** Current Y coordinate. */
    protected int cy;

    /** Current width of an element. */
    protected int cw;

    /** Current height of an element. */
    protected int ch;

    /** Quantized speed; or if negative, default speed. */
    protected int speed = DEFAULT_SPEED;

    /** true if it responses to user input. */
    protected boolean sensitive = true;

    /** Old parent container, for validation inside hierarchyChanged(). */
    protected Container oldParent = null;

    /** Saved X coordinate. */
    protected int savedX;

    /** Saved Y coordinate. */
    protected int savedY;

    /** Mouse X coordinate. */
    protected int mouseX;

    /** Mouse Y coordinate. */
    protected int mouseY;

    /** object ID for auditing. */
    protected int objectId;

    // animator

    /** A single-thread FIFO queue for view updates. */
    private ExecutorService executor;

    /** Token held by the running executor; released when the element is removed. */
    private Token executorToken = new Token(1);

    /**
     * Guards the executor field and the order of submissions to it.
     */
    private final Object executorLock = new Object();

    /*
     * Creates an element of zero size.
     */
    protected Elem()
    {
        this(0, 0);
    }

    protected Elem(int w, int h)
    {
        super();

        this.width = w;
        this.height = h;

        this.objectId = Audit.getObjectId(this);

        setPreferredSize(new Dimension(w, h));
        addMouseListener(this);
        addMouseMotionListener(this);
        addHierarchyListener(this);
    }

    /**
     * Synchronizes Pile location on add/removeNotify() event.
     * @param e
     */
    @Override
    public void hierarchyChanged(HierarchyEvent e)
    {
        final Container parent = getParent();
        // Only real parent changes matter; other hierarchy events and an unchanged parent are
        // ignored.
        if(parent == oldParent || (e.getChangeFlags() & HierarchyEvent.PARENT_CHANGED) == 0)
            return;

        // On being added, the cached model bounds are queued to the view, since setViewBounds does
        // nothing while there is no parent. The snapshot and its submission happen under the
        // executor lock as one step.
        if(parent != null) {
            synchronized(getExecutorLock()) {
                final int xx = x, yy = y, ww = width, hh = height, bb = borderWidth;

                executeAsync(new Runnable() {
                    @Override
                    public void run()
                    {
                        setViewBounds(xx, yy, ww, hh, bb);
                    }
                });
            }
        }

        // Also updated on removal, so re-adding to the same parent counts as a change.
        oldParent = parent;
    }

    /**
     * Identity equality, made final so subclasses cannot make two elements equal.
     */
    @Override
    public final boolean equals(Object o)
    {
        return super.equals(o);
    }

    @Override
    public final int hashCode()
    {
        return super.hashCode();
    }

    /*
     * Utility
     */
    protected static final int round(double v)
    {
        return (int)Math.round(v);
    }

    /**
     * Sorts an array in object ID, so that locks are taken in a fixed order.
     * @param elems An array of Elem.
     */
    protected static void sort(Elem[] elems)
    {
        // A fixed order by object ID means threads locking overlapping groups take the shared
        // monitors in the same sequence, so they cannot deadlock each other.
        Arrays.sort(elems, new Comparator<Elem>() {
            @Override
            public int compare(Elem e1, Elem e2)
            {
                return e1.objectId - e2.objectId;
            }
        });
    }

    /**
     * Returns an object shared between setBounds() calls.
     * @return A lock object.
     */
    protected Object getExecutorLock()
    {
        return executorLock;
    }

    private ExecutorService getExecutor()
    {
        // The pool keeps no core thread and lets its single thread end after 100 ms idle, so idle
        // elements hold no thread. One thread on an unbounded queue runs jobs strictly in
        // submission order. Each new queue first takes executorToken, which the removal job of the
        // previous queue gives back. So a queue started after remove() stalls until that removal
        // has run.
        if(executor == null) {

            // newSingleThreadExecutor() keeps one thread always. so follows:

            executor = new ThreadPoolExecutor(0, 1,
                    /* idleTimeout */ 100L, TimeUnit.MILLISECONDS,
                    /* workQueue */ new LinkedBlockingQueue<Runnable>(),
                    /* factory */ this);

            // first setBounds() call must not return without completion.

            putAcquire(executorToken);
        }

        return executor;
    }

    /**
     * Scans sorted array of Elems from head to tail, and gets exclusive ownership of locks
     * by recursive calls, then runs the job while holding all of them.
     * @param elems An array of Elems.
     * @param start A start index of array.
     * @param job A job to do.
     */
    private static void runWithExecutorLocks(Elem[] elems, int start, Runnable job)
    {
        // Each recursion level holds one more monitor, and the job runs while all are held. An
        // empty array runs the job with none. A repeated element just re-enters its monitor.
        if(start >= elems.length) {
            job.run();
            return;
        }

        synchronized(elems[start].getExecutorLock())  {
            runWithExecutorLocks(elems, start + 1, job);
        }
    }

    /**
     * Hold exclusive ownership of FIFO queues.
     * @param list A list of Elems.
     * @param job A job to do.
     */
    static void runWithExecutorLocks(List<? extends Elem> list, Runnable job)
    {
        Elem[] elems = list.toArray(new Elem[list.size()]);
        Elem.sort(elems);
        Elem.runWithExecutorLocks(elems, 0, job);
    }

    @Override
    public String toString()
    {
        String c = getClass().getName();
        int last = c.lastIndexOf('.');
        if(last >= 0) c = c.substring(last + 1);

        return c + " #" + objectId;
    }

    @Override
    public Thread newThread(final Runnable r)
    {
        // Threads are named "ClassName #objectId", one queue thread per element.
        return new Thread(r, toString());
    }

    /**
     * Finds a sibling pile that contains a point (x, y).
     * @param x A X coordinate.
     * @param y A Y coordinate.
     * @return A pile, or null if none.
     */
    protected Pile findPileView(final int x, final int y)
    {
        if(getParent() == null) return null;

        // The holder lets the Swing job hand its result back, since an anonymous class can only
        // capture final locals.
        class R {
            Pile p;
        }
        final R result = new R();

        GamePanel.invokeSwing(new Runnable() {
            @Override
            public void run()
            {
                Container panel = getParent();

                if(panel != null) {
                    for(Component c: panel.getComponents()) {
                        if(c instanceof Pile) {
                            Pile p = (Pile)c;
                            // Half-open test: a point on a pile's right or bottom edge is outside
                            // it. The first matching pile in component order wins.
                            if(p.x <= x && x < p.x + p.width && p.y <= y && y < p.y + p.height) {
                                result.p = p;
                                break;
                            }
                        }
                    }
                }
            }
        });

        return result.p;
    }

    /**
     * Returns a snapshot of x coordinate.
     * The coordinate will be modified by an asynchronous operation.
     * @return A X coordinate.
     */
    public int getElemX()
    {
        return x;
    }

    /**
     * Returns a snapshot of y coordinate.
     * The coordinate will be modified by an asynchronous operation.
     * @return A Y coordinate.
     */
    public int getElemY()
    {
        return y;
    }

    protected boolean hasView()
    {
        return getParent() != null;
    }

    /**
     * Actual setBounds interface; the update is handed to Swing.
     * It caches new (x, y, width, height).
     * @param x X coordinate.
     * @param y Y coordinate.
     * @param w Width.
     * @param h Height.
     * @param bw Border width.
     */
    protected void setViewBounds(int x, int y, int w, int h, int bw)
    {
        if(hasView()) {
            // The given box is the inner area, and the border is added outside it. For x=10, y=20,
            // w=70, h=100, bw=2 the component gets 8, 18, 74, 104.
            if(bw > 0) {
                x -= bw;
                y -= bw;
                w += 2 * bw;
                h += 2 * bw;
            }
            final int xx = x, yy = y, ww = w, hh = h;

            GamePanel.executeSwing(new Runnable() {
                @Override
                public void run()
                {
                    // Checked again on the EDT, because the element may have been removed between
                    // queuing and running.
                    if(hasView()) {
                        cx = xx;
                        cy = yy;
                        cw = ww;
                        ch = hh;
                        Elem.super.setPreferredSize(new Dimension(ww, hh));
                        // super.setBounds goes straight to Swing. Calling the overridden setBounds
                        // here would queue again.
                        Elem.super.setBounds(xx, yy, ww, hh);
                        repaint(GamePanel.repaintRate);
                    }
                }
            });
        }
    }

    /**
     * setBounds without fighting with Swing's EDT.
     * It updates internal (x, y, width, height) and queues the view update.
     * @param x X coordinate.
     * @param y Y coordinate.
     * @param w Width
     * @param h Height.
     * @param async true if calls makes no wait.
     */
    public void setBounds(final int x, final int y, final int w, final int h, boolean async)
    {
        // Non-positive sizes are dropped with no model or view change. Overriding the
        // four-argument setBounds routes Swing's own calls through here too.
        if(w <= 0 || h <= 0) return;
        final int bw;
        final int xx, yy, ww, hh;

        // caution! this adds (x, y) to FIFO queue. do not use (x, y) inside run().

        synchronized(this) {
            // Model fields are written under the object monitor before queuing, so getElemX() and
            // friends report the target at once while the view catches up through the queue.
            bw = borderWidth;
            int tx, ty, tw, th;
            // As in setSize, the given box includes the border, and the model keeps the inner area
            // that setViewBounds grows by the border again.
            if(bw > 0) {
                tx = x + bw;
                ty = y + bw;
                tw = w - 2 * bw;
                th = h - 2 * bw;
            }
            else {
                tx = x;
                ty = y;
                tw = w;
                th = h;
            }

            this.x = xx = tx;
            this.y = yy = ty;
            this.width = ww = tw;
            this.height = hh = th;
        }

        execute(new Runnable() {
            @Override
            public void run()
            {
                setViewBounds(xx, yy, ww, hh, bw);
            }
        }, async);
    }

    @Override
    public void setBounds(int x, int y, int w, int h)
    {
        setBounds(x, y, w, h, false);
    }

    /**
     * Calls setBounds() asynchronously.
     * @param x X coordinate.
     * @param y Y coordinate.
     * @param w Width.
     * @param h Height.
     */
    public void setBoundsAsync(int x, int y, int w, int h)
    {
        setBounds(x, y, w, h, true);
    }

    /**
     * setBounds with auto centering.
     * @param width Width.
     * @param height Height.
     * @param async true if calls makes no wait.
     */
    public void setSize(int width, int height, boolean async)
    {
        if(width <= 0 || height <= 0) return;
        final int bw, xx, yy, ww, hh;

        // caution! this adds (x, y) to FIFO queue. do not use (x, y) inside run().

        synchronized(this) {
            int w, h;
            bw = borderWidth;
            if(bw > 0) {
                w = width - 2 * bw;
                h = height - 2 * bw;
            }
            else {
                w = width;
                h = height;
            }
            // Keeps the centre fixed: growing the inner width from 70 to 80 moves x left by 5. The
            // given size includes the border, so width 84 with bw 2 gives an inner width of 80.
            x -= (w - this.width) / 2;
            y -= (h - this.height) / 2;

            this.x = xx = x;
            this.y = yy = y;
            this.width = ww = w;
            this.height = hh = h;
        }

        execute(new Runnable() {
            @Override
            public void run()
            {
                setViewBounds(xx, yy, ww, hh, bw);
            }
        }, async);
    }

    @Override
    public void setSize(int width, int height)
    {
        setSize(width, height, false);
    }

    /**
     * Calls setSize() asynchronously
     * @param width Width.
     * @param height Height.
     */
    public void setSizeAsync(int width, int height)
    {
        setSize(width, height, true);
    }

    /* flags */

    /**
     * Marks card for any mouse interaction.
     * @param s true to make it sensitive.
     */
    public synchronized void setSensitive(boolean s)
    {
        sensitive = s;
    }

    /**
     * Gets mouse interaction of card.
     * @return true if card is sensitive.
     */
    public synchronized boolean isSensitive()
    {
        return sensitive;
    }

    // even if it changes moment later, you can make use of the returned pile.

    /**
     * Gets a pile that this element belongs to.
     * @return A pile, or null if none.
     */
    public synchronized Pile getOwner()
    {
        return owner;
    }

    /**
     * Sets the pile that this element belongs to.
     * @param pile A pile containing the element.
     */
    protected synchronized void setOwner(Pile pile)
    {
        owner = pile;
    }

    public synchronized boolean isDefaultSpeed()
    {
        return speed == DEFAULT_SPEED;
    }

    public synchronized int getSpeed()
    {
        // Audit mode overrides every speed.
        if(Audit.auditing) return Audit.auditSpeed;

        // A negative stored value defers to the GamePanel. Without a parent the speed is 0, and
        // any other parent gets 500.
        int sp = speed;
        if(sp >= 0) return sp;

        Container panel = getParent();
        if(panel == null) return 0;
        if(panel instanceof GamePanel) return ((GamePanel)panel).getSpeed();

        return GamePanel.DEFAULT_SPEED;
    }

    public synchronized void setSpeed(int sp)
    {
        speed = sp;
    }

    public synchronized void useDefaultSpeed()
    {
        speed = DEFAULT_SPEED;
    }

    /* animated moves */

    /**
     * Euclidean distance between two points.
     * @param x1 X coordinate of point 1.
     * @param y1 Y coordinate of point 1.
     * @param x2 X coordinate of point 2.
     * @param y2 Y coordinate of point 2.
     * @return The distance.
     */
    private double distance(double x1, double y1, double x2, double y2)
    {
        double dx = x2 - x1;
        double dy = y2 - y1;

        return Math.sqrt(dx * dx + dy * dy);
    }

    /* mouse interaction */

    @Override
    public void mouseDragged(MouseEvent e)
    {
    }

    @Override
    public void mouseMoved(MouseEvent e)
    {
    }

    @Override
    public void mouseClicked(MouseEvent e)
    {
    }

    @Override
    public void mousePressed(MouseEvent e)
    {
    }

    @Override
    public void mouseReleased(MouseEvent e)
    {
    }

    @Override
    public void mouseEntered(MouseEvent e)
    {
    }

    @Override
    public void mouseExited(MouseEvent e)
    {
    }

    /* functional routines */

    /**
     * Removes this element from view after the queued jobs, and shuts its FIFO queue down.
     * @param sync A token released once the removal is done, or null to remove asynchronously.
     */
    public void remove(final Token sync)
    {
        // The removal job is the last one of this queue (shutdown = true). It also gives back
        // executorToken so that a queue started later for this element can begin.
        synchronized(executorLock) {
            execute(new Runnable() {
                @Override
                public void run()
                {
                    GamePanel.executeSwing(new Runnable() {
                        @Override
                        public void run()
                        {
                            Container parent = getParent();

                            if(parent != null) {
                                parent.remove(Elem.this);
                                parent.repaint(GamePanel.repaintRate);
                            }

                            // lets a later queue of this element proceed

                            executorToken.release();
                        }
                    });
                }
            }, sync == null, true);
        }

        // With a token, execute has already waited for the removal job, so releasing here tells
        // the waiter the queue has passed it.
        if(sync != null) sync.release();
    }

    /**
     * Removes this element from view, and waits for completion of subsequent queued tasks.
     */
    public void remove()
    {
        Token sync = new Token();
        synchronized(getExecutorLock()) {
            remove(sync);
        }
        sync.acquire();
    }

    /**
     * Remove asynchronously.
     */
    public void removeAsync()
    {
        synchronized(getExecutorLock()) {
            remove((Token)null);
        }
    }

    /**
     * Alters location without animation.
     * The setBounds request is chained to FIFO queue without wait.
     * @param nx New X coordinate.
     * @param ny New Y coordinate.
     */
    protected void setPosition(int nx, int ny)
    {
        synchronized(this) {
            located = true;
            x = nx;
            y = ny;
        }

        // Without a view only the model changes; hierarchyChanged sends it once the element is
        // added.
        if(hasView()) {
            final int xx = x, yy = y, ww = width, hh = height, bb = borderWidth;

            executeAsync(new Runnable() {
                @Override
                public void run()
                {
                    setViewBounds(xx, yy, ww, hh, bb);
                }
            });
        }
    }

    /**
     * Returns location of this element as point object.
     * @return The position.
     */
    public Point getPosition()
    {
        return new Point(x, y);
    }

    /**
     * Returns bounds of this element as dimension object.
     * @return Dimension.
     */
    public Dimension getDimension()
    {
        return new Dimension(width, height);
    }

    /**
     * Returns zOrder to be used to set the bottom of pile.
     * @param parent A container.
     * @param isPile true if the element is a pile.
     * @return z order.
     */
    static int getBottomZOrder(Container parent, boolean isPile)
    {
        // In AWT a larger z index lies further back, so the bottom is the largest index. A card
        // looks only at non-pile elements, a pile at all of them. From lowerView the element
        // itself is counted, so the fallbacks serve other callers: basePane's index, else the
        // component count.
        int zBottom = -1;

        for(Component c: parent.getComponents()) {
            if(!(c instanceof Elem) || !isPile && (c instanceof Pile)) continue;

            int z = parent.getComponentZOrder(c);
            if(zBottom < z) zBottom = z;
        }

        if(zBottom < 0) {
            if(parent instanceof GamePanel) {
                zBottom = parent.getComponentZOrder(((GamePanel)parent).basePane);
            }

            if(zBottom < 0) zBottom = parent.getComponentCount();
        }

        return zBottom;
    }

    /**
     * Returns zOrder to be used to set the top of pile.
     * @param parent A container.
     * @param isPile true if the element is a pile.
     * @return z order.
     */
    static int getTopZOrder(Container parent, boolean isPile)
    {
        // The top is the smallest index. A pile looks only at piles, a card at every element.
        int zTop = -1;

        for(Component c: parent.getComponents()) {
            if(!(c instanceof Elem) || isPile && !(c instanceof Pile)) continue;

            int z = parent.getComponentZOrder(c);
            if(zTop < 0 || z < zTop) zTop = z;
        }

        if(zTop < 0) {
            if(parent instanceof GamePanel) {
                zTop = parent.getComponentZOrder(((GamePanel)parent).basePane);
            }

            if(zTop < 0) zTop = 0;
        }

        return zTop;
    }

    /**
     * Lowers view to the bottom of pile.
     */
    protected void lowerView()
    {
        if(hasView()) {
            GamePanel.executeSwing(new Runnable() {
                @Override
                public void run()
                {
                    Container parent = getParent();
                    if(parent != null) {
                        int z = getBottomZOrder(parent, Elem.this instanceof Pile);
                        parent.setComponentZOrder(Elem.this, z);
                        parent.repaint(GamePanel.repaintRate);
                    }
                }
            });
        }
    }

    /**
     * Moves element to the bottom of container.
     * @param async true if calls makes no wait.
     */
    protected void lower(boolean async)
    {
        execute(new Runnable() {
            @Override
            public void run()
            {
                lowerView();
            }
        }, async);
    }

    /**
     * Moves element to the bottom of container synchronously.
     */
    public void lower()
    {
        lower(false);
    }

    /**
     * Calls lower() asynchronously
     */
    public void lowerAsync()
    {
        lower(true);
    }

    /**
     * Raises view to the top of pile.
     */
    protected void raiseView()
    {
        if(hasView()) {
            GamePanel.executeSwing(new Runnable() {
                @Override
                public void run()
                {
                    Container parent = getParent();
                    if(parent != null) {
                        int z = getTopZOrder(parent, Elem.this instanceof Pile);
                        parent.setComponentZOrder(Elem.this, z);
                        parent.repaint(GamePanel.repaintRate);
                    }
                }
            });
        }
    }

    /**
     * Moves element to the top of container.
     * @param async true if calls makes no wait.
     */
    protected void raise(boolean async)
    {
        execute(new Runnable() {
            @Override
            public void run()
            {
                raiseView();
            }
        }, async);
    }

    /**
     * Moves element to the top of container synchronously.
     */
    public void raise()
    {
        raise(false);
    }

    /**
     * Moves element to the top of container asynchronously.
     */
    public void raiseAsync()
    {
        raise(true);
    }

    /**
     * Raises view for move, together with the overlapping elements of the same kind below it.
     */
    protected void raiseForMove()
    {
        if(hasView()) {
            GamePanel.executeSwing(new Runnable() {
                @Override
                public void run()
                {
                    Container parent = getParent();
                    if(parent == null) return;

                    // Index 0 is the front. comp[0..i-1] are the components in front of this
                    // element.
                    Component[] comp = parent.getComponents();
                    Arrays.sort(comp, new Comparator<Component>() {
                        @Override
                        public int compare(Component o1, Component o2)
                        {
                            return parent.getComponentZOrder(o1) - parent.getComponentZOrder(o2);
                        }
                    });

                    int i;
                    // Finds this element's front-to-back index. It is a child here, so the scan
                    // stops inside the array.
                    for(i = 0; i < comp.length && comp[i] != Elem.this; i++)
                        ;

                    boolean isPile = Elem.this instanceof Pile;
                    parent.setComponentZOrder(Elem.this, getTopZOrder(parent, isPile));

                    List<Rectangle> rects = new ArrayList<Rectangle>();

                    rects.add(Elem.this.getBounds());

                    // Walking outward from the nearest one, each component of the same kind (pile
                    // or not) that overlaps this element, or anything already raised, is moved to
                    // the front as well. Later ones land in front of earlier ones, so the group
                    // keeps its covering order.
                    for(; 0 <= --i;) {
                        Component c = comp[i];
                        Rectangle b = c.getBounds();

                        loop:
                        for(Rectangle r: rects) {
                            if(b.intersects(r)) {
                                if(c instanceof Pile == isPile) {
                                    parent.setComponentZOrder(c, getTopZOrder(parent, isPile));
                                    rects.add(b);
                                    break loop;
                                }
                            }
                        }
                    }

                    parent.repaint(GamePanel.repaintRate);
                }
            });
        }
    }

    /**
     * Animation stepper for this element.
     */
    private final Animator mover = new Animator() {
        // One stepper per element, reused by every move. Moves of one element must not overlap,
        // which holds while they run through its queue in turn.
        @Override
        public boolean step()
        {
            final boolean finished = tick >= totalTicks;
            int cx, cy;

            // Once tick reaches totalTicks the exact target is drawn and false is returned. So the
            // last frame always lands on (nx, ny), even when totalTicks is 0.
            if(finished) {
                cx = nx;
                cy = ny;
            }
            else {
                cx = round(ox + (nx - ox) * tick / totalTicks);
                cy = round(oy + (ny - oy) * tick / totalTicks);
            }

            setViewBounds(cx, cy, w, h, bw);

            tick++;
            return !finished;
        }
    };

    /**
     * Animates an element by invoking a stepper repeatedly until it finishes or the thread is interrupted.
     * @param stepper A stepper of animation.
     */
    protected void animate(Animator stepper)
    {
        // An interrupt stops the animation early, leaving the view at the last drawn step while x
        // and y already hold the target.
        stepper.tick = 0;

        while(stepper.step()) {
            try {
                Thread.sleep(ANIMATION_TICK);
            }
            catch(InterruptedException e) {
                break;
            }
        }
    }

    /**
     * Animates an element by setting bounds repeatedly.
     * @param ox Current X coordinate.
     * @param oy Current Y coordinate.
     * @param nx New X coordinate.
     * @param ny New Y coordinate.
     * @param sp Speed in pixels / sec.
     * @param raise true if it is necessary to raise view before animation.
     */
    protected void moveViewTo(int w, int h, int ox, int oy, int nx, int ny, int sp, boolean raise)
    {
        if(raise) raiseForMove();

        mover.w = w;
        mover.h = h;
        mover.ox = ox;
        mover.oy = oy;
        mover.nx = nx;
        mover.ny = ny;

        // Animation sleeps between steps, so it is skipped on the EDT, where it would hold up
        // painting. With speed 0 or no view the element jumps in one step.
        if(sp != 0 && hasView() && !EventQueue.isDispatchThread()) {
            double dist = distance(ox, oy, nx, ny);
            // Sized so the trip takes dist / sp seconds at 16 ms per tick: 300 px at 500 px/s
            // gives 600 ms and 37 ticks.
            mover.totalTicks = (int)(dist / sp * 1000.0 / 16.0);
        }
        else mover.totalTicks = 0;

        animate(mover);
    }

    /**
     * Move element.
     * @param nx X coordinate.
     * @param ny Y coordinate.
     * @param raise true if it is necessary to raiseView() view before animation.
     * @param scale Factor of speed.
     * @param async true if calls makes no wait.
     */
    protected void moveElemTo(int nx, int ny, boolean raise, int scale, boolean async)
    {
        final int ox, oy, w, h, sp;

        synchronized(this) {
            located = true;
            // Moving to the current spot only marks the element located. The model takes the
            // target now, so chained calls start from where the previous move ends.
            if(x == nx && y == ny) return;

            ox = x;
            oy = y;
            x = nx;
            y = ny;
            w = width;
            h = height;
            // scale multiplies the effective speed. getSpeed() gives 0 without a parent, which
            // turns the move into a jump.
            sp = getSpeed() * scale;
        }

        // Without a view only the model moves. hierarchyChanged places the element once it gets a
        // parent.
        if(hasView()) {
            execute(new Runnable() {
                @Override
                public void run()
                {
                    moveViewTo(w, h, ox, oy, nx, ny, sp, raise);
                }
            }, async);

            // execute has already waited for the move; this also waits for the Swing updates it
            // posted.
            if(!async) sync();
        }
    }

    protected final void moveElemTo(Point pos, boolean raise, int scale, boolean async)
    {
        moveElemTo(pos.x, pos.y, raise, scale, async);
    }

    /**
     * Moves element synchronously.
     * @param x X coordinate.
     * @param y Y coordinate.
     */
    public void moveTo(int x, int y)
    {
        moveElemTo(x, y, true, 1, false);
    }

    /**
     * Moves element synchronously.
     * @param pos The position.
     */

    public void moveTo(Point pos)
    {
        moveElemTo(pos.x, pos.y, true, 1, false);
    }

    /**
     * Moves element asynchronously.
     * @param x X coordinate.
     * @param y Y coordinate.
     */
    public void moveAsyncTo(int x, int y)
    {
        moveElemTo(x, y, true, 1, true);
    }

    /**
     * Moves element asynchronously in desired speed.
     * @param x X coordinate.
     * @param y Y coordinate.
     * @param scale Factor of speed.
     */
    public void moveAsyncTo(int x, int y, int scale)
    {
        moveElemTo(x, y, true, scale, true);
    }

    /**
     * Moves element asynchronously.
     * @param pos The position.
     */
    public void moveAsyncTo(Point pos)
    {
        moveElemTo(pos.x, pos.y, true, 1, true);
    }

    /**
     * Shifts element synchronously ignoring raise request.
     * @param x X coordinate.
     * @param y Y coordinate.
     */
    public void shiftTo(int x, int y)
    {
        moveElemTo(x, y, false, 1, false);
    }

    /**
     * Shifts element synchronously ignoring raise request and Z order.
     * @param pos The position.
     */
    public void shiftTo(Point pos)
    {
        moveElemTo(pos.x, pos.y, false, 1, false);
    }

    /**
     * Shifts elements synchronously in desired speed with ignoring raise request.
     * @param x X coordinate.
     * @param y Y coordinate.
     * @param speedFactor Factor of speed.
     */
    public void shiftTo(int x, int y, int speedFactor)
    {
        moveElemTo(x, y, false, speedFactor, false);
    }

    /**
     * Shifts element synchronously in desired speed. with ignoring raise request and Z order.
     * @param pos The position.
     * @param speedFactor Factor of speed.
     */
    public void shiftTo(Point pos, int speedFactor)
    {
        moveElemTo(pos.x, pos.y, false, speedFactor, false);
    }

    /**
     * Shifts element asynchronously; does not override raise request.
     * @param x X coordinate.
     * @param y Y coordinate.
     */
    public void shiftAsyncTo(int x, int y)
    {
        moveElemTo(x, y, false, 1, true);
    }

    /**
     * Shifts element asynchronously; does not override raise request nor change Z order.
     * @param pos The position.
     */
    public void shiftAsyncTo(Point pos)
    {
        moveElemTo(pos.x, pos.y, false, 1, true);
    }

    /**
     * Shifts element asynchronously; does not override raise request.
     * @param x X coordinate.
     * @param y Y coordinate.
     * @param speedFactor Factor of speed.
     */
    public void shiftAsyncTo(int x, int y, int speedFactor)
    {
        moveElemTo(x, y, false, speedFactor, true);
    }

    /**
     * Shifts element asynchronously; does not override raise request nor change Z order.
     * @param pos The position.
     * @param speedFactor Factor of speed.
     */
    public void shiftAsyncTo(Point pos, int speedFactor)
    {
        moveElemTo(pos.x, pos.y, false, speedFactor, true);
    }

    /**
     * Submits a job to FIFO queue.
     * @param job Routine to be submitted.
     * @param async true if calls makes no wait.
     * @param shutdown true if it must be the last job
     */
    protected void execute(final Runnable job, boolean async, final boolean shutdown)
    {
        Token tok = null;

        // Off the EDT, or when the caller does not wait, the job joins this element's queue. A
        // waiting caller gets a token queued behind the job, and blocks on it only after leaving
        // the lock, so other threads can still submit meanwhile.
        synchronized(executorLock) {
            if(async || !EventQueue.isDispatchThread()) {
                ExecutorService e = getExecutor();
                e.execute(job);
                if(!async) tok = putSync();
                if(shutdown) {
                    // Dropping the reference makes the next submission build a fresh queue.
                    // shutdown() still lets the jobs already queued run.
                    executor = null;
                    e.shutdown();
                }
            }
            else {
                // On the EDT a waiting call runs the job in place, after the earlier queued jobs
                // have completed, which keeps FIFO order.
                sync();
                job.run();
                if(shutdown) {
                    ExecutorService e = getExecutor();
                    executor = null;
                    e.shutdown();
                }
            }
        }

        // waiting inside a synchronized block may cause a deadlock
        if(tok != null) tok.acquire();
    }

    /**
     * Calls execute(job, async) with shutdown = false
     * @param job Routine to be submitted.
     * @param async true if calls makes no wait.
     */
    protected void execute(final Runnable job, boolean async)
    {
        execute(job, async, false);
    }

    /**
     * Submits a job to FIFO queue asynchronously.
     * @param job Routine to be submitted.
     */
    protected void executeAsync(final Runnable job)
    {
        execute(job, true);
    }

    /**
     * Submits a job to FIFO queue asynchronously if a queue exists.
     * If there is none, executes job in original thread.
     * @param job Routine to be submitted.
     */
    protected void executeSync(final Runnable job)
    {
        synchronized(executorLock) {
            // With no queue there is nothing to come after, so the job runs now on the caller's
            // thread. That is what makes putSync's token free at once for an idle element.
            if(executor == null) {
                job.run();
            }
            else executeAsync(job);
        }
    }

    /**
     * Yields element.
     * @param msec Duration of wait in mS.
     * @param async true if calls makes no wait.
     */
    protected void pause(final int msec, boolean async)
    {
        execute(new Runnable() {
            @Override
            public void run()
            {
                GamePanel.pause(msec);
                Audit.log("PAUSE " + msec + " " + Elem.this);
            }
        }, async);
    }

    /**
     * Synchronously yields element.
     * @param msec mSec.
     */
    public void pause(int msec)
    {
        pause(msec, false);
    }

    /**
     * Yields element asynchronously.
     * @param msec Duration of wait in mS.
     */
    public void pauseAsync(int msec)
    {
        pause(msec, true);
    }

    /**
     * Synchronizes with GamePanel.
     */
    public static void syncView()
    {
        // nothing to wait for when already on EDT.

        if(EventQueue.isDispatchThread()) return;

        final Token tok = new Token();

        // The EDT cannot wait on itself, hence the early return. Otherwise the token is released
        // by a job posted to Swing behind earlier posts.
        GamePanel.executeSwing(new Runnable() {
            @Override
            public void run()
            {
                tok.release();
            }
        });

        tok.acquire();
    }

    /**
     * Waits for completion of the jobs queued so far, and then for pending Swing updates if it has a view.
     */
    public void sync()
    {
        // Own queue first, then Swing, because the queued jobs post their view changes to Swing.
        putSync().acquire();
        if(hasView()) syncView();
    }

    /**
     * Queues the release of a new token.
     * @return A token.
     */
    private Token putSync()
    {
        final Token tok = new Token();
        executeSync(new Runnable() {
            @Override
            public void run()
            {
                tok.release();
            }
        });

        return tok;
    }

    /**
     * Queues the release of a token.
     * @param token A token.
     */
    void putRelease(final Token token)
    {
        executeSync(new Runnable() {
            @Override
            public void run()
            {
                token.release();
            }
        });
    }

    /**
     * Queues the release of permits of a token.
     * @param token A token.
     * @param permits Number of tokens.
     */
    void putRelease(final Token token, final int permits)
    {
        executeSync(new Runnable() {
            @Override
            public void run()
            {
                token.release(permits);
            }
        });
    }

    /**
     * Queues the acquisition of a token, or takes it at once if there is no queue.
     * @param token A token.
     */
    void putAcquire(final Token token)
    {
        synchronized(executorLock) {
            // With no queue and the token free, it is taken at once on the caller's thread.
            // Otherwise a blocking acquire is queued, and every later job of this element waits
            // behind it until the token is released.
            if(executor == null && token.tryAcquire()) {
                return;
            }
        }

        executeAsync(new Runnable() {
            @Override
            public void run()
            {
                token.acquire();
            }
        });
    }

    /**
     * Queues the acquisition of all permits of a token, or takes them at once if there is no queue.
     * @param token
     */
    void putAcquireAll(final Token token)
    {
        synchronized(executorLock) {
            // Same rule as putAcquire, for all permits at once.
            if(executor == null && token.tryAcquireAll()) {
                return;
            }
        }

        executeAsync(new Runnable() {
            @Override
            public void run()
            {
                token.acquireAll();
            }
        });
    }

    /**
     * Synchronizes FIFO queues of an Elem group.
     * @param group A group of Elem.
     * @param token An extra token, to be released at the end.
     */
    protected static void syncGroup(final Elem[] group, final Token token)
    {
        // If no element has a queue, there is nothing pending to wait for.
        boolean hasExecutor = false;

        for(Elem e: group) {
            if(e.executor != null) {
                hasExecutor = true;
                break;
            }
        }

        if(!hasExecutor) {
            // no synchronization needed

            if(token != null) token.release();

            return;
        }

        // The group must not list one element twice. Two barrier jobs in one queue would leave the
        // earlier one blocked on step2, while the release it needs waits behind it in the same
        // queue.
        final int num = group.length;

        // With one element there is nothing to meet, so its token release is queued and still
        // comes after that queue's earlier jobs. An empty group releases the token at once.
        if(num <= 1) {
            // impossible to synchronize a single queue to itself

            if(token != null) {
                if(num == 1) group[0].putRelease(token);
                else token.release();
            }

            return;
        }

        // Two-phase barrier across the group's queues. Every queue gets one job that releases
        // step1 and then blocks on step2. The job queued to the last element first waits until
        // step1 has collected all num releases, then hands out num permits of step2. So no queue
        // runs past its barrier job until every queue has reached it.
        final Token step1 = new Token(), step2 = new Token();
        int i = 0;

        // post I'm ready to incomplete queues, and wait by a dummy gate

        step1.increment(num);

        for(Elem e: group) {
            final boolean last = ++i == num;

            e.executeAsync(new Runnable() {
                @Override
                public void run()
                {
                    // before
                    step1.release();

                    if(last) {
                        // wait until they finish "i'm here" statements, i.e. all queues are opened up to dummies
                        step1.acquireAll();

                        // run all dummies
                        step2.release(num);
                    }

                    // dummy
                    step2.acquire();

                    // after
                    if(last && token != null) {
                        token.release();
                    }
                }
            });
        }
    }

    /**
     * Syncs a group of Elems.
     * @param group
     */
    protected static void syncGroup(final Elem[] group)
    {
        syncGroup(group, null);
    }

    /**
     * Synchronizes with another element.
     * @param e Another element.
     */
    public void waitFor(Elem e)
    {
        syncGroup(new Elem[] {
              this, e
        }, null);
    }

    /**
     * Saves current coordinates.
     */
    protected synchronized void savePosition()
    {
        savedX = x;
        savedY = y;
    }

    /**
     * Returns to last saved location smoothly.
     */
    protected synchronized void restorePosition()
    {
        // Only shifts when moved since savePosition(); the shift keeps the Z order and does not
        // wait.
        if(x != savedX || y != savedY) shiftAsyncTo(savedX, savedY);
    }
}
