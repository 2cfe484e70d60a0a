/*
 * Opens the help screen under Robolectric and checks that it has exactly one laid-out page.
 * Because there is nowhere to page to, the down and up buttons both leave the pager on page 0, and
 * back finishes the activity.
 */
package com.belveza.yeeplane.activity.fpvHT.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.viewpager.widget.ViewPager;

import com.belveza.yeeplane.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HTFPVHelpActivityTest {
    @Test
    public void pagesThroughItsOnePageAndGoesBack() {
        HTFPVHelpActivity activity = Robolectric.buildActivity(HTFPVHelpActivity.class).setup().get();
        ViewPager pager = activity.findViewById(R.id.viewPager);
        assertEquals(1, pager.getAdapter().getCount());
        assertEquals(1, pager.getChildCount());
        activity.findViewById(R.id.help_down).performClick();
        assertEquals(0, pager.getCurrentItem());
        activity.findViewById(R.id.help_up).performClick();
        assertEquals(0, pager.getCurrentItem());
        activity.findViewById(R.id.back).performClick();
        assertTrue(activity.isFinishing());
    }
}
