import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class FixedMathTest {
    /**
     * Over the aim range, a point 400 px away lands within a pixel of the real one.
     */
    @Test
    public void sinAndCosAreWithinAPixelAcrossTheScreen() {
        for (int degrees = 20; degrees <= 160; degrees++) {
            int rad = FixedMath.div(FixedMath.mul(FixedMath.toFixed(degrees), FixedMath.PI_FIXED),
                    FixedMath.toFixed(180));
            double real = Math.toRadians(degrees);
            int x = FixedMath.toInt(FixedMath.mul(FixedMath.toFixed(400), FixedMath.cos(rad)));
            int y = FixedMath.toInt(FixedMath.mul(FixedMath.toFixed(400), FixedMath.sin(rad)));
            assertEquals(400 * Math.cos(real), x, 1.0);
            assertEquals(400 * Math.sin(real), y, 1.0);
        }
    }
}
