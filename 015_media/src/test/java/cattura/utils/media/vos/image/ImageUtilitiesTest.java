/*
 * Checks that a size is scaled into a 320x180 boundary with its aspect ratio kept, that a size
 * already inside it is left as is, and that the even-scaled rectangle is centred in the boundary.
 */
package cattura.utils.media.vos.image;

import org.junit.jupiter.api.Test;

import java.awt.Dimension;
import java.awt.Rectangle;

import static org.junit.jupiter.api.Assertions.assertEquals;

class ImageUtilitiesTest {

    /** Thumbnails of capture inputs keep their aspect ratio and fit the configured size. */
    @Test
    void scalesIntoTheBoundaryKeepingTheRatio() {
        Dimension thumbnail = new Dimension(320, 180);

        assertEquals(new Dimension(320, 180), ImageUtilities.scaleDimensionWithinBoundary(new Dimension(1920, 1080), thumbnail));
        // 1440x1080 is limited by height: 1080 to 180 is a factor of 1/6, so the width becomes
        // 1440 / 6 = 240.
        assertEquals(new Dimension(240, 180), ImageUtilities.scaleDimensionWithinBoundary(new Dimension(1440, 1080), thumbnail));
        // Here the width limits instead: 320 / 4000 = 0.08, and 500 * 0.08 = 40.
        assertEquals(new Dimension(320, 40), ImageUtilities.scaleDimensionWithinBoundary(new Dimension(4000, 500), thumbnail));
        assertEquals(new Dimension(200, 100), ImageUtilities.scaleDimensionWithinBoundary(new Dimension(200, 100), thumbnail));
        // The x offset centres the 240-wide result: (320 - 240) / 2 = 40.
        assertEquals(new Rectangle(40, 0, 240, 180), ImageUtilities.evenScaledRectangleWithinBoundary(1440, 1080, 320, 180));
    }
}
