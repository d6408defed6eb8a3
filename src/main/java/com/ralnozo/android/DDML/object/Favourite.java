package com.ralnozo.android.DDML.object;

/**
 * A row of the favourites reply; the field names are the JSON keys.
 */
public class Favourite {
    /**
     * Renaming a field stops its JSON key from filling it. A missing key leaves it null.
     */
    private String Title;
    private String Thumbnail;
    private String Link;

    public String getTitle() {
        return Title;
    }

    public String getThumbnail() {
        return Thumbnail;
    }

    public String getLink() {
        return Link;
    }
}
