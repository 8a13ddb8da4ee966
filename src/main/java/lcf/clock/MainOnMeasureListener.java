/*
 * Base callback whose OnMeasure does nothing unless a subclass overrides it.
 */
package lcf.clock;

public class MainOnMeasureListener {
	public void OnMeasure(int w, int h) {
	}
}
