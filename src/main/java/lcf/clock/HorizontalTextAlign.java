/*
 * Horizontal text alignment with three choices.
 */
package lcf.clock;

enum HorizontalTextAlign {
	Left,
	Center,
	Right
}
