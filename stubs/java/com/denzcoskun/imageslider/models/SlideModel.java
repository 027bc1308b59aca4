// Stand-in for ImageSlideshow's SlideModel, which no registry here serves: one slide, a drawable.
package com.denzcoskun.imageslider.models;

import com.denzcoskun.imageslider.constants.ScaleTypes;

public class SlideModel {
    final int imageResId;
    /**
     * Stored but never read; the library applies it.
     */
    final ScaleTypes scaleType;

    public SlideModel(int imageResId, ScaleTypes scaleType) {
        this.imageResId = imageResId;
        this.scaleType = scaleType;
    }

    public int getImageResId() {
        return imageResId;
    }
}
