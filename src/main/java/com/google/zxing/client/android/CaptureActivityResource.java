/*
 * Holds string keys of the form "drawable.name" for the scanner screen's flash, back, gallery,
 * focus and bottom-background images, with on and off variants; the off keys for back and gallery
 * name resources without an _off suffix.
 */
package com.google.zxing.client.android;

public class CaptureActivityResource {
    public static final String scan_btn_flash_on = "drawable.scan_btn_flash_on";
    public static final String scan_btn_flash_off = "drawable.scan_btn_flash_off";

    public static final String scan_btn_back_on = "drawable.scan_btn_back_on";
    public static final String scan_btn_back_off = "drawable.scan_btn_back";

    public static final String scan_btn_gallery_on = "drawable.scan_btn_library_on";
    public static final String scan_btn_gallery_off = "drawable.scan_btn_library";

    public static final String scan_btn_focus = "drawable.scan_focus";
    public static final String scan_btn_btm_bg = "drawable.scan_btm_bg";
}
