package jp.ac.garvero.math.graphics;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.event.MouseEvent;
import java.util.ArrayList;

import jp.ac.garvero.math.cards.Rank;

/**
 * Class to represent a card in a card game. A Card object is a child of a
 * GamePanel.
 */
public class Card extends Elem {
    //
    // images
    //
    /* Default image for the back side of a card */
    public static final Image DEFAULT_BACK_IMAGE = GamePanel.loadImage("images/back.png");

    //
    // constant values of number for special cards
    //
    /* Number of joker cards */
    public static final int JOKER = 52;
    /* Number of an extra joker card */
    public static final int EXTRA_JOKER = 53;

    //
    // common state for every card
    //
    /* Suit of a card. Null if the card is a joker. */
    public final Suit suit;
    /* Rank of a card */
    public final Rank rank;
    /* Current angle of flip between face up and down. Unit is in degree. */
    protected int flipAngle = 0;
    /* Image of the face side of a card */
    protected Image faceImage;
    /* Image of the back side of a card */
    protected Image backImage;

    //
    // state for each card movement
    //
    /* whether moving cards sticky when selecting the card */
    protected boolean sticky;
    /* target final angle while two-phased turning */
    private int nfa;
    /* phase for two-phased flip of a card */
    private int phase;
    /* Whether a card is being dragged now */
    private boolean beingDragged;

    //
    // event listeners
    //
    /* 
     * An array of event listeners for card operations. If this array is
     * not empty, mouse operations on the card are reported to every
     * listener instead of the default behavior.
     */
    protected final ArrayList<CardListener> cardListners = new ArrayList<>();

    /**
     * Construct a card.
     *
     * @param suit                  suit of the card
     * @param rank                  rank of the card
     * @param width                 width of the card
     * @param height                height of the card
     * @param backImage             image for the back side of the card
     */
    public Card(
        Suit suit, Rank rank, int width, int height, Image backImage)
    {
        super(width, height);
        this.suit = suit;
        this.rank = rank;
        // Runs after suit and rank are set, because getNumber reads both. The number is padded to
        // two digits, so number 5 loads images/card05.png and a first joker loads
        // images/card52.png.
        faceImage = GamePanel.loadImage(String.format("images/card%02d.png", getNumber()));
        this.width = width;
        this.height = height;
        this.backImage = backImage;
        Check.log("NEW " + this);
    }

    /**
     * Construct a card.
     *
     * @param suit                  suit of the card
     * @param rank                  rank of the card
     * @param backImage             image for the back side of the card
     */
    public Card(
        Suit suit, Rank rank, Image backImage)
    {
        // The card takes the back image's size. AWT reports -1 for a dimension that is not yet
        // known.
        this(suit, rank, backImage.getWidth(null), backImage.getHeight(null),
            backImage);
    }

    /**
     * Construct a card.
     *
     * @param suit                  suit of the card
     * @param rank                  rank of the card
     * @param width                 width of the card
     * @param height                height of the card
     */
    public Card(Suit suit, Rank rank, int width, int height) {
        this(suit, rank, width, height, DEFAULT_BACK_IMAGE);
    }

    /**
     * Construct a card.
     *
     * @param suit                  suit of the card
     * @param rank                  rank of the card
     */
    public Card(Suit suit, Rank rank) {
        this(suit, rank, DEFAULT_BACK_IMAGE);
    }

    /**
     * Construct a joker card.
     *
     * @param width         width of the card
     * @param height        height of the card
     */
    public Card(int width, int height) {
        // A null suit is what marks a joker. Rank 1 makes getNumber return JOKER (52).
        this(null, Rank.rankOf(1), width, height, DEFAULT_BACK_IMAGE);
    }

    /**
     * Construct a joker card.
     */
    public Card() {
        this(null, Rank.rankOf(1), DEFAULT_BACK_IMAGE);
    }

    /**
     * Construct a card from its card number.
     *
     * @param number
     * @param width
     * @param height
     * @param backImage
     */
    public Card(int number, int width, int height, Image backImage) {
        // Splits a number into suit and rank. For example, 17 gives suitOf(2) and rankOf(5).
        this(Suit.suitOf(number / 13 + 1), Rank.rankOf(number % 13 + 1),
            width, height, backImage);
    }

    /**
     * Construct a card from its card number, sized as the back image.
     *
     * @param number
     * @param backImage
     */
    public Card(int number, Image backImage) {
        this(number, backImage.getWidth(null), backImage.getHeight(null), backImage);
    }

    /**
     * Construct a card from its card number.
     *
     * @param number
     * @param width
     * @param height
     */
    public Card(int number, int width, int height) {
        this(number, width, height, DEFAULT_BACK_IMAGE);
    }

    /**
     * Construct a card with default size.
     *
     * @param number
     */
    public Card(int number) {
        this(number, DEFAULT_BACK_IMAGE);
    }

    @Override
    public String toString() {
        return "Card #" + objectId + " "
            + (isJoker() ? "JOKER" : suit + " " + rank);
    }

    /**
     * Returns default size of a card.
     *
     * @return      default size of a card.
     */
    public static Dimension getDefaultSize() {
        return new Dimension(
            DEFAULT_BACK_IMAGE.getWidth(null), DEFAULT_BACK_IMAGE.getHeight(null));
    }

    /**
     * Overrides Component.getPreferredSize() to return an appropriate card
     * size if preferred size is not set.
     */
    @Override
    public Dimension getPreferredSize() {
        if (isPreferredSizeSet()) return super.getPreferredSize();
        return getDefaultSize();
    }

    /**
     * Returns card number
     *
     * @return      card number
     */
    public final int getNumber() {
        // Rank is added outside the conditional, so jokers also add rank - 1. Rank 1 gives JOKER
        // (52) and rank 2 gives EXTRA_JOKER (53). For other cards, suit number 2 and rank 5 give 1
        // * Rank.values().length + 4.
        return (isJoker() ? JOKER
            : (suit.getNumber() - 1) * Rank.values().length) + rank.getNumber() - 1;
    }

    /**
     * Returns a pile a card belongs to.
     *
     * @return      a pile a card belongs to.
     */
    public Pile getPile() {
        return owner;
    }

    /**
     * Judges whether the card is a joker cards.
     *
     * @return      true, if the card is a joker, false otherwise.
     */
    public boolean isJoker() {
        return suit == null;
    }

    /**
     * Judges whether the card is a picture card, such as king jack, etc.
     *
     * @return      true, if the card is a picture card, false otherwise.
     */
    public boolean isPictureCard() {
        // ACE is counted as a picture card here as well.
        return  rank == Rank.JACK
            ||  rank == Rank.QUEEN
            ||  rank == Rank.KING
            ||  rank == Rank.ACE;
    }

    /**
     * Judges whether the card is a black card.
     *
     * @return      true, if the card is a black card, false otherwise.
     */
    public boolean isBlack() {
        // A joker has a null suit, so it is neither black nor red.
        return suit == Suit.SPADES || suit == Suit.CLUBS;
    }

    /**
     * Judges whether the card is a red card.
     *
     * @return      true, if the card is a red card, false otherwise.
     */
    public boolean isRed() {
        return suit == Suit.HEARTS || suit == Suit.DIAMONDS;
    }

    /**
     * Judges whether the card is showing its back side.
     *
     * @return      true, if the card is showing its back side, false,
     *              otherwise.
     */
    public boolean isFacedDown() {
        // flipAngle runs from 0 (back up) to 180 (face up). The edge-on angle 90 already counts as
        // face up.
        return flipAngle < 90;
    }

    /**
     * Judges whether the card is showing its face.
     *
     * @return      true, if the card is showing its face, false,
     *              otherwise.
     */
    public boolean isFacedUp() {
        return flipAngle >= 90;
    }

    /**
     * Paints the card on a given Graphics object, scaled vertically to the
     * current flip angle. The back is drawn while the card is faced down and
     * the face otherwise.
     *
     * @param g         the graphic context to paint on.
     */
    @Override
    protected void paintComponent(Graphics g) {
        // A copy of the context, so the scaling below does not carry over into the caller's
        // Graphics.
        Graphics2D g2 = (Graphics2D)g.create();
        // Squashes drawing vertically to the current component height. With height 100 and
        // component height 50 the scale is 0.5, so a full-height image fits the narrowed bounds.
        g2.scale(1.0, this.getHeight() / (double)height);
        if (flipAngle < 90) drawBack(g2); else drawFace(g2);
        g2.dispose();
    }

    /**
     * Draws the back of a card on a given Graphics object.
     *
     * @param g         the graphic context to paint on.
     * @param width     width of the back image.
     * @param height    height of the back image.
     */
    protected void drawBack(Graphics g, int width, int height) {
        g.drawImage(backImage, 0, 0, width, height, this);
    }

    /**
     * Draws the back of a card on a given Graphics object. This method can
     * be overridden to draw the background of a card.
     *
     * @param g         the graphic context to paint on.
     */
    protected void drawBack(Graphics g) {
        drawBack(g, width, height);
    }

    /**
     * Draws the face of a card on a given Graphics object.
     *
     * @param g         the graphic context to paint on.
     * @param width     width of the face image.
     * @param height    height of the face image.
     */
    protected void drawFace(Graphics g, int width, int height) {
        g.drawImage(faceImage, 0, 0, width, height, this);
    }

    /**
     * Draws the face of a card on a given Graphics object. This method can
     * be overridden to draw a customized face of a card.
     *
     * @param g         the graphic context to paint on.
     */
    protected void drawFace(Graphics g) {
        drawFace(g, width, height);
    }

    /**
     * Set the bounds of the component so that it has enough area to display
     * apparent size of a Card depending on its angle of flip.
     */
    protected void setComponentBounds() {
        // Apparent height is |height * cos(flipAngle)|. With height 100 it is 50 at 60 degrees, 0
        // at 90 and 100 at 180.
        final int hh = round(Math.abs(height * Math.cos(
            Math.toRadians(flipAngle))));
        // Integer arithmetic. With height 100 and hh 50, yy is y + 25, so the card turns about its
        // middle.
        final int yy = y + (height - hh) / 2;
        setComponentBounds(x, yy, width, hh);
        repaint(GamePanel.repaintRate);

    }

    /**
     * Move a card to a new position synchronously.
     *
     * @param x
     * @param y
     */
    @Override
    public synchronized void setPosition(int x, int y) {
        // Marks the card as placed and resizes its bounds for the current flip angle.
        this.x = x;
        this.y = y;
        located = true;
        setComponentBounds();
    }

    /**
     * Animator that turns the card step by step toward the target angle.
     */
    private final Animator turner = new Animator() {
        @Override
        public boolean step() {
            // Degrees per step are (speed + 2) / 3, so speed 1 gives 1, speed 4 gives 2 and speed
            // 9 gives 3.
            final int sp = getSpeed();
            final int omega = (sp + 2) / 3;
            // Phase 0 stops edge-on at 90. Any other phase heads for nfa.
            final int target = phase == 0 ? 90 : nfa;
            final int diff = Math.abs(target - flipAngle);

            // Speed 0, or being within one step of the target, snaps straight to it, so the angle
            // never overshoots.
            if (sp == 0 || diff <= omega) {
                flipAngle = target;
            } else if (target > flipAngle) flipAngle += omega;
            else flipAngle -= omega;
            setComponentBounds();
            // True while the target angle has not been reached yet.
            return flipAngle != target;
        }
    };

    /**
     * Flip half between face up and down.
     * 
     * @param ph        phase number
     * @param async     whether the operation is to be asychronous.
     */
   public void flipHalf(final int ph, boolean async) {
        execute(new Runnable() {
            @Override
            public void run() {
                phase = ph;
                // The final angle must be chosen here. Once the card reaches 90 it always reads as
                // face up, so the side it started on would be lost. A card at or past 90 goes to
                // 0, any other card goes to 180.
                if (phase == 0) nfa = flipAngle >= 90 ? 0 : 180;
                animate(turner);
                // Only the second half, once the turn is finished, is logged.
                if (ph == 1) Check.log(
                    "FACE " + (isFacedUp() ? "UP" : "DOWN")
                        + " " + Card.this);
                Container parent = getParent();
                if (parent != null) parent.repaint(GamePanel.repaintRate);
            }
        }, async);
    }

    /**
     * Flip the card between face up and down.
     *
     * @param async     whether the operation is to be asychronous.
     */
    protected void flip(boolean async) {
        // Phase 0 has to run first, since it sets nfa for phase 1.
        flipHalf(0, async);     // turns card to the edge-on position
        flipHalf(1, async);     // turns card on to the other side
    }

    /**
     * Flip a card between face up and down statuses synchronously.
     */
    public void flip() {
        flip(false);
    }

    /**
     * Flip a card between face up and down statuses asynchronously.
     */
    public void flipAsync() {
        flip(true);
    }

    /**
     * Helper method to turn the card to a given angle.
     *
     * @param aa        target angle of flip.
     * @param async     whether the operation is to be asychronous.
     */
    private void setFace(final int aa, boolean async) {
        execute(new Runnable() {
            @Override
            public void run() {
                // Phase 1 with a given nfa turns straight to that angle without stopping edge-on.
                phase = 1;
                nfa = aa;
                animate(turner);
                Check.log("FACE " + (isFacedUp() ? "UP" : "DOWN")
                    + " " + Card.this);
                Container parent = getParent();
                if (parent != null) parent.repaint(GamePanel.repaintRate);
            }
        }, async);
    }

    /**
     * turn a card synchronously so that its face is upward.
     */
    public void faceUp() {
        setFace(180, false);
    }

    /**
     * turn a card asychronously so that its face is upward.
     */
    public void faceUpAsync() {
            setFace(180, true);
    }

    /**
     * turn a card synchronously so that its face is downward.
     */
    public void faceDown() {
        setFace(0, false);
    }

    /**
     * turn a card asychronously so that its face is downward.
     */
    public void faceDownAync() {
            setFace(0, true);
    }

    /**
     * Move a card to a pile.
     *
     * @param pile      target pile.
     * @param async     whether the operation is to be asychronous.
     */
    public void moveTo(final Pile pile, boolean async) {
        // The removal from the old pile, the start of the move and the queued add all happen while
        // holding the executor lock.
        synchronized (executor) {
            Pile srcPile = owner;
            if (srcPile != null) {
                // The source pile is raised before this card leaves it.
                srcPile.raise();
                srcPile.remove(this);
            }
            moveAsyncTo(pile.getNewCardPosition());
            // Adding to the target pile is queued after the move has started.
            execute(new Runnable() {
                @Override
                public void run() {
                    pile.add(Card.this, true);
                }
            }, async);
        }
    }

    /**
     * Move a card to a pile synchronously.
     *
     * @param p     target pile.
     */
    public void moveTo(Pile p) {
        moveTo(p, false);
    }

    /**
     * Move a card to a pile asychronously.
     *
     * @param p         target pile.
     */
    public void moveAsyncTo(Pile p) {
        moveTo(p, true);
    }

    /**
     * Adds a card listener that is notified everytime an operation is applied
     * on the card.
     *
     * @param l     listener.
     */
    public void addCardListener(CardListener l) {
        synchronized (cardListners) {
            cardListners.add(l);
        }
    }

    /**
     * Returns an array of all listeners.
     *
     * @return      an array of all listeners.
     */
    public CardListener[] getCardListeners() {
        synchronized (cardListners) {
            // Gives back a copy, so callers can walk it while listeners are added or removed.
            return cardListners.toArray(
                new CardListener[cardListners.size()]);
        }
    }

    /**
     * Removes an existing card listerner.
     *
     * @param l     listener to remove.
     */
    public void removeCardListener(CardListener l) {
        synchronized (cardListners) {
            cardListners.remove(l);
        }
    }

    /**
     * Returns sticky mode of the card. If the mode is on, cards under the
     * selected card in its pile are also dragged.
     *
     * @return      true, if the sticky mode is on; false, otherwise.
     */
    public boolean isSticky() {
        return sticky;
    }

    /**
     * Sets the sticky mode of the card so that following cards in its pile
     * are moved with the selected card.
     * 
     * @param s     true, if to enable the mode; false, to disable.
     */
    public void setSticky(boolean s) {
        sticky = s;
    }

    /**
     * Handles a mouse press event on a card. If card listeners are attached
     * to this card, the card is dragged only if a listener accepts the
     * selection; otherwise the card is always selected to move around.
     *
     * @param e event on the card
     */
    @Override
    public void mousePressed(MouseEvent e) {
        final Pile pile = owner;

        if (isSensitive()) {
            // With no listeners, a press always starts a drag.
            if (cardListners.isEmpty()) beingDragged = true;
            for (CardListener l: cardListners) {
                // Every listener is asked, even after one has already accepted the drag.
                if (l.cardSelected(new CardEvent(this, x, y, null, e))) {                   
                    beingDragged = true;
                }
            }

            if (!beingDragged) return;

            if (pile != null) pile.raise();
            // In sticky mode, every card that getCards(this) returns saves its position, so a
            // failed drop can put them all back.
            if (pile != null && isSticky()) {
                for (Card c: pile.getCards(this)) c.savePosition();
            } else {
                savePosition();
            }

            // Screen coordinates keep the drag delta correct while the card moves under the
            // cursor.
            mouseX = e.getXOnScreen();
            mouseY = e.getYOnScreen();
        } else if (pile != null) {
            pile.mousePressed(e);
        }
    }

    /**
     * Handles a mouse dragged event on a card.
     *
     * @param e event on the card
     */
    @Override
    public void mouseDragged(MouseEvent e) {
        final Pile pile = owner;

        if (isSensitive() && beingDragged) {
            if (pile != null && isSticky()) {
                for (Card c: pile.getCards(this)) {
                    // Each card moves by the distance since the previous event. With mouseX 100
                    // and a new X of 105, each card shifts 5 to the right.
                    c.moveTo(pile,
                        c.x + e.getXOnScreen() - mouseX,
                        c.y + e.getYOnScreen() - mouseY, 0);
                }
            } else moveTo(pile,
                x + e.getXOnScreen() - mouseX,
                y + e.getYOnScreen() - mouseY, 0);
            // Updated so the next drag event moves by a fresh delta, not the total.
            mouseX = e.getXOnScreen();
            mouseY = e.getYOnScreen();
        } else if (pile != null) {
            pile.mouseDragged(e);
        }
    }

    /**
     * Handles a mouse released event on a card.
     *
     * @param e event on the card
     */
    @Override
    public void mouseReleased(MouseEvent e) {
        final Pile pile = owner;
        
        if (isSensitive()) {
            // If no drag is in progress, or there are no listeners and no pile, the card stays
            // where it was dropped.
            if (!beingDragged || (cardListners.isEmpty() && pile == null)) {
                beingDragged = false;
                return;
            }

            beingDragged = false;

            // the pile under the center of the card is the drop target
            Pile to = findPile(x + width / 2, y + height / 2);
            for (CardListener l: cardListners) {
                // The first listener that returns true ends handling and the card stays put.
                // Otherwise the saved positions are restored, which always happens when there are
                // no listeners.
                if (l.cardMoved(new CardEvent(this, savedX, savedY, to, e)))
                    return;
            }

            if (pile != null && isSticky()) {
                for (Card c: pile.getCards(this)) c.restorePosition();
            } else {
                restorePosition();
            }
        } else if (pile != null) {
            pile.mouseReleased(e);
        }
    }

    /**
     * Handles a mouse clicked event on a card.
     *
     * @param e event on the card
     */
    @Override
    public void mouseClicked(MouseEvent e) {
        final Pile pile = owner;

        if (isSensitive()) {
            // With no listeners, a double-click on a card with no pile raises it when Control is
            // held and flips it otherwise. A card in a pile hands clicks to its pile.
            if (cardListners.isEmpty()) {
                if (pile == null) {
                    if (e.getClickCount() == 2) {
                        if (e.isControlDown()) {
                            raise(); 
                            repaint(GamePanel.repaintRate);
                        } else flipAsync();
                    }

                } else pile.mouseClicked(e);
                return;
            }
            // A double-click goes to every listener, and none of them can stop the others.
            if (e.getClickCount() == 2)
                for (CardListener l: cardListners) {
                    l.cardPicked(new CardEvent(this, x, y, null, e));
                }
        }
    }
}
