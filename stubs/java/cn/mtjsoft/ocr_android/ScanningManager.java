// Stand-in for the camera OCR library: the camera shows cameraPicture (the text of the page in front
// of it); a scan finds the passport's machine-readable zone (two 44-character lines) in it and
// answers its fields, or no result when the picture holds none.
package cn.mtjsoft.ocr_android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import cn.mtjsoft.ocr_android.config.Config;

import org.jmrtd.lds.icao.MRZInfo;
import org.json.JSONObject;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ScanningManager {
    private static final ScanningManager INSTANCE = new ScanningManager();
    private static final Pattern TD3 = Pattern.compile("(P[A-Z<][A-Z<]{3}[A-Z<]{39})\\s*\\n\\s*([A-Z0-9<]{44})");

    /** What the camera sees. */
    public volatile String cameraPicture = "";

    public static ScanningManager getInstance() {
        return INSTANCE;
    }

    public void openCamera1Activity(Context context, Config config) {
        String picture = cameraPicture;
        new Handler(Looper.getMainLooper()).post(() -> {
            Matcher m = TD3.matcher(picture == null ? "" : picture);
            if (!m.find()) {
                config.listener.onSuccessListener(null, null);
                return;
            }
            try {
                MRZInfo mrz = new MRZInfo(m.group(1) + m.group(2));
                JSONObject json = new JSONObject()
                        .put("documentNumber", mrz.getDocumentNumber())
                        .put("dateOfBirth", mrz.getDateOfBirth())
                        .put("dateOfExpiry", mrz.getDateOfExpiry())
                        .put("nationality", mrz.getNationality())
                        .put("primaryIdentifier", mrz.getPrimaryIdentifier())
                        .put("secondaryIdentifier", mrz.getSecondaryIdentifier())
                        .put("gender", mrz.getGender().toString());
                config.listener.onSuccessListener(json.toString(), null);
            } catch (Exception e) {
                config.listener.onFailureListener(String.valueOf(e.getMessage()));
            }
        });
    }
}
