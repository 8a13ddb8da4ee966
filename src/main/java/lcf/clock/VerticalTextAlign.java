package lcf.clock;

/**
 * Vertical placement of text: top, centre or bottom.
 */
enum VerticalTextAlign {
    Top,//вверху
    Center,//центр
    Bottom//внизу
}
