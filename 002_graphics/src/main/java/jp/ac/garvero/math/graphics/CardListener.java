package jp.ac.garvero.math.graphics;

import java.util.EventListener;

/**
 * Event listener for a card operation.
 */
public interface CardListener extends EventListener {

    /**
     * Invoked when a card is selected by mouse button press. The card is
     * dragged if any listener returns true.
     *
     * @param e event detail
     * @return true to let the card be dragged.
     */
    public boolean cardSelected(CardEvent e);

    /**
     * Invoked when a dragged card is released by mouse button release. If
     * no listener returns true, the card is put back to its previous
     * position.
     *
     * @param e event detail
     * @return true if the move has been handled.
     */
    public boolean cardMoved(CardEvent e);

    /**
     * Invoked when a card is picked by mouse button double click.
     *
     * @param e event detail
     */
    public void cardPicked(CardEvent e);
}
