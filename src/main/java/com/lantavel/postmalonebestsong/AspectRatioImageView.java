/*
 * Sizes an ImageView so that its drawable keeps its aspect ratio, growing the width, the height or
 * both to match the space the parent offers. The constructor reads four styled attributes once
 * into final fields. onMeasure takes the space left after padding, may cap it at a fraction of a
 * chosen ancestor's size, and rewrites one or both measure specs as EXACTLY before passing them to
 * ImageView.onMeasure.
 */
package com.lantavel.postmalonebestsong;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

    /**
     * These come from the grow flags attribute; when neither is set, onMeasure passes the incoming
     * specs through unchanged.
     */
    private final boolean adjustWidth, adjustHeight;
    private final int parentId;
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs,
            int defStyle) {
        super(context, attrs, defStyle);
        // Attributes are read by index: 0 holds the grow flags, 1 the height ratio, 2 the ancestor
        // id and 3 the width ratio.
        TypedArray a = context.obtainStyledAttributes(attrs,
                AppResources.Styleable.AspectRatioImageView, defStyle, 0);

        // bit 1: adjust width, bit 2: adjust height
        int grow = a.getInt(0, 0);
        // For example, grow = 3 sets both flags, and grow = 2 sets only adjustHeight.
        adjustWidth = (grow & 1) == 1;
        adjustHeight = (grow & 2) == 2;
        // A value of -1 means there is no ancestor cap, and onMeasure then never walks up the
        // tree.
        parentId = a.getResourceId(2, -1);

        widthRatio = a.getFloat(3, 1.0f);
        heightRatio = a.getFloat(1, 1.0f);

        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int normalizedWidthMeasureSpec = widthMeasureSpec;
        int normalizedHeightMeasureSpec = heightMeasureSpec;

        int widthMeasureSpecMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMeasureSpecMode = MeasureSpec.getMode(heightMeasureSpec);

        int widthMeasureSpecSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightMeasureSpecSize = MeasureSpec.getSize(heightMeasureSpec);
        int requiredWidth = getPaddingLeft() + getPaddingRight();
        int requiredHeight = getPaddingTop() + getPaddingBottom();
        // This is the space the drawable may fill: the offered spec size less the padding on that
        // axis.
        double imageBoundWidth = MeasureSpec.getSize(widthMeasureSpec) - requiredWidth;
        double imageBoundHeight = MeasureSpec.getSize(heightMeasureSpec) - requiredHeight;

        // Limit the bounds to a fraction of the size of the ancestor with the given id
        if ((parentId != -1) && ((widthRatio != 1.0) || (heightRatio != 1.0))) {
            // The search ends at the root, whose parent is not a view.
            View parent = getParent() instanceof View ? (View) getParent() : null;
            // The loop goes up one parent at a time and stops at the first view whose id matches;
            // if none matches, the bounds stay as the specs gave them.
            while (parent != null) {
                if (parent.getId() == parentId) {
                    ViewGroup.LayoutParams lp = parent.getLayoutParams();
                    if (lp != null) {
                        // A positive layout size wins over the measured size, so match_parent or
                        // wrap_content falls back to the last measurement. Example: width 1000,
                        // widthRatio 0.5 and horizontal padding 20 give a scaledWidth of 480.
                        double pWidth = (lp.width > 0) ? lp.width : parent.getMeasuredWidth();
                        double scaledWidth = pWidth * widthRatio - requiredWidth;
                        double pHeight = (lp.height > 0) ? lp.height : parent
                                .getMeasuredHeight();
                        double scaledHeight = pHeight * heightRatio - requiredHeight;
                        // The cap can only lower a bound, and a scaled value that is not positive
                        // is ignored.
                        if ((scaledWidth > 0.0) && (imageBoundWidth > scaledWidth)) {
                            imageBoundWidth = scaledWidth;
                        }
                        if ((scaledHeight > 0.0) && (imageBoundHeight > scaledHeight)) {
                            imageBoundHeight = scaledHeight;
                        }
                    }
                    // The search ends at the first match, even when that view has no layout
                    // params.
                    break;
                }
                parent = parent.getParent() instanceof View ? (View) parent.getParent() : null;
            }
        }

        Drawable d = getDrawable();

        if (d != null) {
            double dWidth, dHeight, scaleW, scaleH;
            // With both flags set, the drawable is scaled uniformly to fit inside both bounds.
            // Example: bounds of 300x400 and a 100x50 drawable give scaleW 3, scaleH 8 and scale
            // 3, so the view is 300x150 plus padding.
            if (adjustWidth && adjustHeight) {
                dWidth = d.getIntrinsicWidth();
                dHeight = d.getIntrinsicHeight();
                // A drawable with no intrinsic size, such as a plain color, is measured the
                // default way.
                if ((dWidth <= 0.0) || (dHeight <= 0.0)) {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    return;
                }
                scaleW = Math.abs(imageBoundWidth / dWidth);
                scaleH = Math.abs(imageBoundHeight / dHeight);
                double scale = Math.min(scaleW, scaleH);
                normalizedWidthMeasureSpec = MeasureSpec.makeMeasureSpec(
                        (int) (0.5 /* for rounding */+ scale * dWidth)
                                + requiredWidth, MeasureSpec.EXACTLY);
                normalizedHeightMeasureSpec = MeasureSpec.makeMeasureSpec(
                        (int) (0.5 /* for rounding */+ scale * dHeight)
                                + requiredHeight, MeasureSpec.EXACTLY);
            } else if (adjustWidth) {
                dWidth = d.getIntrinsicWidth();
                if (dWidth > 0) {
                    dHeight = d.getIntrinsicHeight();
                    // In width-only mode the width spec is kept and the height is derived from it:
                    // a bound width of 300 with a 100x50 drawable gives 150 plus vertical padding.
                    normalizedHeightMeasureSpec = MeasureSpec.makeMeasureSpec(
                            (int) (0.5 /* for rounding */+ imageBoundWidth
                                    * dHeight / dWidth) + requiredHeight,
                            MeasureSpec.EXACTLY);
                }
            } else if (adjustHeight) {
                dHeight = d.getIntrinsicHeight();
                if (dHeight > 0) {
                    dWidth = d.getIntrinsicWidth();
                    // Height-only mode mirrors this and derives the width from the height bound.
                    normalizedWidthMeasureSpec = MeasureSpec.makeMeasureSpec(
                            (int) (0.5 /* for rounding */+ imageBoundHeight
                                    * dWidth / dHeight) + requiredWidth,
                            MeasureSpec.EXACTLY);
                }
            }
        }
        super.onMeasure(normalizedWidthMeasureSpec,
                normalizedHeightMeasureSpec);
    }
}
