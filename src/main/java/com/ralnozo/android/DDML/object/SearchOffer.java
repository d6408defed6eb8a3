/*
 * Holds one offer search result read from JSON, with read-only getters. Two getters rename their
 * keys: getProfilepic returns PostImage and getId returns NodeId.
 */
package com.ralnozo.android.DDML.object;

/**
 * One result of the offer search reply; the field names are the JSON keys, the same as Offer's.
 */
public class SearchOffer {
    /**
     * No constructor or setter assigns these, so a key missing from the reply leaves its field
     * null, or false for isVip.
     */
    private String Title, PageImage, PageTitle, PostTitle;
    private String Desc;
    private String Link;
    private String PostImage;
    private String NodeId;
    private String PostDate;
    private boolean isVip;

    public String getTitle() {
        return Title;
    }

    public String getDesc() {
        return Desc;
    }

    public String getProfilepic() {
        return PostImage;
    }

    public String getId() {
        return NodeId;
    }

    public String getPostdate() {
        return PostDate;
    }

    public String getLink() {
        return Link;
    }

    public String getPageImage() {
        return PageImage;
    }

    public String getPageTitle() {
        return PageTitle;
    }

    public String getPostTitle() {
        return PostTitle;
    }

    public boolean isVip() {
        return isVip;
    }
}
