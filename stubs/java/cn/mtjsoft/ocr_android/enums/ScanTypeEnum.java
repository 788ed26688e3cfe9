// Stand-in for the camera OCR library (cn.mtjsoft.ocr_android, not served): what a scan looks for.
package cn.mtjsoft.ocr_android.enums;

public enum ScanTypeEnum { PASSPORT_ALL }
