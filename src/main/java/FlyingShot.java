/**
 * One dot of the aim guide: distance pixels from the fixed-point origin along angle (fixed-point
 * radians). tick paces the shared fall-back of all dots.
 */
public final class FlyingShot {
    public static int tick = 0;
    public int originX;
    public int originY;
    public int distance;
    public int angle;
    public int frame;
    public int frameTick;
}
