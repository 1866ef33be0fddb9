/*
 * Checks how AspectRatioImageView sizes itself around a 200 by 100 drawable under two
 * aspectRatioMode settings.
 */
package com.solvivel.laguminang2018lengkap;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    private static AspectRatioImageView measured(String mode) {
        AspectRatioImageView view = new AspectRatioImageView(Host.app(),
                Robolectric.buildAttributeSet().addAttribute(R.attr.aspectRatioMode, mode).build());
        view.setImageDrawable(new BitmapDrawable(Host.app().getResources(), Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)));
        // The width is fixed at 300 and the height may be at most 300, so the measured height
        // shows how the view derives it.
        view.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.AT_MOST));
        return view;
    }

    @Test
    public void sizesItselfFromTheDrawablesAspectRatio() {
        AspectRatioImageView heightFollows = measured("1");
        assertEquals(300, heightFollows.getMeasuredWidth());
        // A width of 300 times 100/200 gives 150, which is under the 300 limit.
        assertEquals(150, heightFollows.getMeasuredHeight());

        AspectRatioImageView bothFit = measured("3");
        // Mode 3 also ends at 300 by 150 for this drawable and these limits.
        assertEquals(300, bothFit.getMeasuredWidth());
        assertEquals(150, bothFit.getMeasuredHeight());
    }
}
