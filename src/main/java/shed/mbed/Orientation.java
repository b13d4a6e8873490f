package shed.mbed;

/** The angle of the board. */
public enum Orientation {
    /**
     * Declaration order is the encoding: the board's reply byte indexes this list.
     */
    Up,
    Down,
    Right,
    Left,
    Back,
    Front,
    Unknown
}
