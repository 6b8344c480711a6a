/*
 * Checks how AspectRatioImageView sizes itself around a 200x100 drawable, two units wide per unit
 * high. resizeFlags chooses which side is derived from the other, and the ancestor named by
 * ratioParent, scaled by widthRatio and heightRatio, caps the size. Each case builds a fresh
 * parent and view through measure, which measures with AT_MOST bounds, and then reads the measured
 * size.
 */
package com.dalrovik.rayvnny;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).create().get();

    /** Measures a view with the given attributes and a 200x100 drawable inside a 400x400 ancestor. */
    private View measure(int flags, String widthRatio, String heightRatio, int width, int height) {
        // Attribute values are given as strings, as a layout file would give them; ratioParent
        // points at the id that the parent is given below.
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.resizeFlags, Integer.toString(flags))
                .addAttribute(R.attr.widthRatio, widthRatio)
                .addAttribute(R.attr.heightRatio, heightRatio)
                .addAttribute(R.attr.ratioParent, "@android:id/content")
                .build();
        FrameLayout parent = new FrameLayout(activity);
        // The parent takes the id that ratioParent names, so the view can find it as its capping
        // ancestor.
        parent.setId(android.R.id.content);
        parent.setLayoutParams(new FrameLayout.LayoutParams(400, 400));
        AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
        view.setImageDrawable(new BitmapDrawable(activity.getResources(),
                Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)));
        parent.addView(view);
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.AT_MOST));
        return view;
    }

    @Test
    public void sizesOneSideFromTheOtherByTheDrawablesRatio() {
        // Flag 1 derives the height from the width: 300 wide at 2:1 gives 150 high.
        View heightFromWidth = measure(1, "1.0", "1.0", 300, 1000);
        assertEquals(150, heightFromWidth.getMeasuredHeight());

        // Flag 2 derives the width from the height: 150 high at 2:1 gives 300 wide.
        View widthFromHeight = measure(2, "1.0", "1.0", 1000, 150);
        assertEquals(300, widthFromHeight.getMeasuredWidth());

        // Flag 3 fits inside both bounds: 300 wide would need 150 high, which is over 100, so the
        // height binds and the width becomes 200.
        View fitInside = measure(3, "1.0", "1.0", 300, 100);
        assertEquals(200, fitInside.getMeasuredWidth());
        assertEquals(100, fitInside.getMeasuredHeight());
    }

    @Test
    public void theNamedAncestorTimesTheRatioCapsTheSize() {
        // A widthRatio of 0.5 on the 400-wide ancestor caps the width at 200, and the 2:1 ratio
        // then gives a height of 100.
        View capped = measure(1, "0.5", "1.0", 300, 1000);
        assertEquals(200, capped.getMeasuredWidth());
        assertEquals(100, capped.getMeasuredHeight());

        // in a window, an id that no ancestor holds caps nothing
        FrameLayout parent = (FrameLayout) capped.getParent();
        // With the id cleared, no ancestor matches ratioParent, and the expected height of 150
        // shows the width is back to the full 300.
        parent.setId(View.NO_ID);
        activity.getWindowManager().addView(parent, new WindowManager.LayoutParams());
        capped.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST));
        assertEquals(150, capped.getMeasuredHeight());
    }
}
