/*
 * Checks HypnogramView bar width: with zero spacing, ten bars across a 300-pixel layout must each
 * be 300 / 10 = 30 pixels wide.
 */
package com.melmevo.android.views;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HypnogramViewTest {
    @Test
    public void barsWithoutSpacingShareTheWidth() {
        HypnogramView view = new HypnogramView(RuntimeEnvironment.getApplication());
        view.setBarSpacingRatio(0);
        view.layout(0, 0, 300, 100);
        view.setData(new byte[] { 1, 2, 3, 4, 1, 2, 3, 4, 1, 2 });
        assertEquals(30f, view.getBarWidth(), 0);
    }
}
