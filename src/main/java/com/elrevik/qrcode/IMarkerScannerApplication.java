/*
 * Creates one shared NativeContext when the application class is loaded.
 */
package com.elrevik.qrcode;

import android.app.Application;

public class IMarkerScannerApplication extends Application {
	public static NativeContext nativeContext;
	static {
		nativeContext = new NativeContext();
	}
}
