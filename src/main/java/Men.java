/**
 * A bubble floating up the title screen, drawn with image frame 0 or 1.
 */
public final class Men {
    public short x;
    public short y;
    public byte frame;
    public byte timer;
}
