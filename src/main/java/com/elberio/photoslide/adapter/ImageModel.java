/*
 * Wraps a photo's file path and compares models by that path alone.
 */
package com.elberio.photoslide.adapter;

/**
 * One photo chosen for the slideshow, known by its file path. Two models with the same path are
 * equal, so a model made again by the grid finds its twin in SlideshowActivity.selectedImages.
 */
public class ImageModel {

    private String path;

    public ImageModel(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }

    @Override
    public boolean equals(Object object) {
        // The path must not be null, because equals and hashCode both call methods on it; hashCode
        // agrees with equals.
        return object instanceof ImageModel && path.equals(((ImageModel) object).path);
    }

    @Override
    public int hashCode() {
        return path.hashCode();
    }
}
