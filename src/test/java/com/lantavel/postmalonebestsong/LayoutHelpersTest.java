/*
 * Robolectric tests of AspectRatioImageView and ColumnGridLayoutManager. heightAtWidth gives the
 * view a 200 by 100 drawable and measures it at an exact width, so every expected height follows
 * that 2:1 ratio. The first test checks three cases: the plain ratio, a width capped by a named
 * ancestor, and an id that matches no ancestor. listOf1600Px lays out a 1600 px wide RecyclerView
 * whose manager was given 3 columns. The span tests read the manager's count after that layout,
 * and the tablet test reads it again after the list is detached and re-attached.
 */
package com.lantavel.postmalonebestsong;

import android.app.Activity;
import android.graphics.drawable.GradientDrawable;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;

/** The two layout helpers no screen uses yet, each doing the job its code states. */
@RunWith(RobolectricTestRunner.class)
public class LayoutHelpersTest {

    /**
     * Measures at exactly the given width with up to 1000 px of height, so the height is set by
     * the drawable's ratio rather than by the parent. With no cap, 300 gives 150.
     */
    private static int heightAtWidth(AspectRatioImageView view, int width) {
        GradientDrawable image = new GradientDrawable();
        image.setSize(200, 100);
        view.setImageDrawable(image);
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST));
        return view.getMeasuredHeight();
    }

    @Test
    public void aspectRatioImageViewTakesItsHeightFromTheWidthCappedByTheNamedAncestor() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AttributeSet growWidth = Robolectric.buildAttributeSet().addAttribute(R.attr.aspectGrow, "width").build();
        // With aspectGrow "width" alone the width is kept and the height follows it: 300 * 100 /
        // 200 = 150.
        assertEquals(150, heightAtWidth(new AspectRatioImageView(activity, growWidth), 300));

        // Half the width of a 400 px wide ancestor caps the 300 px given.
        AttributeSet capped = Robolectric.buildAttributeSet().addAttribute(R.attr.aspectGrow, "width")
                .addAttribute(R.attr.aspectParentId, "@id/recycler")
                .addAttribute(R.attr.aspectWidthRatio, "0.5").build();
        // The id sits on the grandparent, not the direct parent, so the expected 100 shows that
        // the search climbs more than one level.
        FrameLayout ancestor = new FrameLayout(activity);
        ancestor.setId(R.id.recycler);
        // The ancestor is never laid out, so the 400 px it offers comes from these layout params.
        ancestor.setLayoutParams(new ViewGroup.LayoutParams(400, 400));
        FrameLayout parent = new FrameLayout(activity);
        ancestor.addView(parent);
        AspectRatioImageView view = new AspectRatioImageView(activity, capped);
        parent.addView(view);
        // The 300 px given is capped at 400 * 0.5 = 200 px, which gives a height of 200 * 100 /
        // 200 = 100.
        assertEquals(100, heightAtWidth(view, 300));

        // No ancestor has the id: the search ends at the window's root and nothing is capped.
        AspectRatioImageView unmatched = new AspectRatioImageView(activity, capped);
        // Under the window's content view the ancestor search has a real root to reach before it
        // gives up.
        activity.setContentView(unmatched);
        assertEquals(150, heightAtWidth(unmatched, 300));
    }

    private static ColumnGridLayoutManager listOf1600Px() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView list = new RecyclerView(activity);
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 3);
        list.setLayoutManager(manager);
        activity.setContentView(list, new ViewGroup.LayoutParams(1600, ViewGroup.LayoutParams.MATCH_PARENT));
        // Runs the pending layout so that the list has its width and the manager has worked out
        // its span count.
        ShadowLooper.idleMainLooper();
        // Guards the premise: the tablet example only holds if the list really is 1600 px wide.
        assertEquals(1600, list.getWidth());
        return manager;
    }

    @Test
    public void columnGridKeepsTheGivenSpanCountOnAPhone() {
        // Without a wide screen qualifier the count passed to the constructor is kept.
        assertEquals(3, listOf1600Px().getSpanCount());
    }

    /** The worked example of its comment: screen width 1200 and default 3 give 4 columns on a 1600 px view. */
    @Test
    @Config(qualifiers = "sw720dp-w1200dp-h800dp-mdpi")
    public void columnGridFitsColumnsToTheScreenWidthOnATablet() {
        ColumnGridLayoutManager manager = listOf1600Px();
        assertEquals(4, manager.getSpanCount());

        // Leaving the screen and coming back keeps the count.
        RecyclerView list = manager.recyclerViewRef.get();
        ViewGroup content = (ViewGroup) list.getParent();
        content.removeView(list);
        content.addView(list, new ViewGroup.LayoutParams(1600, ViewGroup.LayoutParams.MATCH_PARENT));
        // Runs the layout of the re-attached list before the count is read again.
        ShadowLooper.idleMainLooper();
        assertEquals(4, manager.getSpanCount());
    }
}
