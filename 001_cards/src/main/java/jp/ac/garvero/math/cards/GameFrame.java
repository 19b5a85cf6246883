package jp.ac.garvero.math.cards;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JSeparator;

/**
 * ゲーム画面のウインドウです。<br>
 * このクラスは内部にゲーム画面のための {@link GamePanel} を持っています。<br>
 * ユーザはこの {@link GamePanel} を用いて {@link Card}、 {@link Pile}、{@link Action}、および {@link CardHolder}
 * を画面上に配置します。
 * 
 * @see Card
 * @see Pile
 * @see Action
 * @see CardHolder
 * @see CardView
 * @see CardGame
 */
public class GameFrame extends JFrame
  implements ActionListener, ItemListener
{
	private static final long serialVersionUID = 1L;
	private JMenuBar menuBar;
	private GamePanel panel;
	private int objectId;

/**
 * タイトル、ゲームパネル {@link GamePanel}、およびサイズを指定してインスタンスを生成します。
 * {@link GamePanel} が {@code null} の場合は新しい {@link GamePanel} を生成します。
 * <p>
 * このクラスのインスタンスはユーザが生成する必要はなく、{@link CardGame} の内部で自動的に生成されます。
 * 
 * @param title ウインドウのタイトル
 * @param gamePanel 割り当てる {@link GamePanel}（ {@code null} の場合は新しく生成されます）
 * @param width ゲーム画面の幅
 * @param height ゲーム画面の高さ
 */
	public GameFrame(String title, GamePanel gamePanel, int width, int height)
	{
		super(title);
		panel = gamePanel;
		init(width, height);
	}

/**
 * タイトル、およびサイズを指定してインスタンスを生成します。
 * <p>
 * このクラスのインスタンスはユーザが生成する必要はなく、{@link CardGame} の内部で自動的に生成されます。
 * 
 * @param title ウインドウのタイトル
 * @param width ゲーム画面の幅
 * @param height ゲーム画面の高さ
 */
	public GameFrame(String title, int width, int height)
	{
		this(title, null, width, height);
	}

/**
 * ゲームパネル {@link GamePanel} を指定してインスタンスを生成します。<br>
 * {@link GamePanel} が {@code null} の場合は新しい {@link GamePanel} を生成します。
 * <p>
 * このクラスのインスタンスはユーザが生成する必要はなく、{@link CardGame} の内部で自動的に生成されます。
 * 
 * @param title ウインドウのタイトル
 * @param panel 割り当てる {@link GamePanel}（{@code null} の場合は新しく生成されます）
 */
	public GameFrame(String title, GamePanel panel)
	{
		this(title, panel, 0, 0);
	}

/**
 * 空のインスタンスを生成します。
 * <p>
 * このクラスのインスタンスはユーザが生成する必要はなく、{@link CardGame} の内部で自動的に生成されます。
 * 
 * @param title ウインドウのタイトル
 */
	public GameFrame(String title)
	{
		this(title, null, 0, 0);
	}

/**
 * ゲームパネル {@link GamePanel} を指定してインスタンスを生成します。<br>
 * {@link GamePanel} が {@code null} の場合は新しい {@link GamePanel} を生成します。
 * <p>
 * このクラスのインスタンスはユーザが生成する必要はなく、{@link CardGame} の内部で自動的に生成されます。
 * 
 * @param panel 割り当てる {@link GamePanel}（{@code null} の場合は新しく生成されます）
 */
	public GameFrame(GamePanel panel)
	{
		this("Card Game", panel, 0, 0);
	}

/**
 * サイズを指定してインスタンスを生成します。
 * <p>
 * このクラスのインスタンスはユーザが生成する必要はなく、{@link CardGame} の内部で自動的に生成されます。
 * 
 * @param width ゲーム画面の幅
 * @param height ゲーム画面の高さ
 */
	public GameFrame(int width, int height)
	{
		this("Card Game", null, width, height);
	}

/**
 * 空のインスタンスを生成します。
 * <p>
 * このクラスのインスタンスはユーザが生成する必要はなく、{@link CardGame} の内部で自動的に生成されます。
 * 
 */
	public GameFrame()
	{
		this(0, 0);
	}

	private void init(int width, int height)
	{
		// A null panel is replaced by a default GamePanel, which is 800 by 600.
		if (panel == null)
			panel = new GamePanel();
		this.getContentPane().add(panel);
		// Only a positive width and height override the panel's preferred size. The 0 passed by
		// the shorter constructors keeps the panel's own size.
		if (width > 0 && height > 0)
			panel.setPreferredSize(new Dimension(width, height));
		super.setIconImage(CardView.loadImage("images/logoicon.png"));
		super.setDefaultCloseOperation(EXIT_ON_CLOSE);
		// The menu bar is set before pack() so the packed window leaves room for it. setVisible
		// follows pack so the window opens at its final size.
		addMenuBar();
		pack();
		setVisible(true);
		// objectId is assigned only here, so toString() gives "GameFrame #0" until construction
		// reaches this line. The log entry below needs it set first.
		objectId = Audit.getObjectId(this);
		Audit.log("NEW " + this);
	}
	
	public String toString()
	{
		return "GameFrame #" + objectId;
	}

/**
 * このウインドウのゲームパネル {@link GamePanel} を取得します。
 * <p> 
 * 実行制御のためにゲームパネルが必要となる可能性があります。
 * 通常は、配置するものとして {@link Card}、 {@link Pile}、{@link Action}
 * およびそれらの子コンポーネント以外を使用することはありません。
 *  
 * @return このウインドウのゲームパネル
 */
	public GamePanel getGamePanel()
	{
		return panel;
	}

/**
 * このウインドウのゲームパネル {@link GamePanel} を設定します。
 * <p>
 * 実行環境の変更に利用されます。
 * 通常の利用ではこのメソッドを使用しないでください。
 * 
 * @param panel このウインドウに割り当てるゲームパネル {@link GamePanel}（ {@code null} であってはいけません）
 */
	public void setGamePanel(GamePanel panel)
	{
		// The panel replaces the whole content pane, so the previous panel and everything added to
		// it stop being shown. Swing rejects a null content pane.
		this.panel = panel;
		super.setContentPane(panel);
	}

/**
 * このウインドウの実行速度を取得します。
 * <p> 
 * 実行制御のために利用されます。
 * 通常は実行速度の設定のみを用いれば充分であり、実行速度の取得は使用しません。
 *  
 * @return このウインドウの実行速度
 */
	public int getSpeed()
	{
		return panel.speed;
	}

/**
 * このウインドウの実行速度を設定します。
 * <p>実行速度は、1秒あたりの動作回数を示しています。
 * すなわち、カードの移動、回転などは通常の実行時には1秒間に 最大 {@code speed} 回動作します。
 * {@code speed} = 0 とすると、カードの移動、回転はアニメーションを 伴わず直ちに完了します。
 * <p>
 * デフォルトの実行速度は 500 です。デフォルトでは、通常の実行速度は 抑えられているため、必要に応じて 0 または高い {@code speed} の値を
 * 設定すると良いでしょう。
 * <p>
 * 実行速度はウインドウごとに 4 種類が用意されています。
 * これらの実行速度は、このウインドウのメニューバーからユーザの選択により 変更することができます。
 * <ul>
 * <li>低速: 125
 * <li>標準: 500
 * <li>高速: 2000
 * <li>超高速: 0
 * </ul>
 * 
 * @param speed 実行速度、1秒あたりのアニメーションの回数を入力
 */
	public void setSpeed(int speed)
	{
		panel.setSpeed(speed);
	}

/**
 * このウインドウのゲームパネル {@link GamePanel} にコンポーネント {@code c} を追加します。<br>
 * コンポーネントとして {@link Card}、 {@link Pile}、{@link Action} を配置する場合は、
 * 配置位置の指定のない {@code add} メソッドを用いると便利です。
 * 
 * @param c 追加するコンポーネント（ {@code null} であってはいけません）
 * @return 追加されたコンポーネント {@code c}
 * 
 * @see Container#add(Component)
 * @see GamePanel#add(Component)
 */
	public Component add(Component c)
	{
		return panel.add(c);
	}

/**
 * このウインドウのゲームパネル {@link GamePanel} の位置 {@code (x, y)} にコンポーネント {@code c} を追加します。
 * <p> ピクセル座標上の (10, 20) にコンポーネントを追加する例を以下に 示します。
 * 
 * <pre>
 * <code>
 * gameFrame.add(component, 10, 20);
 * </code>
 * </pre>
 * 
 * @param c 追加するコンポーネント（ {@code null} であってはいけません）
 * @param x このウインドウのゲームパネル {@link GamePanel} 上の 表示位置 x 座標
 * @param y このウインドウのゲームパネル {@link GamePanel} 上の 表示位置 y 座標
 * @return 追加されたコンポーネント {@code c}
 * 
 * @see Container#add(Component)
 * @see GamePanel#add(Component, int, int)
 */
	public Component add(Component c, int x, int y)
	{
		return panel.add(c, x, y);
	}

/**
 * このウインドウのゲームパネル {@link GamePanel} に {@link Elem} {@code elem} を追加します。<br>
 * 位置が未設定の {@code elem} は、このウインドウのゲームパネル {@link GamePanel} の中央に
 * 配置されます。Elem のピクセル座標は Elem の左上端です。
 * 
 * @param elem 追加する {@link Elem}（ {@code null} であってはいけません）
 * 
 * @see GamePanel#add(Elem)
 */
	public void add(Elem elem)
	{
		panel.add(elem);
	}

/**
 * このウインドウのゲームパネル {@link GamePanel} に {@link Elem} {@code elem} を非同期に 追加します。
 * <p> ユーザが {@link CardGame#executorFor(Object...) CardGame.executorFor} を使用している場合、このメソッドを使うと
 * カードの追加にかかる待ちが全体の実行を妨げません。ただし、このメソッド ではカードの投入順番が保証されません。
 * @param elem 追加する {@link Elem}（ {@code null} であってはいけません）
 * 
 * @see CardGame#executorFor(Object...)
 * @see GamePanel#addAsync(Elem)
 */
	public void addAsync(Elem elem)
	{
		panel.addAsync(elem);
	}

/**
 * このウインドウのゲームパネル {@link GamePanel} の位置 {@code (x, y)} に {@link Elem} {@code elem} を追加します。<br>
 * このメソッドは {@code elem} をこのウインドウのゲームパネル {@link GamePanel} の位置 {@code (x,
 * y)} に配置します。Elem のピクセル座標は Elem の左上端です。
 * 
 * @param elem 追加する {@link Elem}（ {@code null} であってはいけません）
 * @param x このウインドウのゲームパネル {@link GamePanel} 上の 表示位置 x 座標
 * @param y このウインドウのゲームパネル {@link GamePanel} 上の 表示位置 y 座標
 * 
 * @see GamePanel#add(Elem, int, int)
 */
	public void add(Elem elem, int x, int y)
	{
		panel.add(elem, x, y);
	}

/**
 * このウインドウのゲームパネル {@link GamePanel} の位置 {@code (x, y)} に {@link Elem} {@code elem} を非同期に追加します。
 * <p> ユーザが {@link CardGame#executorFor(Object...) CardGame.executorFor} を使用している場合、このメソッドを使うと
 * カードの追加にかかる待ちが全体の実行を妨げません。ただし、このメソッド ではカードの投入順番が保証されません。
 * 
 * @param elem 追加する {@link Elem}（ {@code null} であってはいけません）
 * @param x このウインドウのゲームパネル {@link GamePanel} 上の 表示位置 x 座標
 * @param y このウインドウのゲームパネル {@link GamePanel} 上の 表示位置 y 座標
 * 
 * @see CardGame#executorFor(Object...)
 * @see GamePanel#addAsync(Elem, int, int)
 */
	public void addAsync(Elem elem, int x, int y)
	{
		panel.addAsync(elem, x, y);
	}

/**
 * このウインドウのゲームパネル {@link GamePanel} からコンポーネント {@code c} を削除します。
 * 
 * @param c 削除するコンポーネント（ {@code null} であってはいけません）
 * 
 * @see Container#remove(Component)
 * @see GamePanel#remove(Component)
 */
	public void remove(Component c)
	{
		panel.remove(c);
	}

/**
 * 指定した msec (ミリ秒)だけ処理を休止(pause)します。
 * 
 * @param msec 休止する時間(ミリ秒)
 * 
 * @see Thread#sleep(long)
 */
	public static void pause(int msec)
	{
		GamePanel.pause(msec);
	}

/**
 * ウインドウ上でのカード操作がすべて終わるまで待ちます。
 * 
 * @see GamePanel#sync()
 */
	public void sync()
	{
		panel.sync();
	}

	/**
	 * Insertion order fixes the menu order of the speeds 125, 500, 2000 and 0. Keys are the menu
	 * labels, and itemStateChanged looks speeds up by button text, so a key and its item text must
	 * match exactly.
	 */
	private final Map<String, Integer> speedMap = new LinkedHashMap<String, Integer>();

	private void addMenuBar()
	{
		// Under auditing no menu is built and speedMap stays empty, so only setSpeed can change
		// the speed.
		if (Audit.auditing)
			return;
		speedMap.put("低速", 125);
		speedMap.put("標準", GamePanel.DEFAULT_SPEED);
		speedMap.put("高速", 2000);
		speedMap.put("超高速", 0);
		JMenu control = new JMenu("コントロール");
		ButtonGroup group = new ButtonGroup();
		for (String s: speedMap.keySet())
		{
			JRadioButtonMenuItem item = new JRadioButtonMenuItem(s);
			control.add(item);
			group.add(item);
			item.addItemListener(this);
			// Selecting after the listener is attached fires itemStateChanged, which sets the
			// panel speed to 500 at start. A different speed already set on a panel passed to the
			// constructor is overwritten here.
			if (s.equals("標準"))
				item.setSelected(true);
		}
		control.add(new JSeparator());
		JMenuItem quit = new JMenuItem("終了");
		control.add(quit);
		quit.addActionListener(this);
		menuBar = new JMenuBar();
		menuBar.add(control);
		this.setJMenuBar(menuBar);
	}

	public void itemStateChanged(ItemEvent e)
	{
		// Each change in the radio group fires for the item being deselected as well as the one
		// selected. Only the selected one sets the speed.
		AbstractButton button = (AbstractButton)e.getItem();
		if (button.isSelected())
		{
			Integer speed = speedMap.get(button.getText());
			// Button text with no entry in speedMap is ignored.
			if (speed != null)
				panel.setSpeed(speed);
		}
	}

	public void actionPerformed(ActionEvent e)
	{
		// Only the quit item is registered with this listener, so any action here ends the whole
		// JVM, not just this window.
		System.exit(0); // 終了
	}
}
