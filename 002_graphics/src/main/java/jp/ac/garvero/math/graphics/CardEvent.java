package jp.ac.garvero.math.graphics;

import java.awt.Point;
import java.awt.event.MouseEvent;

/**
 * stores card related event informations. The event is an extended mouse
 * event for a card. It also stores related information such as the card
 * on which the event was fired, the pile that the card belongs to, and
 * the previous position of the card.
 */
public class CardEvent extends MouseEvent {

    /** card associated with the event */
    Card card;

    /** pile associated with the event */
    Pile pile;

    /** pile that the card was moved to */
    Pile dest;

    /* previous position of the card */
    int origX, origY;

    /**
     * Constructs a card event using informations of a mouse event.
     * 
     * @param card      card associated with the event
     * @param origX     previous x-coordinate of the card
     * @param origY     previous y-coordinate of the card
     * @param dest      pile that the card was moved to
     * @param e         mouse event
     */
    public CardEvent(Card card, int origX, int origY, Pile dest, MouseEvent e)
    {
        // The card becomes the event source. Coordinates, click count and button are copied
        // unchanged from the mouse event.
        super(card, e.getID(), e.getWhen(), e.getModifiers(),
            e.getX(), e.getY(), e.getClickCount(), e.isPopupTrigger(), 
            e.getButton());
        this.card = card;
        // The pile is fixed when the event is built, so it stays the same after the card moves.
        this.pile = card.getPile();
        this.dest = dest;
        // For a selected or picked event this is the card's current position. For a moved event it
        // is the position saved when the drag started.
        this.origX = origX;
        this.origY = origY;
    }

    /**
     * Returns the card associated with the event.
     *
     * @return      card associated with the event.
     */
    public Card getCard() {
        return card;
    }

    /**
     * Returns the pile that the card belonged when the event was fired.
     *
     * @return      pile that the card belonged when the event was fired.
     */
    public Pile getPile() {
        return pile;
    }

    /**
     * Returns the target pile that the card moved to. This value is
     * null on a selected or picked event.
     *
     * @return      target pile that the card moved to.
     */
    public Pile getDest() {
        return dest;
    }

    /**
     * Returns previous location of the card.
     * 
     * @return      previous location of the card.
     */
    public Point getOriginalPos() {
        return new Point(origX, origY);
    }

    /**
     * Returns previous x-coordinate of the card.
     *
     * @return      previous x-coordinate of the card.
     * @see #getOriginalPos()
     */
    public int getOriginalX() {
        return origX;
    }

    /**
     * Returns previous y-coordinate of the card.
     *
     * @return      previous y-coordinate of the card.
     */
    public int getOriginalY() {
        return origY;
    }
}
