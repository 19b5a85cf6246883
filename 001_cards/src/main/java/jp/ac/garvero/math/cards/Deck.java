package jp.ac.garvero.math.cards;

/**
 * Obtain a deck of cards.
 */
public class Deck extends Pile {

	private static final long serialVersionUID = 1L;

	/** number of normal cards (not Joker) */
	static final int NUM_NORMAL_CARDS = Suit.values().length * Rank.values().length;

	/**
	 * Make a deck of cards in sorted order (suits and ranks),
	 * optionally with jokers.
	 * @param numJokers number of jokers in deck (0 to 2)
	 */
	public Deck(int numJokers) {
		super( false);
		switch (numJokers) {
		case 0:
			break;
		case 1:
			// Jokers, numbered 52 and 53, are added before the normal cards, so they come first in
			// the pile.
			addCard(makeCard(Card.JOKER));
			break;
		case 2:
			addCard(makeCard(Card.JOKER));
			addCard(makeCard(Card.EXTRA_JOKER));
			break;
		default:
			throw new IllegalArgumentException("Deck");
		}
		// The suit order is written out here rather than taken from Suit.values(), so the sorted
		// order is fixed here.
		for (Suit s : new Suit[]{Suit.SPADES, Suit.DIAMONDS, Suit.CLUBS, Suit.HEARTS}) {
			// Ranks are taken from 1 up to the number of ranks, through rankOf.
			for (int numRanks = Rank.values().length, n = 1; n <= numRanks; n++)
				addCard(makeCard(Card.getCardNumber(s, Rank.rankOf(n))));
		}
		Audit.log("NEW " + this);
	}

	/**
	 * Make a normal deck of cards in sorted order (suits and ranks).
	 */
	public Deck() {
		this(0);
	}

	@Override
	public String toString() {
		return "Deck #" + objectId + " " + cards.size();
	}

	// add a card, and perform any required housekeeping
	private void addCard(Card c) {
		// The owner is set before the card joins the list.
		c.setOwner(this);
		synchronized (cards) {
			cards.add(c);
		}
	}


	protected Card makeCard(Suit suit, Rank rank) {
		return new Card(suit, rank);
	}

	protected Card makeCard(int number) {
		return new Card(number);
	}

}
