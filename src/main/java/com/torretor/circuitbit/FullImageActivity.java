/*
 * Shows one image from the "image_url" intent extra in a zoomable PhotoView, with the title from
 * the "image_title" extra above it; the back icon finishes the activity. Glide shows the
 * placeholder drawable while the image loads and the error drawable if the load fails. A missing
 * title extra leaves the title text empty.
 */
package com.torretor.circuitbit;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.github.chrisbanes.photoview.PhotoView;

public class FullImageActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_full_image);

        String imageUrl = getIntent().getStringExtra("image_url");
        String imageTitle = getIntent().getStringExtra("image_title");

        PhotoView photoView = findViewById(R.id.photo_view);
        TextView titleText = findViewById(R.id.full_image_title);
        ImageView backButton = findViewById(R.id.back_button);

        // Glide ties this load to the activity, so the request ends when the activity is
        // destroyed.
        Glide.with(this)
                .load(imageUrl)
                .placeholder(R.drawable.placeholder)
                .error(R.drawable.error)
                .into(photoView);

        titleText.setText(imageTitle);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
