/*
 * Keeps an ordered list of cards for one pile, where index 0 is the back card and the last entry
 * is the top, and draws a frame around them. Each card is placed at the pile origin plus dx and dy
 * times its index, and layoutCards grows the pile's own bounds to cover every card. Adding,
 * shuffling, flipping and moving cards hand a Runnable to execute, while remove and pick lock the
 * pile's executor and then the card list in that order. When the pile is put into a new container,
 * a hierarchy listener adds its cards to that container on the Swing thread.
 */
package jp.ac.garvero.math.graphics;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

/**
 * 置き場のクラスです。
 * トランプのカードを配置、管理するための置き場です。
 */
public class Pile extends Elem {

	/** カードを持ち上げたときの片側の幅 */
	static final int DEFAULT_PICK_UP_SHIFT = 15;
	/** 置き場枠幅の既定値 */
	static final int DEFAULT_BORDER_WIDTH = 4;
	/** シャッフル送り出し速度 */
	static final int DEFAULT_SHUFFLE_SPEED = 4;

	/** 最小幅 */
	protected int minWidth;
	/** 最小高さ */
	protected int minHeight;
	/** カード送り出し速度 */
	protected int shuffleSpeed = DEFAULT_SHUFFLE_SPEED;
	/** オフセット X */
	protected double dx;
	/** オフセット Y */
	protected double dy;
	/** カードリスト */
	protected final ArrayList<Card> cards= new ArrayList<Card>();
	/** カードを持ち上げる場合のずらし幅 */
	protected int pickUpShift = DEFAULT_PICK_UP_SHIFT;
	/** 置き場枠幅 */
	protected int borderWidth = DEFAULT_BORDER_WIDTH;
	/** 前回の親コンテナ */
	private Container oldParent = null;
	/** シャッフル回数をカウントするためのメンバー */
	private int shuffleCount = 0; 

	/**
	 * 置き場の生成者のためのコンストラクター。
	 * <p>親コンテナに追加されたとき、置かれているカードも同じコンテナに追加します。
	 */
	Pile(Dimension dim, double dx, double dy, final List<Card> list) {
		super(dim.width, dim.height);
		// The starting size is kept as a lower bound, so layoutCards never shrinks the pile below
		// it even when it holds no cards.
		minWidth = dim.width;
		minHeight = dim.height;
		this.dx = dx;
		this.dy = dy;
		if (list != null) {
			for (Card c : list) {
				// Cards passed to a constructor take the safe path, which locks a fresh object
				// instead of the card's executor and skips c.sync().
				add(c, true);
			}
		}
		addHierarchyListener(new HierarchyListener() {
			@Override
			public void hierarchyChanged(HierarchyEvent e) {
				final Container parent = getParent();
				// oldParent stops repeated events for the same container from adding the cards
				// again, and a null parent (removal) is ignored.
				if (parent != oldParent && parent != null && (e.getChangeFlags() & HierarchyEvent.PARENT_CHANGED) != 0)  {
					oldParent = parent;
					// lower() runs only after every card has been added to the new parent.
					GamePanel.invokeSwing(new Runnable() {
						@Override
						public void run() {
							synchronized (cards) {
								for (Card c : cards) {
									c.setPosition(parent);
									parent.add(c);
								}
							}
							lower();
						}
					});
				}
			}
		});
	}

	/** 置き場生成者のためのコンストラクター。
	 * 引数 flag はダミーで使用されません。
	 */
	Pile(boolean flag) {
		// The flag is never read, so this gives the same size and offsets as the public
		// no-argument constructor.
		this(Card.getDefaultSize(), 0.0, -0.15, null);
	}
		
	/**
	 * 置き場を新規作成します。
	 * <p>sx, sy には重ねる間隔を与えます。例えば 0.25 は上にあるカードを
	 * 25％見せる設定です。sx, sy がゼロでは重なってしまい、それ以上のカードは
	 * 見えません。
	 *
	 * @param sx 重ねるカードに対するX座標ずらし幅
	 * @param sy 重ねるカードに対するY座標ずらし幅
	 */
	public Pile(double sx, double sy) {
		this(Card.getDefaultSize(), sx, sy, null);
		Check.log("NEW " + this);
	}
		
	/**
	 * 置き場を新規作成します。
	 * <p>ずらし幅は X 方向 0.0、Y 方向 -0.15 です。
	 */
	public Pile() {
		this(Card.getDefaultSize(), 0.0, -0.15, null);
		Check.log("NEW " + this);
	}

	/**
	 * 置き場を新規作成します。
	 * <p>sx, sy には重ねる間隔を与えます。例えば 0.25 は上にあるカードを
	 * 25％見せる設定です。
	 * @param sx 重ねるカードに対するX座標ずらし幅
	 * @param sy 重ねるカードに対するY座標ずらし幅
	 * @param list カードリスト
	 */
	public Pile(double sx, double sy, final List<Card> list) {
		this(Card.getDefaultSize(), sx, sy, list);
		Check.log("NEW " + this);
	}

	/**
	 * 置き場を新規作成します。
	 * <p>ずらし幅は X 方向 0.0、Y 方向 -0.15 です。
	 * <p> カードリストを与えることもできます
	 * @param list カードリスト
	 */
	public Pile(final List<Card> list) {
		this(Card.getDefaultSize(), 0.0, -0.15, list);
		Check.log("NEW " + this);
	}

	/**
	 * 置き場番号とカード枚数を含む文字列を返します
	 */
	public String toString() {
		return "Pile #" + objectId + " " + cards.size();
	}
	
	/**
	 * 感知可能で、かつ置き場に 1 枚以上カードがあれば true を返します
	 */
	public boolean isSensitive() {
		// A sensitive pile with no cards still returns false, so mouseClicked ignores double
		// clicks on an empty pile.
		return sensitive && count() > 0;
	}

	/**
	 * X, Y 方向のずらし幅を再設定する
	 * @param sx X方向ずれ幅
	 * @param sy Y方向ずれ幅
	 */
	void setShift(double sx, double sy) {
		dx = sx;
		dy = sy;
		// An empty pile has nothing to move, so it skips layout and repaint.
		if (!isEmpty()) {
			layoutCards();
			repaint();
		}
	}
	
	/**
	 * シャッフルした回数を返します
	 */
	public int getShuffleCount() {
		return shuffleCount;
	}
	
	/**
	 * 置き場の上に置かれたカードの数を返します
	 */
	public int count() {
		return cards.size();
	}
	
	/**
	 * 置き場が空っぽならtrueを返します
	 */
	public boolean isEmpty() {
		return count() == 0;
	}

	/**
	 * 置き場に置かれたカードの一覧を返します
	 */
	public Card[] getCards() {
		// ArrayList.toArray gives a new array, so later adds and removes do not change what the
		// caller holds.
		return cards.toArray(new Card[cards.size()]);
	}
	
	/**
	 * 指定「以降」のカードを取得します(以降もないなら size==0の空配列)
	 * @param start 「以降」を指定する始点のカード
	 * @return カードの配列
	 */
	public Card[] getCards(Card start) {
		synchronized (cards) {
			ArrayList<Card> list = new ArrayList<Card>();
			boolean ok = false;
			// The start card itself is included. If start is not in this pile, ok never becomes
			// true and the array is empty.
			for (Card c : cards) {
				if (c == start)
					ok = true;
				if (ok)
					list.add(c);
			}
			return list.toArray(new Card[list.size()]);
		}
	}

	/**
	 * 指定番目のカードの位置を返します（0は一番奥）
	 */
	protected Point getCardPosition(int index) {
		// The cast truncates toward zero, so with dy -0.15 index 6 gives y + 0 and index 10 gives
		// y - 1.
		return new Point(x + (int) (dx * index), y + (int) (dy * index));
	}
	
	/**
	 * 新規カードの位置を返します 
	 */
	protected Point getNewCardPosition() {
		// The next card is appended at index size, so its slot is the one just past the current
		// top.
		return getCardPosition(cards.size());
	}

	/**
	 * 置き場のカードをすべて前面に出します
	 */
	@Override
	protected void raise() {
		synchronized (cards) {
			for (Card c : cards) {
				c.raise();
			}
		}
		repaint(GamePanel.repaintRate);
	}

	/**
	 * カード枚数に応じて置き場のサイズを広げます
	 */
	protected void layoutCards() {
		if (located) { // 配置前の場合は、レイアウトは後で
			synchronized(cards) {
				// For example, with minHeight 90, dy 20 and three cards 90 high, the last card
				// sits 40 below y and h becomes 130.
				int w = minWidth;
				int h = minHeight;
				int i = 0;
				Card prev = null;
				for (Card c : cards) {
					Point pos = getCardPosition(i++);
					if (w < pos.x - x + c.width)
						w = pos.x - x + c.width;
					if (h < pos.y - y + c.height)
						h = pos.y - y + c.height;
					c.setPosition(pos);
					// Every card after the first is layered against the card just before it in the
					// list, so drawing order follows list order.
					if (prev != null)
						c.setLayer(prev);
					prev = c;
				}
				width = w;
				height = h;
				setPreferredSize(new Dimension(w, h));
				setComponentBounds(x, y, w, h);
			}
			repaint(GamePanel.repaintRate);
		}
	}

	/**
	 * 置き場のXとYと幅と高さを一度に設定する
	 * @param x X座標
	 * @param y Y座標
	 * @param width 幅
	 * @param height 高さ
	 */
	public void setBounds(int x, int y, int width, int height) {
		super.setBounds(x, y, width, height);
		// Moving or resizing the pile also moves every card to match the new origin.
		layoutCards(); // 置き場位置変更に連動してカード位置を更新
	}

	/**
	 * 置き場のXとYを設定する
	 * @param x X座標
	 * @param y Y座標
	 */
	public void setPosition(int x, int y) {
		super.setPosition(x, y);
		layoutCards();
	}

	/**
	 * 置き場の背景を描く
	 * (緑色の枠線を描く)
	 */
	protected void paintComponent(Graphics g) {
		// Only four strips borderWidth thick are filled, so the inside of the pile stays
		// unpainted.
		g.setColor(new Color(80, 120, 80));		
		g.fillRect(0, 0, borderWidth, height);
		g.fillRect(width - borderWidth, 0, borderWidth, height);
		g.fillRect(0, 0, width, borderWidth);
		g.fillRect(0, height - borderWidth, width, borderWidth);
	}
	
	/**
	 * この置き場に指定カードが配置されているなら true を返す。
	 * 他の置き場に配置中なら、この置き場には配置されていない！ことに注意！！
	 * なのでそのケースでは false が返される。
	 * @param e 存在有無を調べるカード
	 * @return この置き場配下に指定されたカードが存在するなら true
	 */
	protected boolean contains(Card e) {
		return cards.contains(e);
	}
	
	/**
	 * この置き場に指定カードを配置する
	 * @param c 配置するカード
	 */
	public void add(final Card c) {
		add(c, false);
	}
		
	/**
	 * 置き場にカードを追加します。
	 * <p>ただしカードが他の置き場に置いてある場合は無視されます（暗黙の抜き取り無し）
	 * @param c 置き場への追加を行うカード
	 * @param safe スレッドを即座に確保可能（新規生成されたカードなど）なら true を指定
	 */
	protected void add(final Card c, boolean safe) {
		execute(new Runnable() {
			public void run() {
				// A card that already belongs to any pile is ignored. It must be removed from its
				// owner before it can be added here.
				if (c.owner != null) {
					return;
				}
				// A new card cannot be in use yet, so a private lock is enough. Otherwise the
				// card's executor is locked and c.sync() runs before ownership changes.
				Object lock = safe ? new Object() : c.executor;
				synchronized (lock) {
					if (!safe)
						c.sync();
					c.setOwner(Pile.this);
					synchronized (cards) {
						cards.add(c);
						Container parent = getParent();
						// Without a parent the card is not added to any container now, and the
						// hierarchy listener adds it once the pile is placed.
						if (parent != null && parent != c.getParent())
							parent.add(c);
					}
					layoutCards();
					Check.log("ADD " + Pile.this + " " + c);
				}
			}
		}, false);
	}

	/* (非 Javadoc)
	 * @see jp.ac.garvero.math.graphics.Elem#setSize(int, int)
	 */
	public void setSize(int width, int height) {
		super.setSize(width, height);
		synchronized (cards) {
			for (Card c : cards) {
				// Each card is given the pile's new size, not a size of its own.
				c.setSize(width, height);
			}
		}
	}

	/**
	 * 一番上のカードを返します。ただし置き場から抜き取りません
	 * @return 一番上のカード。置き場が空っぽの場合は null
	 */
	public Card top() {
		synchronized (cards) {
			if (cards.isEmpty())
				return null;
			return cards.get(cards.size() - 1);
		}
	}
	
	/**
	 * 置き場をきれいにします。
	 */
	public void clear() {
		// The snapshot is taken first, so every card is detached from the pile before c.remove()
		// runs on it.
		Card[] removed = getCards();
		remove(removed);
		for (Card c : removed)
			c.remove();
	}	

	/**
	 * 置き場からカードを指定し、抜き取ります(1枚用)。
	 * @param c 置き場から抜き取るカード
	 */
	public void remove(Card c) {
		remove(new Card[] { c });
	}

	/**
	 * 置き場からカードを指定し、抜き取ります。
	 * @param list 置き場から抜き取るカードリスト
	 */
	public void remove(Card[] list) {
		// Cards owned by another pile, or by none, are skipped. Layout runs only when at least one
		// card was actually taken out.
		synchronized (executor) {
			synchronized (cards) {
				int count = 0;
				for (Card c : list) {
					if (c.owner == this) {
						count++;
						cards.remove(c);
						c.setOwner(null);
					}
				}
				if (count > 0)
					layoutCards();
			}
			repaint(GamePanel.repaintRate);
		}
	}
	
	/**
	 * 置き場の一番上のカードを１枚抜き取ります。
	 */
	public Card pick() {
		synchronized (executor) {
			// sync() runs before the top card is read.
			sync();
			Card c;
			synchronized (cards) {
				if (cards.isEmpty())
					return null;
				c = cards.remove(cards.size() - 1);
				c.setOwner(null);
				layoutCards();
			}
			Check.log("PICK " + this + " " + c);
			repaint(GamePanel.repaintRate);
			return c;
		}
	}

	/**
	 * 指定したやり方で置き場からカードを持ち上げます。
	 * @param async 非同期で処理する場合は true を指定
	 * @return 持ち上げたカード。置き場が空っぽの場合は null を返します。
	 */
	public Card pickUp(boolean async) {
		Card c = pick();
		// No animation happens while Check.checking is set. The card moves down by pickUpShift and
		// then to pickUpShift above where it started, so with the default 15 it ends 15 pixels
		// higher.
		if (c != null && !Check.checking) {
			// 上下に少し動かして持ち上げる動作を見せる
			int yy = c.getY();
			// Both moves are requested while holding the card's executor lock.
			synchronized (c.executor) {
				c.moveTo(null, c.getX(), yy + pickUpShift, true, 1, async);
				c.moveTo(null, c.getX(), yy - pickUpShift, true, 1, async);
			}
		}
		return c;
	}

	/**
	 * 置き場の一番上のカードを同期処理で持ち上げ、最初の動作状態までを完了して値を返します。
	 * @return 持ち上げたカード。置き場が空っぽの場合は null を返します。
	 */
	public Card pickUp() {
		return pickUp(false);
	}
	
	/**
	 * 置き場の一番上のカードを非同期処理で持ち上げ、最初の動きを終えずに直ちに値を返します。
	 * @return 持ち上げたカード。置き場が空っぽの場合は null を返します。
	 */
	public Card pickUpAsync() {
		return pickUp(true);
	}

	/**
	 * 置き場のカードを指定したやり方でシャッフルします。
	 * @param async 次の処理とバッティングしないよう流れを作る場合は true
	 */
	public void shuffle(boolean async) {
		execute(new Runnable() {
			public void run() {
				Container panel = getParent();
				synchronized (cards) {
					for (Card c : cards)
						c.raise();
					int ssp = shuffleSpeed;
					int num = cards.size();
					// With zero or one card, run returns here before the count is increased, so
					// such a call is not counted by getShuffleCount.
					if (num <= 1)
						return;
					// Ten random swaps per card are made, for example 520 for 52 cards.
					for (int i = 0; i < 10 * num; i++) {
						int p = Randomizer.nextInt(num);
						// The added offset lies in 1..num-1, so q never equals p. For num 5, p 4
						// and a draw of 3 give q = (4+3+1)%5 = 3.
						int q = (p + Randomizer.nextInt(num - 1) + 1) % num;
						Card tmp = cards.get(p);
						if (panel != null) {
							// Only swaps that touch the top card, plus every hundredth swap, are
							// animated, and only when the pile has a parent.
							if (p == num - 1 || q == num - 1 || i % 100 == 0) {
								// The card slides out sideways by width+20 when the fan is mostly
								// vertical, otherwise downward by height+20, and then into slot q.
								if (Math.abs(dx) <= Math.abs(dy)) {
									tmp.moveTo(Pile.this, tmp.x + width + 20, tmp.y, ssp);
								} else {
									tmp.moveTo(Pile.this, tmp.x, tmp.y + height + 20, ssp);
								}
								tmp.setLayer(cards.get(q));
								tmp.moveTo(Pile.this, getCardPosition(q), ssp);
								tmp.sync();
								layoutCards();
							}
						}
						// The swap in the list happens whether or not it was animated.
						cards.set(p, cards.get(q));
						cards.set(q, tmp);
					}
					for (Card c : cards)
						c.sync();
				}
				layoutCards();
				// Reached only when at least two cards were shuffled.
				shuffleCount++;
				Check.log("SHUFFLE " + Pile.this);
			}
		}, async);
	}

	/**
	 * 置き場のカードを同期処理でシャッフルします（終了後に次の処理が走る）。
	 */
	public void shuffle() {
		shuffle(false);
	}

	/**
	 * 置き場のカードを非同期処理でシャッフルします（終了を待たずに次の処理に流れる）
	 */
	public void shuffleAsync() {
		shuffle(true);
	}
	
	/**
	 * 置き場のカードを裏返します。
	 * @param async 次の処理とバッティングしないような流れ規制をする場合は true を指定
	 */
	public void flip(boolean async) {
		execute(new Runnable() {
			public void run() {
				synchronized (cards) {
					for (Card c : cards) {
						// Every card is half-flipped and synced before the list is reordered, so
						// the reordering happens while the cards are mid-turn.
						c.flipHalf(0, true);
					}
					for (Card c : cards)
						c.sync();
					int num = cards.size();
					Card[] a = cards.toArray(new Card[num]);
					cards.clear();
					for (Card c : a) {
						// Inserting each card at index 0 reverses the order, so [A, B, C] becomes
						// [C, B, A], as when a stack is turned over.
						cards.add(0, c);
					}
					layoutCards();
					for (Card c : cards) {
						c.flipHalf(1, true);
					}
					for (Card c : cards)
						c.sync();
				}
				repaint(GamePanel.repaintRate);
			}
		}, async);
	}

	/**
	 * 置き場のカードを同期処理で裏返します（終了後に次の処理が走る）。
	 */
	public void flip() {
		flip(false);
	}
	
	/**
	 * この置き場のカードを非同期処理で裏返します。
	 */
	public void flipAsync() {
		flip(true);
	}

	/**
	 * 置き場の指定したカード「以降」のカードを別の置き場に移動する（同期処理）
	 * @param start 起点のカード
	 * @param p 移動先の置き場
	 */
	public void moveCards(Card start, Pile p) {
		moveCards(start, p, false);
	}
	
	/**
	 * 置き場の指定したカード「以降」のカードを別の置き場に移動する
	 * @param start 起点のカード
	 * @param p 移動先の置き場
	 * @param async 非同期処理なら true
	 */
	public void moveCards(Card start, Pile p, boolean async) {
		execute(new Runnable() {
			public void run() {
				ArrayList<Card> list = new ArrayList<Card>();
				synchronized (cards) {
					int num = cards.size();
					boolean upper = false;
					// The start card and every card above it are collected. If start is not in
					// this pile, nothing moves.
					for (int i = 0; i < num; i++) {
						Card c = cards.get(i);
						if (c == start)
							upper = true;
						if (upper){
							list.add(c);
						}
					}
					for (Card c : list) {
						cards.remove(c);
						// Owners are cleared before the cards are handed to p.add, because add
						// ignores cards that still have an owner.
						c.setOwner(null);
					}
				}
				layoutCards();
				// Target slots start at p's current card count, so the moved cards line up after
				// p's existing top card.
				int n = p.cards.size();
				for (Card c : list){
					c.moveAsyncTo(p.getCardPosition(n++));
				}
				for (Card c : list) {
					c.sync();
					// Each card is added to p only after its own move has finished through sync().
					p.add(c);
				}
			}
		}, async);
	}
	/**
	 * ダブルクリックで置き場の一番上のカードを非同期処理で持ち上げます。
	 * シフトキーが押されていると非同期処理で裏返し、
	 * コントロールキーが押されているとカードを前面に出します。
	 */
	public void mouseClicked(MouseEvent e) {
		// Shift takes priority over Control when both are held.
		if (isSensitive() && e.getClickCount() == 2) {
			if (e.isShiftDown()) {
				flipAsync();
			} else if (e.isControlDown()) {
				raise();
				repaint(GamePanel.repaintRate);
			} else {
				pickUpAsync();
			}
		}
	}
}
