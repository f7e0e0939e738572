/*
 * Measures AspectRatioImageView under width, height and combined adjust modes against fixed
 * expected sizes. It also checks that DetachingRecyclerView loses its adapter once removed from
 * its parent. Every image carries a 200x100 bitmap, a 2:1 ratio, so each expected size follows
 * from the measure specs given.
 */
package com.syratix.adiya.one;

import static org.junit.Assert.*;

import android.app.Activity;
import android.graphics.Bitmap;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {

    /**
     * JUnit builds a new test instance per test method, so each test gets its own freshly set-up
     * activity.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /**
     * The referenceView attribute names the content id; it matters only when an ancestor with that
     * id exists, as in the last case below.
     */
    private AspectRatioImageView image(String adjust, String widthRatio) {
        AspectRatioImageView view = new AspectRatioImageView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.adjust, adjust)
                .addAttribute(R.attr.widthRatio, widthRatio)
                .addAttribute(R.attr.referenceView, "@android:id/content")
                .build());
        view.setImageBitmap(Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888));
        return view;
    }

    private static String measure(View view, int widthSpec, int heightSpec) {
        view.measure(widthSpec, heightSpec);
        return view.getMeasuredWidth() + "x" + view.getMeasuredHeight();
    }

    @Test
    public void aspectRatioImageViewMeasuresByItsAdjustModeAndReference() {
        int width300 = MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY);
        int height50 = MeasureSpec.makeMeasureSpec(50, MeasureSpec.EXACTLY);
        int atMost = MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST);
        // Width is fixed at 300, so the 2:1 bitmap gives height 300 / 2 = 150.
        assertEquals("300x150", measure(image("width", "1"), width300, atMost));
        // Height is fixed at 50, so width becomes 50 × 2 = 100.
        assertEquals("100x50", measure(image("height", "1"), atMost, height50));
        // Both bounds are AT_MOST 300 by 100. The expected 200x100 keeps 2:1 and fits both: 100 is
        // the height limit and 200 is the width that matches it.
        assertEquals("200x100", measure(image("width|height", "1"),
                MeasureSpec.makeMeasureSpec(300, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(100, MeasureSpec.AT_MOST)));

        // Half of the 400 px wide referenced ancestor limits the width to 200, so the height is 100.
        AspectRatioImageView limited = image("width", "0.5");
        FrameLayout reference = new FrameLayout(activity);
        reference.setId(android.R.id.content);
        // Only layout params give the reference its 400 px width, since it is never measured
        // itself.
        reference.setLayoutParams(new ViewGroup.LayoutParams(400, 400));
        FrameLayout parent = new FrameLayout(activity);
        reference.addView(parent);
        parent.addView(limited);
        // The measured width stays at the exact 300, while the height, 100, comes from the 200 px
        // width limit.
        assertEquals("300x100", measure(limited, width300, atMost));
    }

    @Test
    public void detachingRecyclerViewForgetsItsAdapter() {
        DetachingRecyclerView list = new DetachingRecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return new RecyclerView.ViewHolder(new View(parent.getContext())) { };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                // Three items give the list something to lay out while attached.
                return 3;
            }
        });
        // Attaching the list gives it a parent, which the removal below needs.
        activity.setContentView(list);
        assertNotNull(list.getAdapter());

        ((ViewGroup) list.getParent()).removeView(list);

        // Only removal from the parent happens between the two assertions, so it alone is what
        // clears the adapter.
        assertNull(list.getAdapter());
    }
}
