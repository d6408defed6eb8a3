package com.ralnozo.android.DDML.object;

/**
 * One result of the merchant search reply; the field names are the JSON keys, the same as
 * Merchant's, which copies them.
 */
public class SearchMerchant {
    /**
     * These are package-private so Merchant's constructor can copy them. There are no getters.
     */
    String NodeId;
    String Title;
    String Logo;
    String Link;
}
