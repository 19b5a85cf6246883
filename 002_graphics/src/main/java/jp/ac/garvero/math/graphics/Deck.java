package jp.ac.garvero.math.graphics;

import jp.ac.garvero.math.cards.Rank;

/**
 * Class for a deck of cards.
 */
public class Deck extends Pile {
    /* number of ordinal cards */
    static final int NUM_NORMAL_CARDS = 52;
    /* number of extra jocker cards */
    private final int numJokers;

    /**
     * Construct a deck of cards.
     *
     * @param numJokers     the number of extra jockers to include
     */
    public Deck(int numJokers) {
        super(false);
        this.numJokers = numJokers;

        // Only 0, 1 or 2 jokers are accepted. Joker ranks 1 and 2 give card numbers JOKER and
        // EXTRA_JOKER.
        switch (numJokers) {
        case 0:
            break;

        case 1:
            add(createCard(null, Rank.rankOf(1)), true);
            break;

        case 2:
            add(createCard(null, Rank.rankOf(1)), true);
            add(createCard(null, Rank.rankOf(2)), true);
            break;

        default:
            throw new IllegalArgumentException("Deck");
        }

        // Jokers are added first. The suits then follow in this order, each with ranks 1 to 13,
        // for NUM_NORMAL_CARDS more cards.
        for (Suit s:
            new Suit[] {Suit.SPADES, Suit.DIAMONDS, Suit.CLUBS, Suit.HEARTS})
        {
            for (int n = 1; n <= 13; n++) {
                // Every card, jokers included, comes from createCard, so an override also receives
                // the null suit used for jokers.
                add(createCard(s, Rank.rankOf(n)), true);
            }
        }
        Check.log("NEW " + this);
    }

    /**
     * Constructs a deck of cards (without any joker)
     */
    public Deck() {
        this(0);
    }

    @Override
    public String toString() {
        return "Deck #" + objectId + " " + cards.size();
    }

    /**
     * Returns number of jokers that the deck is initially made of.
     *
     * @return number of jokers that the deck is initially made of
     */
    public int getNumJokers() {
        return numJokers;
    }

    /**
     * Creates card with the specified suit and rank. This method can be
     * overridden to create cards of a subclass of Card.
     * 
     * @param suit suit
     * @param rank rank
     * @return     newly created card
     */
    protected Card createCard(Suit suit, Rank rank) {
        return new Card(suit, rank);
    }
}
