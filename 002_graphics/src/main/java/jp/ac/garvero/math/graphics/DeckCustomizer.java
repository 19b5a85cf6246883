package jp.ac.garvero.math.graphics;

import java.awt.Color;
import java.awt.Graphics;

public class DeckCustomizer extends Deck {

    /**
     * Constructs a deck without jokers that is drawn as a red frame.
     */
    DeckCustomizer() {
        
    }

    @Override
    protected void paintComponent(Graphics g) {
        // Paints only a red frame borderWidth thick along the four edges and never calls the
        // inherited painting.
        g.setColor(Color.RED);
        g.fillRect(0, 0, borderWidth, height);
        g.fillRect(
            width - borderWidth, 0, borderWidth, height);
        g.fillRect(0, 0, width, borderWidth);
        g.fillRect(
            0, height - borderWidth, width, borderWidth);
    }
}
