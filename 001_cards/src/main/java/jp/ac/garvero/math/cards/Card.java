/*
 * Models one playing card as a drawable element whose number encodes suit and rank, with numbers
 * from JOKER upward meaning a joker. Turning over is animated by a shared Animator that moves
 * flipAngle between 0 (back) and 180 (face) and squeezes the drawn height by the cosine of that
 * angle; paintComponent picks face or back from the angle, not from facedUp. Every move and pile
 * transfer goes through moveCardsTo, which detaches cards from their owners, appends them to a
 * destination pile, queues layouts and animations under executor locks, and waits on tokens unless
 * asked to run asynchronously. Mouse handlers drag, drop and flip cards, or hand the events to
 * CardListener objects and to the owning pile.
 */
package jp.ac.garvero.math.cards;

import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

public class Card extends Elem {

	private static final long serialVersionUID = 1L;

	/**
	 * Fallbacks used at construction for a null view and for non-positive sizes; getPreferredSize
	 * also reads defaultSize whenever no preferred size is set.
	 */
	protected static CardView defaultView = new CardView();
	protected static Dimension defaultSize = CardView.getDefaultSize();
    
    public static final int JOKER       = 52;
    public static final int EXTRA_JOKER = 53;
    
    public final int number;
    public final Suit suit;
    public final Rank rank;
    
    /**
     * facedUp is the logical side and changes at once in setFace and flipHalf, while flipAngle
     * trails behind it through the animation.
     */
    protected boolean facedUp;
    protected CardView view;
    protected Image faceImage;
    protected Image backImage;
    
    protected boolean sticky;
    protected final List<CardListener> cardListeners = new ArrayList<CardListener>();
    
    /**
     * 0 shows the back and 180 the face; isShowingFace switches only above 90, so exactly 90 still
     * draws the back.
     */
    private int flipAngle = 0;

    /**
     * Decodes number as (suit number - 1) * numRanks + (rank number - 1). Example: suit number 2
     * and rank number 3 give numRanks + 2, and the division and remainder below recover 2 and 3.
     * Numbers of JOKER or more leave suit and rank null.
     */
    public Card(
            int number,
            int width,  int height,
            CardView view,
            Image faceImage, Image backImage)
    {
        super(width, height);
        this.number = number;
        int numRanks = Rank.values().length;
        suit = (number < JOKER)
                ? Suit.suitOf(number / numRanks + 1)
                : null;
        rank = (number < JOKER)
                ? Rank.rankOf(number % numRanks + 1)
                : null;
        // The view is settled before the images, so that any missing image is loaded through the
        // chosen view.
        if (view == null)
            view = defaultView;
        this.view = view;
        if (faceImage == null)
            faceImage = view.loadFaceImage(this);
        this.faceImage = faceImage;
        if (backImage == null)
            backImage = view.loadBackImage(this);
        this.backImage = backImage;
        // Non-positive sizes fall back to the default size as it stands at construction time.
        this.width  = (width  > 0) ? width  : defaultSize.width;
        this.height = (height > 0) ? height : defaultSize.height;
        setPreferredSize(new Dimension(this.width, this.height));
        Audit.log("NEW " + this);
    }
    public Card(
            Suit suit, Rank rank,
            int width, int height,
            CardView view)
    {
        this(getCardNumber(suit, rank), width, height, view, null, null);
    }
    public Card(
            Suit suit, Rank rank,
            int width, int height,
            Image backImage)
    {
        this(getCardNumber(suit, rank), width, height, null, null, backImage);
    }
    public Card(
            Suit suit, Rank rank,
            CardView view)
    {
        this(getCardNumber(suit, rank), 0, 0, view, null, null);
    }
    public Card(Suit suit, Rank rank, Image backImage) {
        this(getCardNumber(suit, rank), 0, 0, null, null, backImage);
    }
    public Card(Suit suit, Rank rank, int width, int height) {
        this(getCardNumber(suit, rank), width, height, null, null, null);
    }
    public Card(Suit suit, Rank rank) {
        this(suit, rank, 0, 0);
    }
    public Card(int width, int height) {
        this(JOKER, width, height);
    }
    public Card() {
        this(JOKER, 0, 0);
    }
    public Card(int number, Image backImage) {
        this(number, 0, 0, null, null, backImage);
    }
    public Card(int number, int width, int height) {
        this(number, width, height, null, null, null);
    }
    public Card(int number) {
        this(number, 0, 0);
    }
    
    /**
     * Inverse of the constructor's decoding; a null suit or a null rank yields JOKER, so such a
     * card becomes a joker.
     */
    public static int getCardNumber(Suit suit, Rank rank) {
        return (suit == null || rank == null)
                ? JOKER
                : (suit.getNumber() - 1) * Rank.values().length + rank.getNumber() - 1;
    }
    
    /**
     * Jokers get a fixed name; every other card joins its suit name and rank name with a
     * connecting character.
     */
    public String getName() {
        return (suit == null)
                ? "\u30b8\u30e7\u30fc\u30ab\u30fc"
                : (suit.getName() + "\u306e" + rank.getName());
    }
    
    public String toString() {
        return
                "Card #" + objectId
                + " " + (isJoker()
                        ? "JOKER"
                        : (suit + " " + rank));
    }
    
    /**
     * Compares suit and rank only, so two jokers are equal. This overloads rather than overrides
     * equals(Object), so collection methods such as List.remove still match cards by identity.
     */
    public boolean equals(Card c) {
        return c.suit == suit && c.rank == rank;
    }
    
    public static CardView getDefaultView() {
        return defaultView;
    }
    public static void setDefaultView(CardView view) {
        defaultView = view;
    }
    
    public static Dimension getDefaultSize() {
        return defaultSize;
    }
    public static void setDefaultSize(Dimension dim) {
        defaultSize = dim;
    }
    public static void setDefaultSize(int width, int height) {
        defaultSize = new Dimension(width, height);
    }
    /**
     * Uses the explicitly set preferred size, which the constructor always sets, and otherwise the
     * current default size.
     */
    public Dimension getPreferredSize() {
        if (isPreferredSizeSet())
            return super.getPreferredSize();
        else
            return getDefaultSize();
    }
    
    public final int getNumber() {
        return number;
    }
    public Pile getPile() {
        return owner;
    }
    
    public boolean isJoker() {
        return suit == null;
    }
    /**
     * Counts the ace as a picture card along with jack, queen and king; a joker returns false
     * because its rank is null.
     */
    public boolean isPictureCard() {
        return rank == Rank.JACK
                || rank == Rank.QUEEN
                || rank == Rank.KING
                || rank == Rank.ACE;
    }
    
    /**
     * Both colour tests return false for a joker, whose suit is null.
     */
    public boolean isBlack() {
        return suit == Suit.SPADES || suit == Suit.CLUBS;
    }
    public boolean isRed() {
        return suit == Suit.HEARTS || suit == Suit.DIAMONDS;
    }
    
    public synchronized boolean isFacedDown() {
        return !facedUp;
    }
    public synchronized boolean isFacedUp() {
        return facedUp;
    }
    
    public boolean isShowingFace() {
        return flipAngle > 90;
    }
    public boolean isShowingBack() {
        return !isShowingFace();
    }
    
    /**
     * Draws nothing until the card has a parent. The side drawn follows the animated angle and
     * switches when it crosses 90, so the old side shows during the first half of a flip.
     */
    protected void paintComponent(Graphics g) {
        if (getParent() == null)
            return;
        if (isShowingFace())
            view.drawFace(this, g);
        else
            view.drawBack(this, g);
    }
    
    // Shrinks the height by the flip angle to show the card turning over.
    protected void setViewBounds(int x, int y, int w, int h, int bw) {
        // Example: h = 100 at 60 degrees gives hh = 50, and y moves down by (100 - 50) / 2 = 25,
        // so the card turns about its middle.
        int hh = round(Math.abs(h * Math.cos(Math.toRadians(flipAngle))));
        y += (h - hh) / 2;
        super.setViewBounds(x, y, w, hh, bw);
    }

    /**
     * Each step moves flipAngle linearly from oa to na. Example: oa 0, na 180 and totalTicks 10
     * give 90 at tick 5; at tick 10 the angle is set exactly to na and step returns false as the
     * final step. With totalTicks 0, the first step jumps straight to na.
     */
    private final Animator turner = new Animator() {
        public boolean step() {
            boolean finished =  tick >= totalTicks;
            if (finished)
                flipAngle = na;
            else
                flipAngle = round(oa + (double)(na - oa) * tick / totalTicks);

            int hh = round(Math.abs(h * Math.cos(Math.toRadians(flipAngle))));
            int yy = ny + (h - hh) / 2;
            // hh is already shrunk, so Card's own setViewBounds, which would shrink it again, is
            // passed by.
            Card.super.setViewBounds(nx, yy, w, hh, bw);
            tick++;
            return !finished;
        }
    };
    
    /**
     * Takes a snapshot of position, size and speed under the card's lock, then passes the
     * animation setup to execute, which runs it synchronously or not as async says.
     */
    private void turnFaceView(
            final int oa, final int na,
            boolean async)
    {
        final int xx, yy, ww, hh, sp;
        synchronized (this) {
            xx = x; yy = y; ww = width; hh = height;
            sp = getSpeed();
        }
        execute(new Runnable() {
            public void run() {
                turner.nx = turner.ox = xx;
                turner.ny = turner.oy = yy;
                turner.w = ww; turner.h = hh;
                turner.oa = oa;
                turner.na = na;
                turner.tick = 0;
                // Speed 0, no view, or running on the event dispatch thread gives zero ticks, so
                // in those cases the flip completes in a single step instead of animating.
                if (sp == 0 || !hasView() || EventQueue.isDispatchThread())
                    turner.totalTicks = 0;
                else {
                    // The tick count grows with the distance the card's edge travels, twice the
                    // height for each 180 degrees. Example: height 100, a full 180-degree flip and
                    // speed 400 give dist 200 and 200 / 400 * 1000 / 16 = 31.25, so 31 ticks.
                    double dist = 2.0 * hh
                            * ((oa < na) ? na - oa : oa - na) / 180.0;
                    turner.totalTicks
                            = (int)(dist / sp * 1000.0 / 16.0);
                }
                animate(turner);
            }
        }, async);
    }
    
    /**
     * Reads the old side and stores the new one in one locked block, so oa and na match the state
     * that was replaced. Calling faceUp on a card already face up gives oa = na = 180, and nothing
     * visibly turns.
     */
    private void setFace(boolean up, boolean async) {
        int oa, na;
        synchronized (this) {
            if (facedUp)
                oa = 180;
            else
                oa = 0;
            facedUp = up;
            if (facedUp)
                na = 180;
            else
                na = 0;
        }
        Audit.log("FACE " + (up ? "UP" : "DOWN") + " " + this);
        if (hasView())
            turnFaceView(oa, na, async);
        else
            flipAngle = na;
    }
    
    /**
     * Turns a card over in two calls. Step 0 animates from the current side to edge-on (90) and
     * already toggles facedUp; any other step animates from 90 to the side facedUp now names. Both
     * halves run asynchronously, and the FACE log entry is written only on the second half.
     */
    void flipHalf(int step) {
        int oa, na;
        synchronized (this) {
            if (step == 0) {
                if (facedUp)
                    oa = 180;
                else
                    oa = 0;
                facedUp = !facedUp;
                na = 90;
            } else {
                oa = 90;
                if (facedUp)
                    na = 180;
                else
                    na = 0;
                Audit.log("FACE " + (facedUp ? "UP" : "DOWN") + " " + this);
            }
        }
        if (hasView())
            turnFaceView(oa, na, true);
        else
            flipAngle = na;
    }
    
    protected void flip(boolean async) {
        setFace(!facedUp, async);
    }
    public void flip() {
        flip(false);
    }
    public void flipAsync() {
        flip(true);
    }
    
    public void faceUp() {
        setFace(true, false);
    }
    public void faceUpAsync() {
        setFace(true, true);
    }
    public void faceDown() {
        setFace(false, false);
    }
    public void faceDownAsync() {
        setFace(false, true);
    }
    
    /**
     * Shared engine for every move, shift, add and release. Transfer detaches each card from its
     * owner and makes dstPile the new owner, where null leaves the card loose. Move animates the
     * cards, raise is passed to moveElemTo, and scale is passed to both layoutCards and
     * moveElemTo. Unless async is set, the call returns only after both tokens have been awaited.
     */
    static void moveCardsTo(
            final List<Card> list,
            final int nx,   // system coordinate
            final int ny,   // system coordinate
            final boolean transfer,
            final boolean move,
            final boolean raise,
            final int scale,
            boolean async,
            final Pile dstPile)
    {
        int num = list.size();
        if (num == 0)
            return;
        
        // hasView decides whether a synchronous call ends with syncView; one card or the
        // destination having a view is enough.
        boolean hasView = false;
        for (Card c: list)
            if (c.hasView())
                hasView = true;
        if (dstPile != null && dstPile.hasView())
            hasView = true;
        
        // Every card targets (nx, ny) unless a destination pile overrides the positions below.
        final Point[] dstPos = new Point[num];
        for (int i = 0; i < num; i++)
            dstPos[i] = new Point(nx, ny);

        final Token sync = new Token();
        final List<Pile> piles = new ArrayList<Pile>();
        
        if (transfer) {
        	// All owner changes happen under STRUCTURE_LOCK, and each pile's cards list is also
        	// locked while it is edited; piles collects each source pile once so it can be laid
        	// out again.
        	synchronized (STRUCTURE_LOCK) {
	            for (Card c: list) {
	                Pile p = c.getOwner();
	                if (p != null) {
	                    if (!piles.contains(p))
	                        piles.add(p);
	                    synchronized (p.cards) {
	                        p.cards.remove(c);
	                    }
	                    Audit.log("REMOVE " + p + " " + c);
	                }
	                c.setOwner(dstPile);
	            }
	            if (dstPile != null) {
	                synchronized (dstPile.cards) {
	                    // New slots start after the pile's current cards. Example: a pile holding
	                    // 3 cards that receives 2 gives positions for indices 3 and 4, and the
	                    // cards are appended in list order to match.
	                    int j = dstPile.cards.size();
	                    for (int i = 0; i < num; i++)
	                        dstPos[i] = dstPile.getCardPosition(j++);
	                    dstPile.cards.addAll(list);
	                }
	                for (Card c: list)
	                    Audit.log("ADD " + dstPile + " " + c);
	            }
        	}

            // Source piles are laid out again after losing cards; each increment of sync is paired
            // with a putRelease queued on that pile.
            runWithExecutorLocks(piles, new Runnable() {
                public void run() {
                    for (Pile p: piles) {
                        p.layoutCards(true, scale);
                        sync.increment();
                        p.putRelease(sync);
                    }
                }
            });
        }
        
        final Token moveSync = new Token();
        if (move) {
            // The cards are grouped with syncGroup before any of them moves. Each card then moves
            // to its slot, with every moveSync increment paired with a release queued on that
            // card.
            runWithExecutorLocks(list, new Runnable() {
                public void run() {
                    Elem.syncGroup(list.toArray(new Elem[list.size()]));
                    int i = 0;
                    for (Card c: list) {
                        Point pos = dstPos[i++];
                        c.moveElemTo(pos.x, pos.y, raise, scale, true);
                        Audit.log("MOVETO " + c + " " + pos.x + " " + pos.y);
                        moveSync.increment();
                        c.putRelease(moveSync);
                    }
                }
            });
        }
        
        if (transfer && dstPile != null) {
            synchronized (dstPile.getExecutorLock()) {
                dstPile.putAcquireAll(moveSync); // wait for the moves to finish before layoutCards().
                dstPile.layoutCards(true, scale);
                sync.increment();
                dstPile.putRelease(sync);
            }
        }
        
        // Synchronous callers block here on both tokens; async callers return at once and must not
        // assume the cards have arrived.
        if (!async) {
            moveSync.acquireAll();
            sync.acquireAll();
            if (hasView)
                syncView();
        }
    }
    
    private void moveTo(
            int x, int y,
            boolean transfer,
            boolean move, boolean raise, int scale,
            boolean async,
            Pile dstPile)
    {
        List<Card> list = new ArrayList<Card>();
        list.add(this);
        moveCardsTo(list, x, y, transfer, move, raise, scale, async, dstPile);
    }
    @Override
    public void moveTo(int x, int y) {
        moveTo(x, y, false, true, true, 1, false, null);
    }
    @Override
    public void moveTo(Point pos) {
        moveTo(pos.x, pos.y, false, true, true, 1, false, null);
    }
    @Override
    public void moveAsyncTo(int x, int y) {
        moveTo(x, y, false, true, true, 1, true, null);
    }
    @Override
    public void moveAsyncTo(int x, int y, int scale) {
        moveTo(x, y, false, true, true, scale, true, null);
    }
    @Override
    public void moveAsyncTo(Point pos) {
        moveTo(pos.x, pos.y, false, true, true, 1, true, null);
    }
    @Override
    public void shiftTo(int x, int y) {
        moveTo(x, y, false, true, false, 1, false, null);
    }
    @Override
    public void shiftTo(Point pos) {
        moveTo(pos.x, pos.y, false, true, false, 1, false, null);
    }
    @Override
    public void shiftTo(int x, int y, int scale) {
        moveTo(x, y, false, true, false, scale, false, null);
    }
    @Override
    public void shiftTo(Point pos, int scale) {
        moveTo(pos.x, pos.y, false, true, false, scale, false, null);
    }
    @Override
    public void shiftAsyncTo(int x, int y) {
        moveTo(x, y, false, true, false, 1, true, null);
    }
    @Override
    public void shiftAsyncTo(Point pos) {
        moveTo(pos.x, pos.y, false, true, false, 1, true, null);
    }

    /**
     * Pile targets ignore the coordinates, because a transfer with a destination takes its
     * positions from the pile.
     */
    public void moveTo(Pile dstPile) {
        moveTo(0, 0, true, true, true, 1, false, dstPile);
    }
    public void moveAsyncTo(Pile dstPile) {
        moveTo(0, 0, true, true, true, 1, true, dstPile);
    }
    public void shiftTo(Pile dstPile) {
        moveTo(0, 0, true, true, false, 1, false, dstPile);
    }
    public void shiftAsyncTo(Pile dstPile) {
        moveTo(0, 0, true, true, false, 1, true, dstPile);
    }
    /**
     * Add and release change ownership without animating the cards; release passes a null pile,
     * which leaves each card without an owner.
     */
    public void addTo(Pile dstPile) {
        moveTo(0, 0, true, false, false, 0, false, dstPile);
    }
    public void addAsyncTo(Pile dstPile) {
        moveTo(0, 0, true, false, false, 0, true, dstPile);
    }
    public void release() {
        moveTo(0, 0, true, false, false, 0, false, null);
    }
    public void releaseAsync() {
        moveTo(0, 0, true, false, false, 0, true, null);
    }
    
    /**
     * Detaches every listed card from whatever pile owns it, using scale 1 when the source piles
     * are laid out again.
     */
    public static void releaseCards(Pile pile, List<Card> list) {
        moveCardsTo(list, 0, 0, true, false, false, 1, false, null);
    }
    public static void releaseCardsAsync(Pile pile, List<Card> list) {
        moveCardsTo(list, 0, 0, true, false, false, 1, true, null);
    }
    
    /**
     * Queues the release and the removal together under the executor lock, keeping the two
     * requests adjacent for other code that takes the same lock. It then waits on the token
     * outside the lock.
     */
    public void remove() {
        Token sync = new Token();
        synchronized (getExecutorLock()) {
            releaseAsync();
            super.remove(sync);
        }
        sync.acquire();
    }
    @Override
    public void removeAsync() {
        // Works like remove but passes no token, so it returns without waiting.
        synchronized (getExecutorLock()) {
            releaseAsync();
            super.remove((Token)null);
        }
    }
    
    public void addCardListener(CardListener l) {
        synchronized (cardListeners) {
            cardListeners.add(l);
        }
    }
    public CardListener[] getCardListeners() {
        synchronized (cardListeners) {
            return cardListeners.toArray(
                    new CardListener[cardListeners.size()]);
        }
    }
    public void removeCardListener(CardListener l) {
        synchronized (cardListeners) {
            cardListeners.remove(l);
        }
    }
    public synchronized boolean isSticky() {
        return sticky;
    }
    public synchronized void setSticky(boolean s) {
        sticky = s;
    }
    
    /**
     * True from a press that starts a drag until the matching release; presses made during a drag
     * are ignored.
     */
    private boolean beingDragged;
    
    /**
     * With no listeners, every press starts a drag. Otherwise every listener is asked, and any one
     * returning true starts the drag. A sticky card in a pile saves positions for every card that
     * pile.getCards(this) returns, so they drag together. Insensitive cards pass the press on to
     * their pile.
     */
    public void mousePressed(MouseEvent e) {
        Pile pile = owner;
        if (isSensitive() && !beingDragged) {
            CardListener listeners[] = getCardListeners();
            if (listeners.length == 0)
                beingDragged = true;
            for (CardListener l: listeners)
                if (l.cardSelected(
                        new CardEvent(this, x, y, null, e)))
                    beingDragged = true;
            if (!beingDragged)
                return;
            if (pile != null && isSticky())
                for (Card c: pile.getCards(this))
                    c.savePosition();
            else
                savePosition();
            raiseForMove();
            // Screen coordinates are stored so the drag deltas are not affected by the card's own
            // movement.
            mouseX = e.getXOnScreen();
            mouseY = e.getYOnScreen();
        } else if (pile != null)
            pile.mousePressed(e);
    }
    /**
     * Shifts by the pointer's screen movement since the last event, using scale 0, then stores the
     * new pointer position. Example: the pointer moving from x 200 to 215 shifts the card 15
     * pixels to the right.
     */
    public void mouseDragged(MouseEvent e) {
        Pile pile = owner;
        if (isSensitive() && beingDragged) {
            if (pile != null && isSticky())
                for (Card c: pile.getCards(this))
                    c.shiftAsyncTo(c.x + e.getXOnScreen() - mouseX,
                                   c.y + e.getYOnScreen() - mouseY, 0);
            else
                shiftAsyncTo(x + e.getXOnScreen() - mouseX,
                             y + e.getYOnScreen() - mouseY, 0);
            mouseX = e.getXOnScreen();
            mouseY = e.getYOnScreen();
        } else if (pile != null)
            pile.mouseDragged(e);
    }
    public void mouseReleased(MouseEvent e) {
        Pile pile = getOwner();
        if (isSensitive()) {
            if (!beingDragged)
                return;
            beingDragged = false;
            
            // The drop target is the pile under the card's centre, not the pile under the pointer.
            Pile to = findPileView(x + width / 2, y + height / 2);
            // A loose card without listeners drops onto that pile unless Control is held; with no
            // pile there, it stays where it was dropped.
            if (cardListeners.isEmpty() && pile == null) {
                if (to != null && !e.isControlDown())
                    moveAsyncTo(to);
                return;
            }
            // The first listener that accepts the move by returning true ends handling, and later
            // listeners are not asked. If none accepts, or the card has an owner but no listeners,
            // the dragged cards snap back to their saved positions.
            for (CardListener l: getCardListeners())
                if (l.cardMoved(
                        new CardEvent(this, savedX, savedY, to, e)))
                    return;
            if (pile != null && isSticky())
                for (Card c: pile.getCards(this))
                    c.restorePosition();
            else
                restorePosition();
        } else if (pile != null)
            pile.mouseReleased(e);
    }
    /**
     * Without listeners, a double click acts on its own: a loose card is raised with Control and
     * flipped otherwise; a card in a pile flips the pile with Shift (checked before Control),
     * raises it with Control, and otherwise picks it up. With listeners, a double click only
     * notifies each of them through cardPicked. Single clicks do nothing in either case.
     */
    public void mouseClicked(MouseEvent e) {
        Pile pile = owner;
        if (isSensitive()) {
            CardListener listeners[] = getCardListeners();
            if (listeners.length == 0) {
                if (e.getClickCount() == 2) {
                    if (pile == null) {
                        if (e.isControlDown())
                            raiseAsync();
                        else
                            flipAsync();
                    } else {
                        if (e.isShiftDown())
                            pile.flipAsync();
                        else if (e.isControlDown())
                            pile.raiseAsync();
                        else
                            pile.pickUpAsync();
                    }
                }
                return;
            }
            if (e.getClickCount() == 2)
                for (CardListener l: listeners)
                    l.cardPicked(
                            new CardEvent(this, x, y, null, e));
        } else if (pile != null)
            pile.mouseClicked(e);
    }
}
