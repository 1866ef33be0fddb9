/*
 * Sizes an image view so its drawable keeps its aspect ratio inside the space it is given,
 * optionally capped by a scaled size of an ancestor view. The constructor reads the styled
 * attributes once into final fields. onMeasure first lowers the available width and height from
 * the reference ancestor. It then picks a fitting mode from the two adjust flags and passes exact
 * measure specs to ImageView's own measuring. With no drawable, no flag, or a non-positive
 * intrinsic size, ImageView measures with the original specs.
 */
package com.solvivel.laguminang2018lengkap;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
    /**
     * Bit 1 of the flags attribute at index 0; bit 2 sets adjustHeight, and a value of 3 sets
     * both.
     */
    private final boolean adjustWidth;
    private final boolean adjustHeight;
    /**
     * -1 means no reference view, which skips the ancestor walk in onMeasure.
     */
    private final int referenceViewId;
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, 
            defStyle, 0);

        adjustWidth = ((a.getInt(0, 0) & 1) == 1);
        adjustHeight = ((a.getInt(0, 0) & 2) == 2);
        referenceViewId = a.getResourceId(2, -1);
        widthRatio = a.getFloat(3, 1f);
        heightRatio = a.getFloat(1, 1f);
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        int paddingWidth = getPaddingLeft() + getPaddingRight();
        int paddingHeight = getPaddingTop() + getPaddingBottom();
        // These limits ignore the spec modes read above, so AT_MOST and UNSPECIFIED sizes act as
        // bounds just as EXACTLY does.
        double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingWidth;
        double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingHeight;
        double w = -1;
        double h = -1;

        // Reduce the maximum width and height in proportion to specified widthRatio and
        // heightRatio if a references view is found in the view hierarchy.
        if (referenceViewId != -1 && (widthRatio != 1 || heightRatio != 1)) {
            ViewParent parent = getParent();

            // Stops at the first ancestor whose ID is referenceViewId, or at the first parent that
            // is not a View; with no match the limits stay unchanged.
            while (parent != null && parent instanceof View) {
                View v = (View) parent;

                if (v.getId() == referenceViewId) {
                
                    // Use the reference view's layout size, falling back to its
                    // measured size when the layout size is not fixed.
                    ViewGroup.LayoutParams p = v.getLayoutParams();
                    
                    if (p != null) {
                        w = p.width > 0 ? p.width : v.getMeasuredWidth();
                        // A reference 400 px wide with widthRatio 0.5 and 20 px of horizontal
                        // padding gives w = 400 * 0.5 - 20 = 180; a maxWidth of 380 then drops to
                        // 180, while a maxWidth of 150 stays, because the reference only ever
                        // lowers a limit.
                        w = w * widthRatio - paddingWidth;
                        
                        h = p.height > 0 ? p.height : v.getMeasuredHeight();
                        h = h * heightRatio - paddingHeight;
                        
                        // Limit the available width and height to the reference
                        // view's scaled size.
                        if (w > 0 && maxWidth > w) {
                            maxWidth = w;
                        }
                        
                        if (h > 0 && maxHeight > h) {
                            maxHeight = h;
                        }
                    }
                    
                    break;
                }
                parent = v.getParent();
            }
        }

        Drawable d = getDrawable();

        if (d != null) {
            if (adjustWidth && adjustHeight) {
                w = d.getIntrinsicWidth();
                h = d.getIntrinsicHeight();

                if (w > 0 && h > 0) {
                    // Uses the tighter ratio so both sides fit: a 200x100 drawable in 300x300
                    // gives factor min(1.5, 3) = 1.5, hence 300x150 plus padding, each rounded by
                    // adding 0.5 before truncating.
                    double factor = Math.min(Math.abs(maxWidth / w), Math.abs(maxHeight / h));
                    
                    super.onMeasure(MeasureSpec.makeMeasureSpec((int) ((w * factor) + 0.5) + paddingWidth, 
                        MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec((int) ((h * factor) + 0.5) + paddingHeight,
                        MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (adjustWidth) {
                w = d.getIntrinsicWidth();
                h = d.getIntrinsicHeight();
                
                if (w > 0) {
                    // Height follows the full available width: a 200x100 drawable with maxWidth
                    // 300 gives h = 0.5 + 300 * 100 / 200 = 150.5, truncated to 150; the width
                    // spec passes through unchanged.
                    h = 0.5 + maxWidth * h / w;
                    super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec((int) h + paddingHeight, 
                        MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (adjustHeight) {
                w = d.getIntrinsicWidth();
                h = d.getIntrinsicHeight();
                
                if (h > 0) {
                    // Mirror of the width case: maxHeight 300 with a 200x100 drawable gives w =
                    // 600.5, so an exact width of 600 plus padding, which is not bounded by
                    // maxWidth.
                    w = 0.5 + maxHeight * w / h;
                    super.onMeasure(MeasureSpec.makeMeasureSpec((int) w + paddingWidth, MeasureSpec.EXACTLY), 
                        heightMeasureSpec);
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
