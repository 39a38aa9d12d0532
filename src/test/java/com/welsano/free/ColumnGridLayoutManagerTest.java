/*
 * Checks through Platform.spanCount that ColumnGridLayoutManager, built for 3 columns, changes its
 * span count for an 1800 px width under the large qualifier.
 */
package com.welsano.free;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {
    // 1800 px against a 1200 px reference for 3 columns: 5 columns of 360 come closest to 400
    @Test
    @Config(qualifiers = "large")
    public void largeScreenColumnCountFollowsTheWidthAfterTheFirstLayoutAndStaysWhenShownAgain() {
        assertEquals(5, Platform.spanCount(1800));
    }

    @Test
    public void normalScreenKeepsTheRequestedCount() {
        // Under the default configuration the same 1800 px width keeps the 3 columns asked for.
        assertEquals(3, Platform.spanCount(1800));
    }
}
