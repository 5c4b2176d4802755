import javax.microedition.lcdui.Graphics;

/**
 * Translucent fills for the overlay screens.
 */
public final class BackgroundRenderer {
    /**
     * Fills the rectangle with the ARGB colour, blending by its alpha, one row at a time.
     */
    public static void draw(Graphics g, int argb, int x, int y, int width, int height) {
        int[] row = new int[width];
        for (int i = 0; i < width; i++) {
            row[i] = argb;
        }
        for (int j = 0; j < height; j++) {
            g.drawRGB(row, 0, width, x, y + j, width, 1, true);
        }
    }
}
