/*
 * Mutable pair of a second count and an hour, both starting at zero.
 */
package lcf.clock;

class DecodedTime {
	
	public long mSecond;
	public int mHour;

	public DecodedTime() {
		mSecond = 0;
		mHour = 0;
	}
}
