/*
 * Shared single-permit fair semaphore, usable as a mutual-exclusion lock granted in request order.
 */
package lcf.clock;

import java.util.concurrent.Semaphore;

public class Critical {
	
	public final static Semaphore mSemaphore = new Semaphore(1, true);
}
