package jp.ac.garvero.math.cards;

import java.util.EventListener;

/**
 * Interface for listeners that handle CardEvents.
 */
public interface CardListener extends EventListener
{

    /**
     * Card Selected.
     *
     * @param e event
     * @return true if action is successful
     */
    public boolean cardSelected(CardEvent e);

    /**
     * Card Moved (released).
     *
     * @param e event
     * @return true if action is successful
     */
    public boolean cardMoved(CardEvent e);

    /**
     * Card Picked.
     *
     * @param e event
     */
    public void cardPicked(CardEvent e);

}
