// Stand-in for the camera OCR library: the scan's result, the MRZ fields as JSON.
package cn.mtjsoft.ocr_android.interfaces;

import android.graphics.Bitmap;

public interface ScanResultListener {
    void onSuccessListener(String result, Bitmap bitmap);

    void onFailureListener(String error);
}
