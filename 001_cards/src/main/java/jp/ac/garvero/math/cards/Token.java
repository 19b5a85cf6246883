/*
 * A semaphore that keeps a tally of expected permits through increment, so acquireAll or
 * tryAcquireAll can take that many at once and reset the tally.
 */
package jp.ac.garvero.math.cards;

import java.util.concurrent.Semaphore;

public class Token extends Semaphore {

	private static final long serialVersionUID = 1L;

	private int count;

	public Token() { super(0); }

	public Token(int n) { super(n); }

	public void acquire() {
		try {
			super.acquire();
		} catch (InterruptedException e) {
			/* pass */
		}
	}

	public void acquire(int n) {
		try {
			super.acquire(n);
		} catch (InterruptedException e) {
			/* pass */
		}
	}

	public synchronized void increment() { count++; }

	public synchronized void increment(int n) { count += n; }

	public void acquireAll() {
		int n;
		synchronized (this) {
			n = count;
			count = 0;
		}
		// Blocks outside the lock, so increment calls can go on while this waits.
		acquire(n);
	}

	public boolean tryAcquireAll() {
		boolean success;
		synchronized (this) {
			success = tryAcquire(count);
			// On failure the tally stays, so a later call retries the same amount.
			if (success)
				count = 0;
		}
		return success;
	}

}
