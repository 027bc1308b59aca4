/*
 * Immutable pair of an image URL and a title; ImageAdapter reads both to build one grid cell.
 */
package com.torretor.circuitbit;

public class ImageItem {
    private final String imageUrl;
    private final String title;

    public ImageItem(String imageUrl, String title) {
        this.imageUrl = imageUrl;
        this.title = title;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getTitle() {
        return title;
    }
}
