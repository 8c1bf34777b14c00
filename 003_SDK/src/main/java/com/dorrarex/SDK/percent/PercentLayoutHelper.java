/*
 * Converts fractional size and margin settings into pixel values on a view's MarginLayoutParams.
 */
package com.dorrarex.SDK.percent;

import android.view.ViewGroup;

/**
 * Sizes and margins given as fractions of the parent's size.
 */
public class PercentLayoutHelper {

    /**
     * Each value is a fraction of the parent (0.5 = half); -1 leaves it unset. aspectRatio is
     * width / height and gives the side that has no fraction of its own.
     */
    public static class PercentLayoutInfo {
        public float widthPercent = -1;
        public float heightPercent = -1;
        public float leftMarginPercent = -1;
        public float topMarginPercent = -1;
        public float aspectRatio = -1;

        /**
         * Only fields that are set overwrite the params, so unset ones keep their earlier values;
         * for example, a 1000x600 parent with widthPercent 0.5 and aspectRatio 2 gives width 500
         * and height 250.
         */
        void fillLayoutParams(ViewGroup.MarginLayoutParams params, int parentWidth, int parentHeight) {
            if (widthPercent >= 0) {
                params.width = Math.round(parentWidth * widthPercent);
            }
            if (heightPercent >= 0) {
                params.height = Math.round(parentHeight * heightPercent);
            }
            // The ratio applies only when exactly one side is a fraction; when both or neither are
            // set, it is ignored.
            if (aspectRatio > 0) {
                if (widthPercent >= 0 && heightPercent < 0) {
                    // Uses the width just computed, so the height also comes out in pixels.
                    params.height = Math.round(params.width / aspectRatio);
                } else if (heightPercent >= 0 && widthPercent < 0) {
                    params.width = Math.round(params.height * aspectRatio);
                }
            }
            if (leftMarginPercent >= 0) {
                params.leftMargin = Math.round(parentWidth * leftMarginPercent);
            }
            if (topMarginPercent >= 0) {
                params.topMargin = Math.round(parentHeight * topMarginPercent);
            }
        }
    }
}
