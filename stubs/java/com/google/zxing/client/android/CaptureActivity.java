// Stand-in for the zxing scanner's com.google.zxing.client.android.CaptureActivity: reads a QR code from a picture file instead of the camera.
package com.google.zxing.client.android;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

/**
 * The picture is the intent's data, a file Uri. A QR code in it returns RESULT_OK with extras
 * result (its text) and isImarker (false); no picture or no code returns RESULT_CANCELED.
 */
public class CaptureActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String text = decode(getIntent().getData());
        if (text == null)
            setResult(RESULT_CANCELED);
        else
            setResult(RESULT_OK, new Intent().putExtra("result", text).putExtra("isImarker", false));
        finish();
    }

    private static String decode(Uri picture) {
        Bitmap bitmap = picture == null ? null : BitmapFactory.decodeFile(picture.getPath());
        if (bitmap == null)
            return null;
        int width = bitmap.getWidth(), height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        try {
            // Only QR codes are read here, unlike zxing's multi-format scanner.
            return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels)))).getText();
        } catch (ReaderException e) {
            return null;
        }
    }
}
