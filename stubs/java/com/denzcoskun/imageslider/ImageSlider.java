// Stand-in for ImageSlideshow's ImageSlider, which no registry here serves: an ImageView that
// shows the slides of setImageList one after another, three seconds each, while it is attached.
package com.denzcoskun.imageslider;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.denzcoskun.imageslider.models.SlideModel;

import java.util.ArrayList;
import java.util.List;

public class ImageSlider extends ImageView {
    private static final long PERIOD_MS = 3000;
    private final List<SlideModel> slides = new ArrayList<>();
    private int current;
    private final Runnable next = new Runnable() {
        @Override
        public void run() {
            if (slides.isEmpty()) return;
            current = (current + 1) % slides.size();
            setImageResource(slides.get(current).getImageResId());
            postDelayed(this, PERIOD_MS);
        }
    };

    public ImageSlider(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setImageList(List<SlideModel> imageList) {
        removeCallbacks(next);
        slides.clear();
        slides.addAll(imageList);
        current = 0;
        if (!slides.isEmpty()) {
            setImageResource(slides.get(0).getImageResId());
            postDelayed(next, PERIOD_MS);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(next);
        super.onDetachedFromWindow();
    }
}
