// Stand-in for the camera OCR library: the settings of one scan.
package cn.mtjsoft.ocr_android.config;

import cn.mtjsoft.ocr_android.enums.ScanTypeEnum;
import cn.mtjsoft.ocr_android.interfaces.ScanResultListener;

public class Config {
    public final boolean showTip;
    public final ScanTypeEnum scanType;
    public final int cameraId;
    public final int displayOrientation;
    public final boolean returnBitmap;
    public final ScanResultListener listener;

    public Config(boolean showTip, ScanTypeEnum scanType, int cameraId, int displayOrientation, boolean returnBitmap,
                  ScanResultListener listener) {
        this.showTip = showTip;
        this.scanType = scanType;
        this.cameraId = cameraId;
        this.displayOrientation = displayOrientation;
        this.returnBitmap = returnBitmap;
        this.listener = listener;
    }
}
