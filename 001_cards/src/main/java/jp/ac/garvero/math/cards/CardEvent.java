/*
 * A mouse event that wraps an existing one with the card as its source, and adds the card's pile,
 * a destination pile and the card's original coordinates.
 */
package jp.ac.garvero.math.cards;

import java.awt.Point;
import java.awt.event.MouseEvent;

// カードとその移動元・移動先の山、元の位置を保持するマウスイベント

public class CardEvent extends MouseEvent
{

    private static final long serialVersionUID = 1L;
    private final Card card;            // カード
    private final Pile pile;            // pile containing card
    private final Pile dest;            // destination pile
    private final int origX, origY;     // original card position

    public CardEvent(Card c, int x, int y, Pile dest, MouseEvent e)
    {
        super(c, e.getID(), e.getWhen(), e.getModifiers(),
                e.getX(), e.getY(),
                e.getClickCount(), e.isPopupTrigger(), e.getButton());
        this.card = c;
        // Read once here, so it keeps the pile c.getPile() gave when the event was built.
        this.pile = c.getPile();
        this.dest = dest;
        this.origX = x;
        this.origY = y;
    }

    public Card getCard()
    {
        return this.card;
    }

    public Pile getPile()
    {
        return this.pile;
    }

    public Pile getDest()
    {
        return this.dest;
    }

    public Point getOriginalPos()
    {
        // A new Point is built on each call, so changing it leaves the stored coordinates
        // unchanged.
        return new Point(this.origX, this.origY);
    }

    public int getOriginalX()
    {
        return this.origX;
    }

    public int getOriginalY()
    {
        return this.origY;
    }

}
