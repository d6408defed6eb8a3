package com.ralnozo.android.DDML.object;

/**
 * A banner of the offer list reply; the field names are the JSON keys.
 */
public class Banner {
    /**
     * Renaming a field stops its JSON key from filling it. A missing key leaves null.
     */
    private String Thumbnail;
    private String Link;

    public String getThumbnail() {
        return Thumbnail;
    }

    public String getLink() {
        return Link;
    }
}
