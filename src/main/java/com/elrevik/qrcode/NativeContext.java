/*
 * Holds shared scanner flags and result constants, and wraps a native i-marker tracker handle.
 * trackerOpen creates the handle, trackerCalc runs detection on one frame with it, and
 * trackerClose releases it.
 */
package com.elrevik.qrcode;

import android.util.Log;

import com.google.zxing.client.android.CaptureActivity;

/**
 * Class to hold the native context of the application
 *
 */
public class NativeContext {
	public static String QRCODE_SCAN_SUCCESS = "QRCODE_SCAN_SUCCESS";
	public static String SCAN_CANCEL = "SCAN_CANCEL";
	public static String IMARKER_SCAN_SUCCESS = "IMARKER_SCAN_SUCCESS";
	public boolean isReadQRCode = true;
	public boolean isReadIMarker = true;
	public boolean isImarker = false;
	public int orientation;

	public CaptureActivity captureActivity = null;

	public String scannedString;
	/**
	 * Native tracker handle. Zero means that no tracker is open.
	 */
	int pTracker = 0;

	public static String NO_CODE_IN_PHOTO_GALLERY = "NO_CODE_IN_PHOTO_GALLERY";
	public static String CANCEL_BY_PHOTO_GALLERY = "CANCEL_BY_PHOTO_GALLERY";
	public static String ERROR_PHOTO_GALLERY = "ERROR_PHOTO_GALLERY";
	public static String NOT_IMAGE_PHOTO_GALLERY = "NOT_IMAGE_PHOTO_GALLERY";
	public int iCheckSize = 480;

	public static NativeContext NATIVE_CONTEXT;

	public static NativeContext getInstance() {
		if (NATIVE_CONTEXT == null)
			NATIVE_CONTEXT = new NativeContext();
		return NATIVE_CONTEXT;
	}

	/*
	 * Detection of i-marker
	 */
	public boolean trackerOpen(int width, int height, int bpp) {

		// Releases any tracker left from an earlier open before replacing the handle, so reopening
		// does not leave the old one allocated.
		CCHJniMgr.JCCHARDClose(pTracker);
		pTracker = CCHJniMgr.JCCHARDOpen(width, height, -1, 0x10);

		Log.d("CC2", "Tracker OPEN");
		// A zero handle from the native open means the tracker could not be created.
		if (pTracker == 0){
			return false;
		}else{
			return true;
		}
	}

	public int trackerCalc(byte[] aData) {
		int iResCCH = 0;

		// JNI processing
		iResCCH = CCHJniMgr.JCCHARDCalc(pTracker, aData);

		Log.d("CC2", "i-marker marker Result: " + iResCCH);

		return iResCCH;
	}

	public void trackerClose() {

		Log.d("CC2", "Tracker DEL");

		// Only a non-zero handle is closed, and the reset below makes repeated calls harmless.
		if (pTracker != 0)
			CCHJniMgr.JCCHARDClose(pTracker);

		pTracker = 0;
	}
	
}
