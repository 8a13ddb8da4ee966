/*
 * Keys for BitmapCollection.getBitmap, where None maps to no icon.
 */
package lcf.clock;

enum BitmapNames {
	None,
	Alarm,
	Temperature,
	Wind,
	Pressure,
	Cloud,
	Humidity,
	PointDew,
	Rain
}
