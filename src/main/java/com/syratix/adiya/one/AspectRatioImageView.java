/*
 * Sizes an ImageView so that its drawable's intrinsic proportions decide one or both of its
 * dimensions. The constructor reads the XML attributes into final fields once. onMeasure starts
 * from the measure-spec sizes minus padding. It can then cap those sizes by a ratio of a named
 * ancestor's size. Finally it turns them into EXACTLY specs for the adjusted dimensions before
 * passing them to ImageView's own measurement. With no drawable, with non-positive intrinsic
 * sizes, or with no adjust bit set, the incoming specs pass through unchanged.
 */
package com.syratix.adiya.one;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * An ImageView that keeps its inner aspect ratio automatically when resizing.
 */
public class AspectRatioImageView extends ImageView {

    private final boolean adjustWidth;
    private final boolean adjustHeight;
    private final double heightRatio;
    private final double widthRatio;
    /**
     * Holds -1 when no reference attribute is set, and onMeasure then skips the ancestor lookup.
     */
    private final int referenceViewId;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        // The adjust attribute is a bit field: 1 turns on width adjustment, 2 height adjustment, 3
        // both. The default 0 turns on neither, so onMeasure passes the specs straight through.
        adjustWidth = (a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 1) == 1;
        adjustHeight = (a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 2) == 2;
        // The -1 default is the "no reference view" marker that onMeasure compares against.
        referenceViewId = a.getResourceId(R.styleable.AspectRatioImageView_referenceView, -1);
        widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1);
        heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1);
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // Available space without the paddings.
        int paddingH = getPaddingLeft() + getPaddingRight();
        int paddingV = getPaddingTop() + getPaddingBottom();
        // Kept as doubles so the ratio math below does not truncate; for example, a width spec of
        // 300 with 10 padding on each side gives widthLimit 280, and the value goes negative if
        // padding exceeds the spec size.
        double heightLimit = MeasureSpec.getSize(heightMeasureSpec) - paddingV,
              widthLimit = MeasureSpec.getSize(widthMeasureSpec) - paddingH;

        // Limit the size by a ratio of the referenced ancestor's size.
        if (referenceViewId != -1 && (widthRatio != 1 || heightRatio != 1)) {
            View p = (View) getParent();
            // Walks up the ancestors starting at the direct parent and stops at the first one
            // whose id matches.
            while (p != null) {
                if (p.getId() == referenceViewId) {
                    ViewGroup.LayoutParams lp = p.getLayoutParams();

                    if (lp != null) {
                        // A positive layout size wins over the measured size, since MATCH_PARENT
                        // and WRAP_CONTENT are negative; for example, lp.width 400, widthRatio 0.5
                        // and paddingH 20 give refWidth 180.
                        final double refWidth = (lp.width > 0 ? lp.width : p.getMeasuredWidth()) * widthRatio - paddingH,
                                     refHeight = (lp.height > 0 ? lp.height : p.getMeasuredHeight()) * heightRatio - paddingV;
                        // Caps only ever shrink a limit; a non-positive reference, such as an
                        // ancestor measured at 0, leaves the limit as it was.
                        if ((refWidth > 0) && widthLimit > refWidth) {
                            widthLimit = refWidth;
                        }
                        if ((refHeight > 0) && heightLimit > refHeight) {
                            heightLimit = refHeight;
                        }
                    }

                    break;
                }
                p = (View) p.getParent();
            }
        }

        Drawable viewDrawable = getDrawable();

        if (viewDrawable == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }

        // Picks one scale factor that fits the drawable inside both limits: a 200x100 drawable
        // with limits 280x180 gets min(1.4, 1.8) = 1.4, so it is measured at 280x140 plus padding.
        if (adjustWidth && adjustHeight) {
            final double drawableWidth = viewDrawable.getIntrinsicWidth(),
                         drawableHeight = viewDrawable.getIntrinsicHeight();

            if ((drawableWidth <= 0) || (drawableHeight <= 0)) {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                return;
            }

            // Compute the size proportionately
            final double factor = Math.min(Math.abs(widthLimit / drawableWidth), Math.abs(heightLimit / drawableHeight));

            // Adding 0.5 before the int cast rounds non-negative sizes to the nearest pixel, and
            // padding is added back because an EXACTLY spec covers the whole view.
            super.onMeasure(
                MeasureSpec.makeMeasureSpec((int) (0.5 + (drawableWidth * factor)) + paddingH, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec((int) (0.5 + (drawableHeight * factor)) + paddingV, MeasureSpec.EXACTLY)
            );

            return;

        } else if (adjustWidth) {

            // The width spec passes through unchanged and the height follows from widthLimit: a
            // 200x100 drawable with widthLimit 280 gets height 140 plus vertical padding.
            final double intrinsicWidth = viewDrawable.getIntrinsicWidth();

            if (intrinsicWidth <= 0) {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                return;
            }

            final double intrinsicHeight = viewDrawable.getIntrinsicHeight();
            final double adjustedHeight = intrinsicHeight * widthLimit / intrinsicWidth;

            super.onMeasure(
                widthMeasureSpec,
                MeasureSpec.makeMeasureSpec((int) (0.5 + adjustedHeight) + paddingV, MeasureSpec.EXACTLY)
            );

            return;
        } else if (adjustHeight) {
            // Mirrors the branch above: a 200x100 drawable with heightLimit 180 gets width 360
            // plus horizontal padding, and the height spec passes through unchanged.
            final double intrinsicHeight = viewDrawable.getIntrinsicHeight();

            if (intrinsicHeight <= 0) {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                return;
            }

            final double intrinsicWidth = viewDrawable.getIntrinsicWidth();
            final double adjustedWidth = intrinsicWidth * heightLimit / intrinsicHeight;

            super.onMeasure(
                MeasureSpec.makeMeasureSpec((int) (0.5 + adjustedWidth) + paddingH, MeasureSpec.EXACTLY),
                heightMeasureSpec
            );

            return;
        } else {
            //Set the size as specified
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }

    }

}
