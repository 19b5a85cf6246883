/*
 * A null-layout Swing panel that paints a solid green background and holds Elem components
 * directly, while any other component is placed on a transparent base pane stretched over the
 * whole panel. Every add and remove is funneled through invokeSwing, which runs the work on the
 * event dispatch thread and, unless asked to be asynchronous, blocks the caller on a Token until
 * that work has run. Elem additions are first handed to the Elem's own execute method, so they
 * join that Elem's own scheduling before reaching Swing. sync snapshots the Elems on the dispatch
 * thread and waits for them as a group, while speed is a plain field that GameFrame reads and its
 * speed menu writes.
 */
package jp.ac.garvero.math.cards;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * ゲーム画面のパネルです。<br>
 * {@link GameFrame} の内部で主要な機能を実現しており、GameFrame
 * と同時に利用されるためユーザが直接使用する機会は少ないでしょう。<br>
 * ユーザは {@link GamePanel} を用いて、 {@link Card}、 {@link Pile}、{@link Action}、および {@link CardHolder}
 * を画面上に配置します。
 * 
 * @see GameFrame
 * @see Card
 * @see Pile
 * @see Action
 * @see CardHolder
 * @see CardView
 * @see CardGame
 */
public class GamePanel extends JPanel
{
	private static final long serialVersionUID = 1L;
	/**
	 * Initial value of speed, and the value GameFrame's speed menu uses for its standard entry.
	 */
	public static final int DEFAULT_SPEED = 500;
	public static final Color DEAFULT_BACKGROUND = new Color(0, 100, 0);

	/**
	 * Passed as the tm argument of repaint, so each add or remove asks for a repaint within this
	 * many milliseconds.
	 */
	protected static int repaintRate = 10;
	/**
	 * Holds every non-Elem component; it is made non-opaque below so the green background painted
	 * by this panel shows through it.
	 */
	protected final JPanel basePane = new JPanel();
	protected int speed = DEFAULT_SPEED;

/**
 * サイズを指定してインスタンスを生成します。
 * <p>
 * このクラスのインスタンスはユーザが生成する必要はなく、{@link CardGame} の内部で自動的に生成されます。
 * 
 * @param width ゲーム画面の幅
 * @param height ゲーム画面の高さ
 */
	public GamePanel(int width, int height)
	{
		// With a null layout, children keep exactly the bounds set by add, setBounds or
		// Elem.setPosition.
		setLayout(null);
		setPreferredSize(new Dimension(width, height));
		setSize(width, height);
		basePane.setPreferredSize(new Dimension(width, height));
		basePane.setBounds(0, 0, width, height);
		basePane.setOpaque(false);
		basePane.setBackground(DEAFULT_BACKGROUND);
		basePane.setLayout(null);
		// Uses super.add because this class's add(Component) would send a non-Elem component to
		// basePane.add, which would try to add basePane to itself.
		super.add(basePane);
		// The creating thread and its stack trace are recorded here only so they can be read back
		// through createdByDispatchThread and getStackTrace.
		byDispatchThread = EventQueue.isDispatchThread();
		stackTrace = Thread.currentThread().getStackTrace();
		objectId = Audit.getObjectId(this);
		Audit.addPanel(this);
		Audit.log("NEW " + this);
	}

/**
 * 空のインスタンスを生成します。
 * <p>
 * このクラスのインスタンスはユーザが生成する必要はなく、{@link CardGame} の内部で自動的に生成されます。
 * すなわち、幅 800, 高さ 600 の {@link GamePanel} を生成します。
 * 
 */
	public GamePanel()
	{
		this(800, 600);
	}

/**
 * 表層のベースパネルを取得します。<br>
 * {@link Elem} 以外のコンポーネントはこのベースパネルに追加されます。
 * 
 * @return ベースパネル
 */
	public Container getBasePane()
	{
		return basePane;
	}

	private int objectId;

	public String toString()
	{
		return "GamePanel #" + objectId;
	}
	
	private boolean byDispatchThread;

/**
 * このコンポーネントをイベントディスパッチスレッドが作ったかを示します。
 * 
 * @return イベントディスパッチスレッドが作った場合 {@code true}
 */
	public boolean createdByDispatchThread()
	{
		return byDispatchThread;
	}
	
	private StackTraceElement[] stackTrace;
	
	public StackTraceElement[] getStackTrace()
	{
		return stackTrace;
	}

	/**
	 * On the dispatch thread the job runs inline, since waiting there for a posted job would block
	 * the very thread that must run it; elsewhere it is posted with invokeLater, and a synchronous
	 * caller sleeps on tok until the job releases it.
	 */
	private static void invokeSwing(final Runnable job, final boolean async)
	{
		if (EventQueue.isDispatchThread())
			job.run();
		else
		{
			final Token tok = new Token();
			SwingUtilities.invokeLater(new Runnable() {
				public void run()
				{
					job.run();
					if (!async)
						tok.release();
				}
			});
			if (!async)
				tok.acquire();
		}
	}

	public static void invokeSwing(final Runnable job)
	{
		invokeSwing(job, false);
	}
	
	public static void invokeSwingAsync(final Runnable job)
	{
		invokeSwing(job, true);
	}

	/**
	 * One worker thread at most, with no core thread, which ends after 1000 ms idle; jobs run one
	 * at a time in submission order, so their asynchronous Swing posts reach the event queue in
	 * the same order.
	 */
	private final static ExecutorService EXECUTOR =
		new ThreadPoolExecutor(0, 1, 1000L, TimeUnit.MILLISECONDS,
			new LinkedBlockingQueue<Runnable>());
	private final static Object EXECUTOR_LOCK = new Object();

	public static void executeSwing(final Runnable job)
	{
		synchronized (EXECUTOR_LOCK)
		{
			EXECUTOR.execute(new Runnable() {
				public void run()
				{
					invokeSwing(job, true);
				}
			});
		}
	}

	/**
	 * Returning false tells Swing that children may overlap, so overlapping cards are painted in
	 * their proper order.
	 */
	public boolean isOptimizedDrawingEnabled()
	{
		return false;
	}

	public void setBounds(int x, int y, int width, int height)
	{
		super.setBounds(x, y, width, height);
		// Keeps basePane covering the whole panel whenever the panel is resized.
		basePane.setBounds(0, 0, width, height);
	}

	protected void paintComponent(Graphics g)
	{
		Graphics2D g2 = (Graphics2D)g;
		g2.setBackground(DEAFULT_BACKGROUND);
		// clearRect fills with the background color just set, so the whole panel becomes green
		// without calling super.paintComponent.
		g2.clearRect(0, 0, getWidth(), getHeight());
	}

/**
 * このコンポーネントの実行速度を取得します。
 * <p> 
 * 実行制御のために利用されます。
 * 通常は {@link GamePanel#setSpeed(int) setSpeed()} による設定のみを用いれば充分であり、
 * {@link GamePanel#getSpeed() getSpeed()} による取得は使用しません。
 * 
 * @return このパネルの実行速度
 */
	public int getSpeed()
	{
		return speed;
	}

/**
 * このコンポーネントの実行速度を設定します。
 * <p>実行速度は、1秒あたりの動作回数を示しています。
 * すなわち、カードの移動、回転などは通常の実行時には1秒間に 最大 {@code speed} 回動作します。
 * {@code speed} = 0 とすると、カードの移動、回転はアニメーションを 伴わず直ちに完了します。
 * <p>
 * デフォルトの実行速度は 500 です。デフォルトでは、通常の実行速度は 抑えられているため、必要に応じて 0 または高い {@code speed} の値を
 * 設定すると良いでしょう。
 * <p>
 * 実行速度はウインドウごとに 4 種類が用意されています。
 * これらの実行速度は、ウインドウのメニューバーからユーザの選択により 変更することができます。
 * <ul>
 * <li>低速: 125
 * <li>標準: 500
 * <li>高速: 2000
 * <li>超高速: 0
 * </ul>
 * 
 * @param speed 実行速度、1秒あたりの動作回数を入力
 */
	public void setSpeed(int speed)
	{
		this.speed = speed;
	}

	/**
	 * An explicit location always wins; an Elem not yet located is centred, e.g. a 100x150 Elem on
	 * an 800x600 panel gets x = (800-100)/2 = 350 and y = (600-150)/2 = 225; an Elem already
	 * located keeps its stored x and y.
	 */
	private Component add(final Component c, final boolean locate, final int x,
			final int y)
	{
		invokeSwing(new Runnable() {
			public void run()
			{
				if (c instanceof Elem)
				{
					Elem e = (Elem)c;
					if (locate)
					{
						e.x = x;
						e.y = y;
					}
					else if (!e.located)
					{
						Dimension dim = e.getDimension();
						e.x = (getWidth() - dim.width) / 2;
						e.y = (getHeight() - dim.height) / 2;
					}
					e.located = true;
					// The index from Elem.getTopZOrder sets the Elem's z position among this
					// panel's children, with Piles flagged separately.
					GamePanel.super.add(c, Elem.getTopZOrder(GamePanel.this, (c instanceof Pile)));
					e.setPosition(e.x, e.y);
					Audit.log("ADD " + GamePanel.this + " " + e.x + " " + e.y + " " + e);
				}
				else
				{
					Dimension size = c.getPreferredSize();
					if (locate)
					{
						if (size == null)
							c.setLocation(x, y);
						else
							c.setBounds(x, y, size.width, size.height);
					}
					else if (size != null)
						c.setSize(size.width, size.height);
					c.validate();
					basePane.add(c);
				}
				repaint(GamePanel.repaintRate);
			}
		});
		return c;
	}

	public Component add(final Component c)
	{
		return add(c, false, 0, 0);
	}

	public Component add(final Component c, final int x, final int y)
	{
		return add(c, true, x, y);
	}

	public void add(final Elem elem, final boolean locate, final int x,
			final int y, boolean async)
	{
		// With async false the caller then posts an empty job while the panel has a parent;
		// returning from it means Swing work queued before it has run.
		elem.execute(new Runnable() {
			public void run()
			{
				add(elem, locate, x, y);
			}
		}, async);
		// 同期追加では、イベントディスパッチスレッドの処理が一巡するまで待つ
		if (!async && getParent() != null)
			invokeSwing(new Runnable() {
				public void run() {}
			});
	}

	public void add(Elem elem)
	{
		add(elem, false, 0, 0, false);
	}

	public void addAsync(Elem elem)
	{
		add(elem, false, 0, 0, true);
	}

	public void add(Elem elem, int x, int y)
	{
		add(elem, true, x, y, false);
	}

	public void addAsync(Elem elem, int x, int y)
	{
		add(elem, true, x, y, true);
	}

	/**
	 * Does nothing unless the panel has a parent; an Elem is removed from this panel, any other
	 * component from its own parent, normally basePane.
	 */
	public void remove(final Component c)
	{
		if (getParent() != null)
			invokeSwing(new Runnable() {
				public void run()
				{
					if (c instanceof Elem)
						GamePanel.super.remove(c);
					else
						c.getParent().remove(c);
					repaint(GamePanel.repaintRate);
				}
			});
	}

/**
 * ゲーム画面上のカード操作がすべて終わるまで待ちます。
 */
	public void sync()
	{
		// getComponents is read on the dispatch thread; the caller then blocks until
		// Elem.syncGroup releases the token, and finally calls Elem.syncView.
		final List<Elem> elems = new ArrayList<Elem>();
		invokeSwing(new Runnable() {
			public void run()
			{
				for (Component c: getComponents())
					if (c instanceof Elem)
						elems.add((Elem)c);
			}
		});
		final Token tok = new Token();
		Elem.syncGroup(elems.toArray(new Elem[elems.size()]), tok);
		tok.acquire();
		Elem.syncView();
	}

/**
 * 指定した msec( ミリ秒)だけ処理を休止(pause)します。
 * 
 * @param msec 休止する時間(ミリ秒)
 * 
 * @see Thread#sleep(long)
 */
	public static void pause(int msec)
	{
		// While auditing, no sleep happens at all; otherwise an interrupt simply ends the pause
		// early.
		if (!Audit.auditing)
			try
			{
				Thread.sleep(msec);
			}
			catch (InterruptedException e)
			{}
	}
}
