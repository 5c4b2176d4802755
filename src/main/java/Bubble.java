/**
 * A bubble on the board, in flight or falling. Flight runs in fixed point from origin along
 * acuteAngle (direction 0) or obtuseAngle (direction 1) over distance pixels.
 */
public final class Bubble {
    public byte color;
    public int x;
    public int y;
    public int distance;
    public int direction;
    public int acuteAngle;
    public int obtuseAngle;
    public int fixedX;
    public int fixedY;
    public int originX;
    public int originY;
    public boolean skipCheck;
    public boolean marked;

    public Bubble() {
    }

    public Bubble(byte color, int x, int y) {
        this.color = color;
        this.x = x;
        this.y = y;
    }
}
