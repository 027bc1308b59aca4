// Stand-in for ImageSlideshow's ScaleTypes, which no registry here serves.
package com.denzcoskun.imageslider.constants;

public enum ScaleTypes {
    /**
     * The library also has CENTER_CROP and CENTER_INSIDE.
     */
    FIT
}
