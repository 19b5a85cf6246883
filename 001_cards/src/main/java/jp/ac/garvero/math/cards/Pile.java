/*
 * Keeps an ordered list of cards as a Swing component, with index 0 at the bottom and the last
 * card on top, and places card i at the pile's position plus i times the per-card shift (dx, dy),
 * growing its size to cover them and drawing a frame. Most operations that change order or
 * position (shuffle, flip, raise, lower, shift, move) take the executor lock and then the cards
 * list, and queue their card work through runWithExecutorLocks. The synchronous forms then wait on
 * a Token and call syncView. When the pile gets or loses a parent container, its cards are added
 * to or removed from that container on the Swing thread, and clicks go to the registered
 * PileListeners.
 */
package jp.ac.garvero.math.cards;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.event.HierarchyEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * ゲームのコンポーネントとして使用する場合、カードの集まりをこのクラスを使用して
 * 表現する。このクラスにはカードの集まりを上下左右の方向と枚数を指定して表示する
 * 機能や、カードと一括してアニメーションする機能がある。
 */
public class Pile extends Elem {
	
	private static final long serialVersionUID = 1L;
	
	// DEFAULT VALUES
	
	/**
	 *  拾い上げるときの高さ。
	 */
	public static final int DEFAULT_PICK_UP_SHIFT = 15;
	
	/**
	 * 束の枠線の太さ。
	 */
	public static final int DEFAULT_BORDER_WIDTH = -4;
	
	/**
	 * シャッフルのアニメーションの速度（通常のカード操作アニメーションの速度に比べての倍率）。
	 */
	public static final int DEFAULT_SHUFFLE_SPEED_SCALE = 3;
	
	/**
	 * シャッフル時のカードの移動回数。
	 */
	public static final int DEFAULT_SHUFFLE_SHOW_REPEAT = 5;
	
	/**
	 * カードをずらして積み上げる際の、カード一枚ごとの水平方向のずらし量のデフォルト値。
	 */
	public static final double DEFAULT_HORIZONTAL_SHIFT = 0.0;
	
	/**
	 * カードをずらして積み上げる際の、カード一枚ごとの垂直方向のずらし量のデフォルト値。
	 */
	public static final double DEFAULT_VERTICAL_SHIFT = -0.15;
	
	/**
	 * 束の枠線の色。
	 */
	public static final Color DEFAULT_BORDER_COLOR = new Color(80, 120, 80);
	

	// INSTANCE FIELDS
	
	// these are the min widths and heights to be aware
	// of when layouting
	protected int minWidth;
	/**
	 * Card size without the border, taken from the constructor's dimension; layoutCards starts
	 * from these values, so the pile is never laid out smaller than one card.
	 */
	protected int minHeight;

	/**
	 * シャッフル時のアニメーションの速度を減殺する倍率。
	 */
	protected int shuffleSpeedScale = DEFAULT_SHUFFLE_SPEED_SCALE;

	/**
	 * シャッフル時のアニメーションの回数。
	 */
	protected int shuffleShowRepeat = DEFAULT_SHUFFLE_SHOW_REPEAT;

	/**
	 * @label X Displacement
	 */
	protected double dx;

	/**
	 * @label Y Displacement
	 */
	protected double dy;

	/**
	 * @associates <{jp.ac.garvero.math.cards.Card}>
	 */
	protected final List<Card> cards = new ArrayList<Card>();
	

	/**
	 * @associates <{jp.ac.garvero.math.cards.PileListener}>
	 */
	protected final List<PileListener> pileListeners = new ArrayList<PileListener>();

	/**
	 * Incremented only by shuffles of two or more cards.
	 */
	private int shuffleCount = 0;
	
	/**
	 * Incremented when a synchronous shuffle is requested on the event dispatch thread; the
	 * shuffle still proceeds.
	 */
	private int failedAnimationCount = 0;

	/**
	 * カードを取り上げるのに使います。
	 */
	protected int pickUpShift = DEFAULT_PICK_UP_SHIFT;


	// CONSTRUCTORS

	/**
	 * 内部で利用するコンストラクタ。
	 * @param audit 束の作成のログをとる場合は true
	 * @param dim カード一枚の大きさ
	 * @param bw 枠線の太さ
	 * @param dx 水平方向のずらし量
	 * @param dy 垂直方向のずらし量
	 * @param list 束に含ませるカードのリスト
	 */
	Pile(boolean audit, Dimension dim, int bw, double dx, double dy, List<Card> list) {
		// Only a positive border enlarges the component, by 2*bw in each direction: a 70x100 card
		// with bw 3 gives 76x106, while the default -4 leaves it at 70x100.
		super(dim.width + (bw > 0? 2 * bw : 0), dim.height + (bw > 0? 2 * bw : 0));
		borderWidth = bw;
		minWidth = dim.width;
		minHeight = dim.height;
		this.dx = dx;
		this.dy = dy;
		setForeground(DEFAULT_BORDER_COLOR);
		// Not opaque because paintComponent draws only the frame, so whatever lies behind shows
		// through.
		setOpaque(false);
		// Each listed card goes through add(Card), the same path as a later add; a null list gives
		// an empty pile.
		if (list != null) {
			for (Card c : list) {
				add(c);				
			}
		}
		if (audit) {
			Audit.log("NEW " + this);
		}
	}
	
	Pile(boolean audit) {
		// Package-private form that uses every default and lets the caller skip the audit log.
		this(audit, Card.getDefaultSize(), DEFAULT_BORDER_WIDTH, DEFAULT_HORIZONTAL_SHIFT, DEFAULT_VERTICAL_SHIFT, null);
	}

	/**
	 * デフォルトのカードの大きさで作成します。
	 * 枠線の太さとカードの重なり方を指定します。
	 * デフォルトの枠線は {@link #DEFAULT_BORDER_WIDTH}.
	 * @param bw 枠線の太さ
	 * @param dx 水平方向のずらし量
	 * @param dy 垂直方向のずらし量
	 */
	public Pile(int bw, double dx, double dy) {
		this(true, Card.getDefaultSize(), bw, dx, dy, null);
	}

	/**
	 * デフォルトのカードの大きさと、デフォルトのカードの重なり方で作成します。
	 * 標準的なカードの重なり方は {@link #DEFAULT_HORIZONTAL_SHIFT},
	 * {@link #DEFAULT_VERTICAL_SHIFT} で規定されたものです。
	 * 引数は枠線の太さのみ指定することができます。
	 * デフォルトの枠線は {@link #DEFAULT_BORDER_WIDTH}.
	 * @param bw 枠線の太さ
	 */
	public Pile(int bw) {
		this(bw, DEFAULT_HORIZONTAL_SHIFT, DEFAULT_VERTICAL_SHIFT);
	}

	/**
	 * デフォルトのカードの大きさと枠線の太さで作成されます。
	 * カードの重ね方は指定の値となります。
	 * @param dx 水平方向のずらし量
	 * @param dy 垂直方向のずらし量
	 */
	public Pile(double dx, double dy) {
		this(DEFAULT_BORDER_WIDTH, dx, dy);
	}

	/**
	 * デフォルトのカードの大きさと枠線の太さで作成されます。
	 * 標準的なカードの重ね方は {@link #DEFAULT_HORIZONTAL_SHIFT},
	 * {@link #DEFAULT_VERTICAL_SHIFT} で規定されたものです。
	 */
	public Pile() {
		this(DEFAULT_BORDER_WIDTH, DEFAULT_HORIZONTAL_SHIFT, DEFAULT_VERTICAL_SHIFT);
	}

	/**
	 * 束のカードの重なり方を指定して、束を作成します。枠線の太さはデフォルトの値に
	 * なります。束に含むカードを指定することができます。水平方向のずらし量は dx、
	 * 垂直方向のずらし量は dy で指定します。
	 * @param dx 水平方向のずらし量
	 * @param dy 垂直方向のずらし量
	 * @param list 束に含ませるカードのリスト
	 */
	public Pile(double dx, double dy, List<Card> list) {
		this(true, Card.getDefaultSize(), DEFAULT_BORDER_WIDTH, dx, dy, list);
	}

	/**
	 * デフォルトのカードの大きさ、カードの重なり方、枠線の太さで、束を作成します。
	 * 束に含むカードをリストで指定します。
	 * @param list 束に含ませるカードのリスト
	 */
	public Pile(List<Card> list) {
		this(DEFAULT_HORIZONTAL_SHIFT, DEFAULT_VERTICAL_SHIFT, list);
	}


	// SYNCHRONIZATION

	@Override
	public void hierarchyChanged(HierarchyEvent e) {
		// Moves the card components along with the pile. If the parent is unchanged it returns at
		// once, and only PARENT_CHANGED events are acted on.
		final Container parent = getParent();
		if (parent == oldParent) {
			return;
		}
		if ((e.getChangeFlags() & HierarchyEvent.PARENT_CHANGED) != 0) {
			// super.hierarchyChanged sets oldParent to the new parent, so the old one is kept here.
			final Container old = oldParent;
			super.hierarchyChanged(e);
			synchronized (cards) {
				if (cards.isEmpty()) {
					return;
				}
			}
			if (parent == null) {
				if (old != null) {
					// The task walks the pile's cards as they are when it runs, not a copy taken
					// here.
					GamePanel.invokeSwingAsync(new Runnable() {
						public void run() {
							synchronized (cards) {
								for (Card c : cards) {
									old.remove(c);
								}
								old.repaint(GamePanel.repaintRate);
							}
						}
					});
				}
			} else {
				synchronized (cards) {
					int i = 0;
					for (Card c : cards) {
						// Only cards that have never been placed get a position here; cards
						// already located keep their coordinates.
						// i counts every card, so an unplaced card gets its own slot.
						if (!c.located) {
							final Point pos = getCardPosition(i);
							c.located = true;
							c.x = pos.x;
							c.y = pos.y;
						}
						i++;
					}
					// Copy the cards so that the Swing task works on
					// the same group as the pile at this moment.
					final List<Card> list = new ArrayList<Card>(cards);
					GamePanel.invokeSwingAsync(new Runnable() {
						public void run() {
							for (Card c : list) {
								parent.add(c);
							}
							parent.repaint(GamePanel.repaintRate);
						}
					});
				}
			}
		}
	}


	// OVERRIDDN ELEM METHODS

	// For a pile, sync() must sync() the cards too.
	public void sync() {
		// Uses the getCards() copy, so the cards lock is not held while each card syncs; the cards
		// are synced before the pile itself.
		for (Card c : getCards()) {
			c.sync();
		}
		super.sync();
	}


	// BASICS

	public String toString() {
		// Used in Audit log lines, so it shows the object id and the current card count.
		return "Pile #" + objectId + " " + cards.size();
	}


	// POSITION AND LAYOUT

	protected void setPosition(int nx, int ny) {
		synchronized (this) {
			x = nx;
			y = ny;
		}
		// Cards are repositioned without animation so they follow the pile's new coordinates.
		layoutCards(false, 1);
	}

	/**
	 * Stores the new shift, then queues an animated relayout of the cards. With zero or one card
	 * it returns early, because card 0 sits at getCardPosition(0) = (x, y) whatever the shift.
	 */
	private void setShift(double ndx, double ndy, boolean async) {
		// The async form passes no token, so nothing waits on the group.
		Token sync = async? null : new Token();
		synchronized (this) {
			dx = ndx;
			dy = ndy;
		}
		synchronized (getExecutorLock()) {
			synchronized (cards) {
				int num = cards.size();
				if (num <= 1) {
					return;
				}
				runWithExecutorLocks(cards, new Runnable() { // ALWAYS ASYNC
					public void run() {
						layoutCards(true, 1);
						// num is not reassigned after it is read, so the inner class can capture
						// it.
						syncGroup(cards.toArray(new Elem[num]), sync);
					}
				});
			}
		}
		if (sync != null) {
			sync.acquire();
			if (hasView()) {
				syncView();
			}
		}
	}

	/**
	 * 束のカードの重なり方を一括設定する。
	 */
	public void setShift(double dx, double dy) {
		setShift(dx, dy, false);
	}
	
	/**
	 * @see {@link #setShift(double, double)}
	 * This method does not wait for the execution finishing.
	 */
	public void setShiftAsync(double dx, double dy) {
		setShift(dx, dy, true);
	}

	/**
	 * 束の枠線の太さを一括設定する。
	 */
	public synchronized void setBorderWidth(int bw) {
		// Only an actual change queues a view update, using x, y, width and height read under this
		// monitor.
		if (borderWidth != bw) {
			borderWidth = bw;
			if (hasView()) {
				final int xx = x;
				final int yy = y;
				final int ww = width;
				final int hh = height;
				executeAsync(new Runnable() {
					public void run() {
						setViewBounds(xx, yy, ww, hh, bw);
					}
				});
			}
		}
	}

	public synchronized int getBorderWidth() {
		return borderWidth;
	}

	public synchronized int getShuffleCount() {
		return shuffleCount;
	}

	public synchronized int getFailedAnimationCount() {
		return failedAnimationCount;
	}

	// BAISC CARD OPERATIONS

	/**
	 * 束に含まれるカードの枚数を取得する。
	 */
	public int count() {
		synchronized (cards) {
			return cards.size();
		}
	}
	
	/**
	 * 束が空かどうかを調べる。
	 */
	public boolean isEmpty() {
		return count() == 0;
	}
	
	/**
	 * 束に含まれるカードの配列を取得する。カードの順序は保証される。
	 */
	public Card[] getCards() {
		synchronized (cards) {
			// Returns a copy ordered bottom to top; later changes to the pile do not alter it.
			return cards.toArray(new Card[cards.size()]);
		}
	}

	/**
	 * 指定のカードを先頭に、束の先頭側からのカードの部分配列を取得する。カードの順序は
	 * 保証される。
	 * @param start 束に含まれるカード
	 */
	public Card[] getCards(Card start) {
		// Collects start and every card above it, compared by identity. For [A, B, C] and start B
		// the result is [B, C]; if start is not in the pile the array is empty.
		synchronized (cards) {
			List<Card> list = new ArrayList<Card>();
			boolean ok = false;
			for (Card c : cards) {
				if (c == start) {
					ok = true;
				}
				if (ok) {
					list.add(c);
				}
			}
			return list.toArray(new Card[list.size()]);
		}
	}

	/**
	 * 束において指定した場所にあるカードを取得する。
	 * @param index 0から始まる番号
	 */
	public Card getCard(int index) {
		synchronized (cards) {
			// An out-of-range index gives null instead of an exception.
			return 0 <= index && index < cards.size()? cards.get(index) : null;
		}
	}

	/**
	 * Each offset is truncated toward zero. With the defaults dx 0 and dy -0.15, index 6 gives y +
	 * (int) -0.9 = y, and index 7 gives y + (int) -1.05 = y - 1, so the stack rises one pixel
	 * about every seven cards.
	 */
	protected Point getCardPosition(int index) {
		// index : int の範囲をはみ出すことはないと仮定
		return new Point(x + (int) (dx * index), y + (int) (dy * index));
	}

	/**
	 * Position for the index-th card added beyond the current count: with 3 cards, index 0 maps to
	 * slot 3.
	 */
	protected Point getNewCardPosition(int index) {
		synchronized (cards) {
			return getCardPosition(cards.size() + index);
		}
	}

	protected Point getNewCardPosition() {
		return getNewCardPosition(0);
	}

	@Override
	protected void lower(boolean async) {
		// The pile is lowered first, then a queued task lowers each card from bottom to top and
		// relays them. The method waits for that task even in the async form; async only skips
		// syncView.
		synchronized (getExecutorLock()) {
			super.lower(true);
			synchronized (cards) {
				if (!cards.isEmpty()) {
					final Card[] group = getCards();
					final Token sync = new Token();
					runWithExecutorLocks(cards, new Runnable() {
						public void run() {
							for (Card c : group) {
								c.lowerAsync();	// recursive
							}
							// setCardLayers then puts card 0 furthest back.
							layoutCards(false, 1);
							syncGroup(group, sync);
						}
					});
					sync.acquire();
				}
			}
		}
		if (!async && hasView()) {
			syncView();
		}
	}

	@Override
	protected void raise(boolean async) {
		// The token collects one release from the pile's own queue and one from the card group, or
		// from the direct release when the pile is empty.
		final Token sync = new Token();
		synchronized (getExecutorLock()) {
			super.raise(true);
			putRelease(sync);
			synchronized (cards) {
				if (!cards.isEmpty()) {
					final Card[] group = getCards();
					runWithExecutorLocks(cards, new Runnable() {
						public void run() {
							// Only card 0 is raised here; the layoutCards call then runs
							// setCardLayers, which places each later card directly above the one
							// before it.
							group[0].raiseAsync();	// recursive
							layoutCards(false, 1);
							syncGroup(group, sync);
						}
					});
				} else {
					sync.release();
				}
			}
		}
		if (!async) {
			// Two releases are awaited, one from the pile's putRelease and one from the card
			// group, or at once for an empty pile.
			sync.acquire(2);
			if (hasView()) {
				syncView();
			}
		}
	}

	private void setCardLayers(final Card[] group) {
		// Does nothing without a view or cards. The Swing task is queued on card 0's executor
		// between two syncGroup calls on the whole group.
		if (group.length > 0 && hasView()) {
			syncGroup(group);
			group[0].executeAsync(new Runnable() {
				public void run() {
					GamePanel.executeSwing(new Runnable() {
						public void run() {
							// The cards share the pile's container; with no parent the z-order is
							// left alone.
							Container parent = getParent();
							if (parent != null) {
								Card prev = null;
								for (Card c : group) {
									// A card not yet in the container is added first, so
									// getComponentZOrder gives a real index; it returns -1 for a
									// non-child, which the prevOrder check guards against.
									if (c.getParent() != parent) {
										parent.add(c);
									}
									if (prev != null) {
										int curOrder = parent.getComponentZOrder(c);
										int prevOrder = parent.getComponentZOrder(prev);
										// In Swing a lower z-order index is painted on top. If
										// prev is at 2 and c is at 5, c moves to 2 and prev drops
										// to 3, so c covers prev; a card already above prev is
										// left where it is.
										if (prevOrder >= 0 && curOrder > prevOrder) {
											parent.setComponentZOrder(c, prevOrder);
										}
									}
									prev = c;
								}
								parent.repaint(GamePanel.repaintRate);
							}
						}
					});
				}
			});
			syncGroup(group);
		}
	}

	// cards 自身のポインタを更新しない
	/**
	 * 束に含まれるカードの位置を一括更新する。
	 * @param animateCards カードの位置更新をアニメーションする場合は true.
	 * @param scale アニメーション速度を減殺する定数
	 */
	void layoutCards(boolean animateCards, final int scale) {
		// Nothing is laid out until the pile has a position. The queued task sets the layers,
		// moves each card to its slot, and widens the pile to cover them; the view resize is
		// queued afterwards.
		if (!located) {
			return;
		}
		final Token sync = new Token();
		synchronized (getExecutorLock()) {
			synchronized (cards) {
				final Card[] group = getCards();
				runWithExecutorLocks(cards, new Runnable() {
					public void run() {
						int w = minWidth;
						int h = minHeight;
						setCardLayers(group);
						int i = 0;
						for (Card c : cards) {
							Point pos = getCardPosition(i++);
							// Covers the farthest card: with dx 20, three cards and card width 70,
							// the last card is at x + 40, so w = 110; a negative or zero shift
							// leaves minWidth.
							if (w < pos.x - Pile.this.x + c.width) {
								w = pos.x - Pile.this.x + c.width;
							}
							if (h < pos.y - Pile.this.y + c.height) {
								h = pos.y - Pile.this.y + c.height;
							}
							if (animateCards) {
								c.moveElemTo(pos.x, pos.y, false, scale, true);
							} else {
								c.setPosition(pos.x, pos.y);
							}
						}
						syncGroup(group, sync);
						width = w;
						height = h;
					}
				});
				if (hasView()) {
					final int xx = x;
					final int yy = y;
					final int ww = width;
					final int hh = height;
					final int bb = borderWidth;
					executeAsync(new Runnable() {
						public void run() {
							// Waits for the layout task's group sync before resizing the view.
							sync.acquire();
							setViewBounds(xx, yy, ww, hh, bb);
						}
					});
				}
			}
		}
	}


	// PAINTING

	protected void paintComponent(Graphics g) {
		// The absolute value means a negative border, which the constructor does not add to the
		// size, still draws a frame of that many pixels; the default -4 gives 4.
		int b = borderWidth;
		if (b < 0) {
			b = -b;
		}
		// Four filled rectangles of thickness b are drawn in the foreground color, which the
		// constructor sets to DEFAULT_BORDER_COLOR.
		g.setColor(getForeground());
		g.fillRect(0, 0, b, ch);
		g.fillRect(cw - b, 0, b, ch);
		g.fillRect(0, 0, cw, b);
		g.fillRect(0, ch - b, cw, b);
	}


	// CARD COLLECTION

	protected boolean contains(Card c) {
		// Matches by identity, not equals.
		synchronized (cards) {
			for (Card e : cards) {
				if (e == c)
					return true;
			}
			return false;
		}
	}

	protected boolean contains(int number) {
		synchronized (cards) {
			for (Card e : cards) {
				// Null entries are skipped, and the card number is compared.
				if (e != null && e.getNumber() == number)
					return true;
			}
			return false;
		}
	}

	protected boolean contains(Suit s, Rank r) {
		synchronized (cards) {
			for (Card e : cards) {
				// Suit and rank are compared with ==, and null entries are skipped.
				if (e != null && e.suit == s && e.rank == r)
					return true;
			}
			return false;
		}
	}

	public int countJokers() {
		int n = 0;
		synchronized (cards) {
			for (Card c : cards) {
				if (c.isJoker()) {
					n++;
				}
			}
		}
		return n;
	}

	/**
	 * 指定したカードを、束に追加する。非同期では処理されない。
	 * @param c 追加するカード
	 */
	public void add(Card c) {
		// Ownership is handled by the card's addTo. The list and array overloads pass this pile to
		// Card.moveCardsTo, and their async forms differ only in the second-to-last argument.
		c.addTo(this);
	}
	
	/**
	 * リストに含まれるカードを順に、束に追加する。非同期では処理されない。
	 * @param list 追加するカードのリスト
	 */
	public void add(List<Card> list) {
		Card.moveCardsTo(list, 0, 0, true, false, false, 0, false, this);
	}
	
	/**
	 * 配列に含まれるカードを順に、束に追加する。
	 * @param cards 追加するカードの配列
	 */
	public void add(Card[] cards) {
		// Arrays.asList wraps the array, so cards are added in array order.
		add(Arrays.asList(cards));
	}
	
	/**
	 * {@link #add(Card)}　参照。
	 * 非同期で処理される。
	 */
	public void addAsync(Card c) {
		c.addAsyncTo(this);
	}
	
	/**
	 * {@link #add(List)}　参照。
	 * 非同期で処理される。
	 */
	public void addAsync(List<Card> list) {
		Card.moveCardsTo(list, 0, 0, true, false, false, 0, true, this);
	}

	/**
	 * {@link #add(Card[])}　参照。
	 * 非同期で処理される。
	 */
	public void addAsync(Card[] cards) {
		addAsync(Arrays.asList(cards));
	}

	/**
	 * 束から指定のカードを取り除く。
	 * @param c 取り除くカード
	 */
	public void remove(Card c) {
		// A card owned by another pile, or by none, is ignored. The owner check and the release
		// happen under the same STRUCTURE_LOCK.
		synchronized (STRUCTURE_LOCK) {
			if (c.getOwner() == this) {
				c.release();
			}
		}
	}
	
	/**
	 * {@link #remove(Card)} 参照。
	 * 非同期で処理される。
	 */
	public void removeAsync(Card c) {
		synchronized (STRUCTURE_LOCK) {
			if (c.getOwner() == this) {
				c.releaseAsync();
			}
		}
	}
	
	/**
	 * 指定のカードの配列に含まれるカードを束から取り除く。同期では処理される。
	 * @param list 取り除くカードの配列
	 */
	public void remove(Card[] list) {
		// Cards from other piles are dropped silently; the rest are released together in one call.
		List<Card> l = new ArrayList<Card>();
		synchronized (STRUCTURE_LOCK) {
			for (Card c : list) {
				if (c.getOwner() == this) {
					l.add(c);
				}
			}
			Card.releaseCards(this, l);
		}
	}

	/**
	 * {@link #remove(Card[])} 参照。
	 * 非同期で処理される。
	 */
	public void removeAsync(Card[] list) {
		List<Card> l = new ArrayList<Card>();
		synchronized (STRUCTURE_LOCK) {
			for (Card c : list) {
				if (c.getOwner() == this) {
					l.add(c);
				}
			}
			Card.releaseCardsAsync(this, l);
		}
	}

	/**
	 * Snapshots the cards, queues their release when release is true, then queues each card's own
	 * remove on the pile's executor. clear passes true; removing the pile itself passes false.
	 */
	private void removeCards(final boolean release, boolean async) {
		final Token sync = new Token();
		synchronized (getExecutorLock()) {
			final List<Card> group;
			synchronized (STRUCTURE_LOCK) {
				synchronized (cards) {
					// One count per card, matching the single c.remove(sync) made for each card;
					// with an empty pile nothing is counted.
					sync.increment(cards.size());
					group = new ArrayList<Card>(cards);
					if (release) {
						runWithExecutorLocks(group, new Runnable() {
							public void run() {
								Card.releaseCardsAsync(Pile.this, group);
							}
						});
					}
				}
			}
			runWithExecutorLocks(group, new Runnable() {
				public void run() {
					executeAsync(new Runnable() {
						public void run() {
							for (Card c : group) {
								c.remove(sync);
							}
						}
					});
				}
			});
		}
		if (!async) {
			sync.acquireAll();
		}
	}

	/**
	 * 束から全てのカードを一度に取り除く。
	 * これを非同期にした {@link #clearAsync}が用意されている。
	 */
	public void clear() {
		removeCards(true, false);
	}
	
	/**
	 * @see #clear()
	 * 非同期で実行される。
	 */
	public void clearAsync() {
		removeCards(true, true);
	}

	// PILE MOVEMENT

	@Override
	public void remove() {
		removeCards(false, false);
		// The cards are taken away before the pile itself.
		super.remove();
	}

	@Override
	public void removeAsync() {
		removeCards(false, true);
		super.removeAsync();
	}


	// ACCESSS TO THE TOP CARD

	public Card top() {
		synchronized (cards) {
			// The last element is the top card; an empty pile gives null.
			return cards.isEmpty()? null : cards.get(cards.size() - 1);
		}
	}

	/**
	 * The top card leaves the list and loses its owner before any animation, so the animation runs
	 * on a card already outside the pile.
	 */
	private Card doPick(boolean animate, boolean async) {
		final int shift = pickUpShift;
		Card c;
		synchronized (STRUCTURE_LOCK) {
			synchronized (cards) {
				int num = cards.size();
				if (num == 0) {
					Audit.log("PICK " + this + " null");
					return null;
				}
				c = cards.remove(num - 1);
				c.setOwner(null);
				Audit.log("PICK " + this + " " + c);
			}
		}
		if (hasView() && animate) {
			Token sync = new Token();
			final int xx = c.x;
			final int yy = c.y;
			synchronized (getExecutorLock()) {
				synchronized (c.getExecutorLock()) {
					// AWT y grows downward, so with shift 15 and y 100 the card dips to 115 and
					// ends at 85, above its slot.
					c.moveAsyncTo(xx, yy + shift);
					c.moveAsyncTo(xx, yy - shift);
					c.putRelease(sync);
				}
				putRelease(sync);
			}
			if (!async) {
				// Two releases are awaited: the card's after its moves, and the pile's.
				sync.acquire(2);
			}
		}
		return c;
	}

	/**
	 * 束の一番上にあるカードを、束から抜き取る。返り値は除かれたカード。
	 * 束が空の場合は null を返す。
	 */
	public Card pick() {
		return doPick(false, false);
	}
	
	/**
	 * 束の一番上のカードを、少しずらす動きを見せたあと束から取り除く。ゲーム進行に
	 * おいて、プレイヤがこの束からカードを取り去ろうとしたことが視覚的に表現される。
	 * {@link #pick()} とはこの点で異なる。
	 */
	public Card pickUp() {
		return doPick(true, false);
	}

	/**
	 *  {@link #pickUp()} の非同期版。
	 *  @see #pickUp()
	 */
	public Card pickUpAsync() {
		return doPick(true, true);
	}

	/**
	 * 束のカードの順序をすべてランダムにする。
	 * @param async 非同期フラグ。非同期ならば true。
	 */
	public void shuffle(boolean async) {
		synchronized (getExecutorLock()) {
			synchronized (cards) {
				int num = cards.size();
				if (num <= 1) {
					return;	// NOT RECORDED
				}
				// Counted on the event dispatch thread only for the synchronous form.
				if (!async && EventQueue.isDispatchThread()) {
					failedAnimationCount++;
				}
				// Each position p is swapped with a random q from p to the end. For three cards p
				// 0 picks from 0 to 2, p 1 from 1 to 2, and p 2 keeps its card; Randomizer's
				// shared Random makes the order repeatable after setSeed.
				for (int p = 0; p < num; p++) {
					int q = p + Randomizer.nextInt(num - p);
					Card c1 = cards.get(p);
					Card c2 = cards.get(q);
					cards.set(p, c2);
					cards.set(q, c1);
				}
				// Number of visible exchanges: for 52 cards it is 5 + 52/20 + 0 or 1, giving 7 or
				// 8; above 100 cards it is capped at 5 + 5 + 0 or 1.
				final int showRepeat = shuffleShowRepeat + (num > 100? 5 : num / 20) + Randomizer.nextInt(2);
				// Without a view or with zero speed, the cards just snap to their new slots.
				boolean animate = hasView() && getSpeed() > 0;
				if (animate) {
					final Token sync = new Token();
					sync.increment(num);
					runWithExecutorLocks(cards, new Runnable() {
						public void run() {
							layoutCards(true, shuffleSpeedScale);
							for (int repeat = showRepeat; repeat-- > 0; ) {
								int p = Randomizer.nextInt(num);
								// The offset lies in 1 to num-1, so q never equals p: for num 4, p
								// 3 and offset 2, q = 1. This needs num of at least 2, since
								// Random.nextInt(0) throws.
								int q = (p + Randomizer.nextInt(num - 1) + 1) % num;
								Card c1 = cards.get(p);
								Card c2 = cards.get(q);
								// Each shown exchange really swaps the two cards in the list, so
								// the final order includes these swaps on top of the first
								// shuffle.
								cards.set(p, c2);
								cards.set(q, c1);
								Point pPos = getCardPosition(p);
								Point qPos = getCardPosition(q);
								syncGroup(new Elem[]{c1, c2});
								// The pair slides out by 110% of c1's size on the side the stack
								// does not grow: sideways when it spreads mostly vertically,
								// downward otherwise; a width of 70 gives 77.
								if (Math.abs(dx) <= Math.abs(dy)) {
									c1.shiftAsyncTo(pPos.x + c1.width * 11 / 10, pPos.y, shuffleSpeedScale);
									c2.shiftAsyncTo(qPos.x + c1.width * 11 / 10, qPos.y, shuffleSpeedScale);
								} else {
									c1.shiftAsyncTo(pPos.x, pPos.y + c1.height * 11 / 10, shuffleSpeedScale);
									c2.shiftAsyncTo(qPos.x, qPos.y + c1.height * 11 / 10, shuffleSpeedScale);
								}
								layoutCards(true, shuffleSpeedScale);
							}
							// Only the synchronous form releases the token, once per card after
							// its queued moves, matching the earlier increment by num.
							if (!async) {
								for (Card c : cards) {
									c.putRelease(sync);
								}
							}
						}
					});
					if (!async) {
						sync.acquireAll();
					}
				} else {
					layoutCards(false, shuffleSpeedScale);
				}
				shuffleCount++;
				Audit.log("SHUFFLE " + this);
			}
		}
		if (!async && hasView()) {
			syncView();
		}
	}
	
	/**
	 * @see {@link #shuffle(boolean)}.
	 */
	public void shuffle() {
		shuffle(false);
	}
	
	/**
	 * @see {@link #shuffle(boolean)}.
	 * @see {@link #shuffle()}.
	 */
	public void shuffleAsync() {
		shuffle(true);
	}

	/**
	 * 束のカードの順序を逆にし、各カードを裏返す。
	 * @param async 非同期フラグ。非同期ならば true。
	 */
	public void flip(boolean async) {
		final Token sync = new Token();
		synchronized (getExecutorLock()) {
			synchronized (cards) {
				int num = cards.size();
				if (num == 0) {
					return;	// NOT RECORDED
				}
				Card[] tmp = getCards();
				cards.clear();
				for (Card c : tmp) {
					// Inserting each card at the front reverses the list: [A, B, C] becomes [C, B,
					// A].
					cards.add(0, c);
				}
				sync.increment(num);
				runWithExecutorLocks(cards, new Runnable() {
					public void run() {
						Card[] group = getCards();
						for (Card c : cards) {
							c.flipHalf(0);
						}
						// The layers are reordered between the two flipHalf passes.
						setCardLayers(group);
						for (Card c : cards) {
							c.flipHalf(1);
						}
						layoutCards(true, 1);
						for (Card c : cards) {
							c.putRelease(sync);
						}
					}
				});
			}
			if (!async) {
				sync.acquireAll();
			}
		}
		if (!async && hasView()) {
			syncView();
		}
	}

	public void flip() {
		flip(false);
	}

	public void flipAsync() {
		flip(true);
	}

	// 束を移動する
	@Override
	protected void moveElemTo(final int nx, final int ny, boolean raise, int scale, boolean async) {
		// Marks the pile as placed even when it does not move. It stores the new position and
		// captures the old one, the size, the border and the scaled speed for the queued view
		// move.
		int ox, oy, w, h, bw, sp;
		synchronized (this) {
			located = true;
			if (x == nx && y == ny) {
				return;
			}
			ox = x;
			oy = y;
			x = nx;
			y = ny;
			w = width;
			h = height;
			bw = borderWidth;
			sp = getSpeed() * scale;
		}
		final Token sync = new Token();
		synchronized (getExecutorLock()) {
			synchronized (cards) {
				sync.increment(cards.size());
				runWithExecutorLocks(cards, new Runnable() {	// ALWAYS ASYNC
					public void run() {
						int i = 0;
						for (Card c : cards) {
							// The new x and y are already stored, so each card goes to its slot at
							// the destination.
							c.shiftAsyncTo(getCardPosition(i++));
							c.putRelease(sync);
						}
					}
				});
			}
			if (hasView()) {
				execute(new Runnable() {
					public void run() {
						int ncx = nx;
						int ncy = ny;
						int ocx = ox;
						int ocy = oy;
						int ww = w;
						int hh = h;
						// A positive border moves the view's corner outward: with bw 3, a move
						// from (10, 10) to (50, 10) animates the view from (7, 7) to (47, 7), 6
						// pixels larger.
						if (bw > 0) {
							ocx -= bw;
							ocy -= bw;
							ncx -= bw;
							ncy -= bw;
							ww += 2 * bw;
							hh += 2 * bw;
						}
						moveViewTo(ww, hh, ocx, ocy, ncx, ncy, sp, false);
						// After the frame's own move, waits until every card has released the
						// token.
						sync.acquireAll();
					}
				}, async);
			}
		}
	}
	

	// INDEPENDENT CARD MOVEMENT
	
	private void moveCards(Card start, Pile dstPile, boolean async) {
		// Collects start and the cards above it; if start is not in the pile, nothing is moved.
		List<Card> list = new ArrayList<Card>();
		boolean target = false;
		for (Card c : cards) {
			if (c == start) {
				target = true;
			}
			if (target) {
				list.add(c);
			}
		}
		Card.moveCardsTo(list, 0, 0, true, true, true, 1, async, dstPile);
	}

	/**
	 * 指定したカード以降のカードの束を、別の束に移す。
	 * @see {@link #moveCardsAsyncTo(Card, Pile)}.
	 * @param start 束に含まれるカード
	 * @param dstPile 移し先の束
	 */
	public void moveCardsTo(Card start, Pile dstPile) {
		moveCards(start, dstPile, false);
	}
	
	/**
	 * 上記メソッドの非同期実行版。返り値なし。
	 * 
	 * @param start 移動元の束のカード
	 * @param dstPile 移動先の束
	 */
	public void moveCardsAsyncTo(Card start, Pile dstPile) {
		moveCards(start, dstPile, true);
	}

	/**
	 * @deprecated {@link #moveCardsAsyncTo(Card, Pile)}と同じ。
	 */
	@Deprecated
	public void moveCardsAsync(Card start, Pile dstPile) {
		moveCardsAsyncTo(start, dstPile);
	}
	
	public void moveCardsTo(Pile dstPile) {
		// Copies the list so the moves can change the pile's own list while the copy is read.
		Card.moveCardsTo(new ArrayList<Card>(cards), 0, 0, true, true, true, 1, false, dstPile);
	}
	
	/**
	 * @see {@link #moveCardsTo(Pile)}.
	 * 非同期で処理を行う。
	 * @param dstPile 移し先の束
	 */
	public void moveCardsAsyncTo(Pile dstPile) {
		Card.moveCardsTo(new ArrayList<Card>(cards), 0, 0, true, true, true, 1, true, dstPile);
	}


	// MOUSE LISTENING

	public void addPileListener(PileListener l) {
		synchronized (pileListeners) {
			pileListeners.add(l);
		}
	}

	public PileListener[] getPileListeners() {
		synchronized (pileListeners) {
			return pileListeners.toArray(new PileListener[pileListeners.size()]);
		}
	}

	public void removePileListener(PileListener l) {
		synchronized (pileListeners) {
			pileListeners.remove(l);
		}
	}

	@Override
	public void mouseClicked(MouseEvent e) {
		// Works only while the pile is sensitive. One click calls pileSelected and two call
		// pilePicked; higher click counts do nothing. The listener array is a copy, so listeners
		// may register or unregister during dispatch.
		if (isSensitive()) {
			PileListener[] listeners = getPileListeners();
			if (e.getClickCount() == 1) {
				for (PileListener l : listeners) {
					l.pileSelected(new PileEvent(this, e));
				}
			} else if (e.getClickCount() == 2) {
				for (PileListener l : listeners) {
					l.pilePicked(new PileEvent(this, e));
				}
			}
		}
	}
}
