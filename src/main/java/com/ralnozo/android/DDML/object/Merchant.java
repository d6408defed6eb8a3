package com.ralnozo.android.DDML.object;

import java.util.ArrayList;

import com.ralnozo.android.DDML.IMarkerApplication;

/**
 * A merchant of the merchant list replies; the field names are the JSON keys. Offers is filled
 * only by setOffers.
 */
public class Merchant {
    private String NodeId;
    private String Title;
    private String Logo;
    private String Link;
    private ArrayList<Offer> Offers;

    public Merchant() {
    }

    /**
     * Reads SearchMerchant's package-private fields directly, so both classes must stay in this
     * package. Offers stays null.
     */
    public Merchant(SearchMerchant merchant) {
        NodeId = merchant.NodeId;
        Title = merchant.Title;
        Logo = merchant.Logo;
        Link = merchant.Link;
    }

    public String getNodeId() {
        return NodeId;
    }

    public void setNodeId(String NodeId) {
        this.NodeId = NodeId;
    }

    public String getTitle() {
        return Title;
    }

    public String getLogo() {
        return Logo;
    }

    public String getLink() {
        return Link;
    }

    public void setOffers(ArrayList<Offer> Offers) {
        this.Offers = Offers;
    }

    /**
     * One offer of the merchant's offer reply; the field names are the JSON keys, as in the
     * top-level Offer.
     */
    public static class Offer {
        /**
         * Each name must match its JSON key exactly, including case.
         */
        private String Title, PageTitle, PostTitle;
        private String Desc;
        private String Link;
        private String PostImage;
        private String PostDate;
        private String PostDateDiff;
        /**
         * Unlike the other fields, this one keeps a lower-case key. When the key is absent it
         * reads false.
         */
        private boolean isVip;

        public String getTitle() {
            return Title;
        }

        public String getPageTitle() {
            return PageTitle;
        }

        public String getPostTitle() {
            return PostTitle;
        }

        public String getDesc() {
            return Desc;
        }

        public String getLink() {
            return Link;
        }

        /**
         * Returns PostImage, since the reply has no ProfilePic key.
         */
        public String getProfilePic() {
            return PostImage;
        }

        /** "dd/MM/yyyy". */
        public String getPostdate() {
            return PostDate;
        }

        /** The sent text, else the age computed from PostDate. */
        public String getPostDateDiff() {
            // Nothing caches the computed text, so with no PostDateDiff key compareTimeFunction
            // runs on every call.
            return PostDateDiff != null ? PostDateDiff : IMarkerApplication.compareTimeFunction(this);
        }

        public boolean isVip() {
            return isVip;
        }
    }
}
