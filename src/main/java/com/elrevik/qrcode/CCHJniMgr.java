package com.elrevik.qrcode;

/**
 * This is the control class for JNI
 *
 */
public class CCHJniMgr {
	static {
		// Loaded once, when the class is first used, before any native method runs.
		System.loadLibrary("CCHARDetect");
	}

	public static native int JCCHARDOpen(int width, int heigth, int flag_color,
			int aLev);

	public static native void JCCHARDClose(long pParams);

	public static native int JCCHARDCalc(long pParams, byte[] aData);
}
