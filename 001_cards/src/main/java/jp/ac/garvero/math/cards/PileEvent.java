package jp.ac.garvero.math.cards;

import java.awt.event.MouseEvent;

// 束を選択・クリックしたときのマウスイベント

public class PileEvent extends MouseEvent
{

    private static final long serialVersionUID = 1L;
    private final Pile pile;            // 束

    public PileEvent(Pile p, MouseEvent e)
    {
        // The pile becomes the event source, while the position, click count and button are copied
        // from the original mouse event.
        super(p, e.getID(), e.getWhen(), e.getModifiers(),
                e.getX(), e.getY(),
                e.getClickCount(), e.isPopupTrigger(), e.getButton());
        this.pile = p;
    }

    public Pile getPile()
    {
        return this.pile;
    }

}
