package com.ericsson.android.eda.edalib.barcode;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.ChecksumException;
import com.google.zxing.DecodeHintType;
import com.google.zxing.FormatException;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.util.EnumMap;
import java.util.Map;

/**
 * Reads a QR code for the activation code. The picture is taken by the system camera
 * (ACTION_IMAGE_CAPTURE, its thumbnail under extra "data") and decoded with zxing. The result is
 * always CommonStatusCodes.SUCCESS: with the Barcode under extra "Barcode" when a code was read,
 * and without data when nothing was read or the camera was cancelled.
 */
public class BarcodeCaptureActivity extends AppCompatActivity {

    private static final String TAG = "BarcodeCaptureActivity";
    private static final int CAMERA_REQUEST_CODE = 1;

    @SuppressLint("LongLogTag")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("EDA_app_" + TAG, "onCreate");

        // The camera is started only once; after a recreation its result is still on its way.
        if (savedInstanceState == null) {
            try {
                startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), CAMERA_REQUEST_CODE);
            } catch (ActivityNotFoundException | SecurityException e) {
                Log.e("EDA_app_" + TAG, e.toString());
                finishWithBarcode(null);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == CAMERA_REQUEST_CODE) {
            Barcode barcode = null;
            if (resultCode == RESULT_OK && data != null) {
                Bitmap bitmap = data.getParcelableExtra("data");
                if (bitmap != null) {
                    barcode = decode(bitmap);
                }
            }
            finishWithBarcode(barcode);
        } else super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * SUCCESS with no data is what edaMainActivity treats as "no barcode captured".
     */
    @SuppressLint("LongLogTag")
    private void finishWithBarcode(Barcode barcode) {
        if (barcode != null) {
            Intent data = new Intent();
            data.putExtra("Barcode", barcode);
            setResult(CommonStatusCodes.SUCCESS, data);
        } else {
            Log.i("EDA_app_" + TAG, "no barcode found");
            setResult(CommonStatusCodes.SUCCESS);
        }
        finish();
    }

    /**
     * Returns the QR code in the bitmap as a Barcode, or null when none can be read.
     */
    static Barcode decode(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        BinaryBitmap binaryBitmap = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels)));
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        Result result;
        try {
            result = new QRCodeReader().decode(binaryBitmap, hints);
        } catch (NotFoundException | ChecksumException | FormatException e) {
            return null;
        }
        ResultPoint[] resultPoints = result.getResultPoints();
        Point[] cornerPoints = new Point[resultPoints.length];
        for (int i = 0; i < resultPoints.length; i++) {
            cornerPoints[i] = new Point((int) resultPoints[i].getX(), (int) resultPoints[i].getY());
        }
        return new Barcode(Barcode.QR_CODE, result.getText(), result.getText(), Barcode.TEXT, cornerPoints,
                null, null, null, null, null, null, null, null, null, result.getRawBytes());
    }
}
