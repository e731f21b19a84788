/*
 * Tests RulerView built from an attribute set with a 10 dp start inset and a 5 dp end inset, which
 * are 20 px and 10 px at density 2, measured and laid out at an exact size. Drawing goes to a
 * bitmap in native graphics mode, so single pixels can be probed for ticks.
 */
package com.prireria.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;

import com.prireria.app.pixelruler.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RulerViewTest {

    // At density 2 a unit (dp_size) is 2 px and unit ticks are 10 px apart.
    private static RulerView ruler(String orientation, int width, int height) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.orientation, orientation)
                .addAttribute(R.attr.startInset, "10dp")
                .addAttribute(R.attr.endInset, "5dp")
                .addAttribute(R.attr.rulerColor, "#FF0000")
                .build();
        RulerView view = new RulerView(activity, attrs);
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, width, height);
        return view;
    }

    @Test
    public void selectedLengthBetweenInsets() {
        RulerView horizontal = ruler("horizontal", 411, 40);
        // 411 - 20 - 10 = 381 px lie between the insets; 381 / 2 = 190.5 gives 190 dp, cut down
        // rather than rounded up.
        assertEquals(190, horizontal.getSelectedLength());
        horizontal.setPixelMode(true);
        assertEquals(381, horizontal.getSelectedLength());

        RulerView vertical = ruler("vertical", 40, 251);
        // 251 - 30 = 221 px, and 110.5 gives 110 dp.
        assertEquals(110, vertical.getSelectedLength());
        vertical.setPixelMode(true);
        assertEquals(221, vertical.getSelectedLength());
    }

    private static boolean drawnAt(RulerView view, int x, int y) {
        // Each call draws the view afresh, so every probe sees the view's current mode.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // An anti-aliased hairline may fall on either side of a pixel edge.
        return Color.alpha(bitmap.getPixel(x, y)) != 0 || Color.alpha(bitmap.getPixel(x - 1, y)) != 0
                || Color.alpha(bitmap.getPixel(x, y - 1)) != 0;
    }

    @Test
    public void bothModesStartWithFullLengthTick() {
        // 41 unit ticks over 410 px, so a counter carried over from the unit ticks would not be 10.
        RulerView horizontal = ruler("horizontal", 410, 40);
        // x 20 is the first tick, at the start inset; y 38, near the bottom of the 40 px view, is
        // reached only by full-length ticks, so the next unit tick at 30 is shorter.
        assertTrue(drawnAt(horizontal, 20, 38));
        assertFalse(drawnAt(horizontal, 30, 38));
        horizontal.setPixelMode(true);
        assertTrue(drawnAt(horizontal, 20, 38));
        // In pixel mode the first tick is still full length, while the one at 25 is not.
        assertFalse(drawnAt(horizontal, 25, 38));

        RulerView vertical = ruler("vertical", 40, 410);
        assertTrue(drawnAt(vertical, 38, 20));
        vertical.setPixelMode(true);
        assertTrue(drawnAt(vertical, 38, 20));
        assertFalse(drawnAt(vertical, 38, 25));
    }
}
