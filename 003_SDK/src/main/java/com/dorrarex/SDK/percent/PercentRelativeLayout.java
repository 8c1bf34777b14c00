/*
 * Before each measure pass it recomputes the pixel sizes and margins of every child with
 * PercentLayoutParams from its own inner size, then lets RelativeLayout measure and place them as
 * usual.
 */
package com.dorrarex.SDK.percent;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

/**
 * A RelativeLayout whose children may take their size and margins as fractions of its own size.
 */
public class PercentRelativeLayout extends RelativeLayout {

    public PercentRelativeLayout(Context context) {
        super(context);
    }

    @Override
    protected RelativeLayout.LayoutParams generateDefaultLayoutParams() {
        // Children added without params get PercentLayoutParams that fill the parent, with every
        // fraction unset until a caller sets them through getPercentLayoutInfo.
        return new PercentLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Padding is taken off first, so fractions are of the content area; a spec with no size,
        // such as one in UNSPECIFIED mode, makes every fraction yield 0.
        int width = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
        int height = MeasureSpec.getSize(heightMeasureSpec) - getPaddingTop() - getPaddingBottom();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // Children with plain RelativeLayout params keep their fixed sizes.
            if (child.getLayoutParams() instanceof PercentLayoutParams) {
                PercentLayoutParams params = (PercentLayoutParams) child.getLayoutParams();
                params.getPercentLayoutInfo().fillLayoutParams(params, width, height);
            }
        }
        // Must follow the loop so that RelativeLayout measures with the updated pixel sizes.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public static class PercentLayoutParams extends RelativeLayout.LayoutParams {
        /**
         * Each params object creates its own mutable info, so each child's fractions are set
         * independently.
         */
        private final PercentLayoutHelper.PercentLayoutInfo percentLayoutInfo = new PercentLayoutHelper.PercentLayoutInfo();

        public PercentLayoutParams(int width, int height) {
            super(width, height);
        }

        public PercentLayoutHelper.PercentLayoutInfo getPercentLayoutInfo() {
            return percentLayoutInfo;
        }
    }
}
