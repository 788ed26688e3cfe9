/*
 * Drives NFC card reads, writes and clears for one site id by pairing an NFCUtils session with two
 * callback objects per operation. Each public operation builds an NFCCallback and an SDKCallback.
 * The NFCCallback supplies sector keys from site config and, for writes and clears, asks the
 * server for the content to send. The SDKCallback turns the kpid/bytes map it receives into the
 * caller's result map. Card content is decoded by getCardContent with kppub, and the outcome of
 * writes and clears is posted back through cbxResponse. Config, DTO lookups and HTTP headers all
 * come from Conf and DTOs keyed by sid.
 */
package com.lorrito.elfsdk.nfc;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.Toast;

import com.lorrito.elfsdk.SDKCallback;
import com.lorrito.elfsdk.cache.Conf;
import com.lorrito.elfsdk.cache.lib.HttpClient;
import com.lorrito.elfsdk.cache.netc.V2_irbDto;
import com.lorrito.elfsdk.cache.netc.V2_itkpceDto;
import com.lorrito.elfsdk.cache.work.DcUserDto;
import com.lorrito.elfsdk.model.APIRst;
import com.lorrito.elfsdk.model.table.Syscont;
import com.lorrito.elfsdk.model.table.V2_irb;
import com.lorrito.elfsdk.utils.CommFunc;
import com.lorrito.elfsdk.utils.CustException;
import com.lorrito.elfsdk.utils.DIYTime;
import com.lorrito.elfsdk.utils.JsonNet;
import com.lorrito.elfsdk.utils.RSACryptoProvider;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.BadPaddingException;

public class DoNFCManager {

    /**
     * A single instance that every operation, handleIntent, stop and cancelTimeout delegate to.
     */
    private final NFCUtils nfcUtils;
    private final Activity activity;
    /**
     * Site id passed to Conf.Instance and to every DTO, so it selects whose config and records are
     * used.
     */
    private final long sid;

    public DoNFCManager(Activity c, long sid) {
        this.activity = c;
        this.sid = sid;
        this.nfcUtils = new NFCUtils(c, null);

    }

    private static final String blpub = "MFwwDQYJKoZIhvcNAQEBBQADSwAwSAJBAM8mLUcP/ghlyA9j48bTdjVtkRZEcZtSvp7HTJTMw26m5IW8" +
            "Kw1dPIWD3vcFMF5iV3Gd/1kSYqgYBRe4nVyLmckCAwEAAQ==";
    // 客人公钥
    private static final String kppub = "MEwwDQYJKoZIhvcNAQEBBQADOwAwOAIxALhNng9dQ07VTVVtzaRETe1MdErdr9A6uvDSAU/gkxeO" +
            "SWk9NCvI5jtgLoMQ9HHvKQIDAQAB";

    /**
     * Hands an incoming intent to NFCUtils, which owns tag handling.
     */
    public void handleIntent(Intent intent) {
        nfcUtils.handleIntent(intent);
    }

    public void stop() {
        nfcUtils.disableForegroundDispatch();
    }

    /**
     * Runs setCardClear once against a fixed card id and a fixed byte array, without any tag. It
     * shows outs[0] (the rm_id stored by setCardClear, null for a blank card) or the exception
     * message in a dialog.
     */
    public void test() {
        byte[] suite = new byte[]{-86, 23, -77, -67, 35, 64, 55, 86, 69, 18, -21, 109, 125, -81, 64, -58, 116,
                13, -19, 111, -43, 48, 65, -72, 68, -118, -14, 26, -51, 55, 96, -47, -120, -3, -43,
                60, 100, 9, -87, 126, -63, -22, -94, -69, -5, 63, 27, -33};
        try {
            String[] outs = new String[1];
            setCardClear("E60CD7A1", suite, outs);
            modal(outs[0]);

        } catch (Exception e) {
            modal(e.getMessage());
        }
    }

    /**
     * Reads a card in "rx" mode. Only sector keys are supplied, no content is built and nothing is
     * reported to the server, and the decoded fields reach callback through cb2.
     */
    public void readCard(SDKCallback callback) {
        DoNFCManager that = this;
        NFCCallback cb = new NFCCallback() {
            @Override
            public APIRst onAuthenticateSector() {
                APIRst rst = new APIRst();
                rst.msg = "正在执行中";
                try {
                    Object obj = that.getAuthenticateSector();
                    rst.data = obj;
                    rst.code = 1;
                } catch (Exception e) {
                    // Unlike writeCardV, a key lookup failure here yields code -1.
                    rst.code = -1;
                    rst.msg = e.getMessage();
                }
                return rst;
            }

            @Override
            public APIRst onWiterContent(String kpid, byte[] bytes) {
                // Read mode builds no write content, so this hook returns null.
                return null;
            }

            @Override
            public void onComplete(long cardId, String nType, int nCode, String nMsg) {
            }
        };

        SDKCallback cb2 = new SDKCallback() {
            public void success(int code, String msg, Map<String, Object> map) {
                try {
                    // The card id is expected under kpid and the raw content under bytes. If
                    // either is missing, the generic catch below reports it as -500.
                    Object kpObj = map.get("kpid");
                    Object byteObj = map.get("bytes");
                    if (kpObj == null) {
                        throw new Exception("获取卡号错误");
                    }
                    if (byteObj == null) {
                        throw new Exception("获取卡内容错误");
                    }
                    byte[] suite = (byte[]) byteObj;
                    String kpid = kpObj.toString();
                    Map<String, Object> map1 = new HashMap<>();
                    map1.put("card_id", kpid);
                    // A blank card yields code 1 with an empty map, so the result then carries
                    // only card_id.
                    APIRst rst = getCardContent(suite);
                    if (rst.code <= 0) {
                        callback.fail(rst.code, rst.msg, map1);
                        return;
                    }
                    Map mapc = (Map) rst.data;
                    Object rmObj = mapc.get("rm_id");
                    Object yesObj = mapc.get("valid");
                    Object noObj = mapc.get("unvalid");

                    if (rmObj != null) {
                        map1.put("rm_id", rmObj);
                    }
                    if (yesObj != null) {
                        map1.put("valid", yesObj);
                    }
                    if (noObj != null) {
                        map1.put("unvalid", noObj);
                    }
                    callback.success(1, "", map1);
                } catch (CustException e) {
                    // CustException carries its own code in Cdoe. Any other failure, including a
                    // non-guest card, maps to -500.
                    callback.fail(e.Cdoe, e.getMessage(), null);
                } catch (Exception e) {
                    callback.fail(-500, e.getMessage(), null);
                }
            }

            public void fail(int code, String msg, Map<String, Object> map) {
                // The incoming map is dropped, so callers get only the code and message.
                callback.fail(code, msg, null);
            }
        };
        nfcUtils.StartAsync("rx", cb, cb2);
    }

    /**
     * Plain write: once and forceReinit are both false, so the card must be blank.
     */
    public void writeCard(String rm_id, String unValid, SDKCallback callback) {
        this.writeCardV(rm_id, unValid, false, false, callback);
    }

    /**
     * once=true lets setCardContent proceed on a card that already holds guest content instead of
     * returning -3.
     */
    public void onceWriteCard(String rm_id, String unValid, boolean forceReinit, SDKCallback callback) {
        this.writeCardV(rm_id, unValid, true, forceReinit, callback);
    }

    /**
     * Same as the plain write, but forceReinit is passed through and ends up as ismk in the server
     * request.
     */
    public void writeCard(String rm_id, String unValid, boolean forceReinit, SDKCallback callback) {
        this.writeCardV(rm_id, unValid, false, forceReinit, callback);
    }

    /**
     * Write in "tx" mode. onWiterContent asks the server for the content to write, and onComplete
     * reports the outcome through cbxResponse.
     */
    private void writeCardV(String rm_id, String unValid, boolean once, boolean forceReinit, SDKCallback callback) {
        DoNFCManager that = this;

        NFCCallback cb = new NFCCallback() {
            @Override
            public APIRst onAuthenticateSector() {
                APIRst rst = new APIRst();
                rst.msg = "正在执行中";
                try {
                    Object obj = that.getAuthenticateSector();
                    rst.data = obj;
                    rst.code = 1;
                } catch (Exception e) {
                    // Key lookup failures use -500 here, where read and clear use -1.
                    rst.code = -500;
                    rst.msg = e.getMessage();
                }
                return rst;
            }

            @Override
            public APIRst onWiterContent(String kpid, byte[] bytes) {
                APIRst rst = new APIRst();
                try {
                    // On success the returned APIRst holds the server's xbreq map as data. A
                    // CustException keeps its code, and other failures become -1.
                    return that.setCardContent(rm_id, unValid, once, forceReinit, kpid, bytes);
                } catch (CustException e) {
                    rst.code = e.Cdoe;
                    rst.msg = e.getMessage();
                } catch (Exception e) {
                    rst.code = -1;
                    rst.msg = e.getMessage();
                }
                return rst;
            }

            @Override
            public void onComplete(long cardId, String nType, int nCode, String nMsg) {
                try {
                    // Failures are rethrown unchecked because onComplete cannot declare checked
                    // exceptions.
                    that.cbxResponse(cardId, nType, nCode, nMsg);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        };

        SDKCallback cb2 = new SDKCallback() {
            public void success(int code, String msg, Map<String, Object> map) {
                try {
                    Object kpObj = map.get("kpid");
                    if (kpObj == null) {
                        throw new Exception("获取卡号错误");
                    }
                    Map<String, Object> map1 = new HashMap<>();
                    // Only the card id is reported back on a successful write.
                    map1.put("card_id", kpObj.toString());
                    callback.success(1, "", map1);
                } catch (Exception e) {
                    callback.fail(-1, e.getMessage(), null);
                }
            }

            public void fail(int code, String msg, Map<String, Object> map) {
                callback.fail(code, msg, map);
            }
        };

        nfcUtils.StartAsync("tx", cb, cb2);
    }


    public void clearCard(SDKCallback callback) {
        // Single slot shared by onWiterContent and cb2. setCardClear stores the card's rm_id here
        // and success reads it, so rm_id stays null if that store was never reached, for example
        // on a blank card.
        String[] outs = new String[1];
        DoNFCManager that = this;
        NFCCallback cb = new NFCCallback() {
            @Override
            public APIRst onAuthenticateSector() {
                APIRst rst = new APIRst();
                rst.msg = "正在执行中";
                try {
                    Object obj = that.getAuthenticateSector();
                    rst.data = obj;
                    rst.code = 1;
                } catch (Exception e) {
                    rst.code = -1;
                    rst.msg = e.getMessage();
                }
                return rst;
            }

            @Override
            public APIRst onWiterContent(String kpid, byte[] bytes) {
                APIRst rst = new APIRst();
                try {
                    // A blank card returns code -2 without throwing; other failures become -1.
                    return that.setCardClear(kpid, bytes, outs);
                } catch (Exception e) {
                    rst.code = -1;
                    rst.msg = e.getMessage();
                }
                return rst;
            }

            @Override
            public void onComplete(long cardId, String nType, int nCode, String nMsg) {
                try {
                    that.cbxResponse(cardId, nType, nCode, nMsg);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        };
        SDKCallback cb2 = new SDKCallback() {
            public void success(int code, String msg, Map<String, Object> map) {
                try {
                    Object kpObj = map.get("kpid");
                    if (kpObj == null) {
                        throw new Exception("获取卡号错误");
                    }
                    Map<String, Object> map1 = new HashMap<>();
                    map1.put("card_id", kpObj.toString());
                    map1.put("rm_id", outs[0]);
                    callback.success(1, "", map1);
                } catch (Exception e) {
                    callback.fail(-1, e.getMessage(), null);
                }
            }

            public void fail(int code, String msg, Map<String, Object> map) {
                callback.fail(code, msg, map);
            }
        };

        nfcUtils.StartAsync("tx", cb, cb2);
    }

    public void cancelTimeout() {
        nfcUtils.cancelTimeout();
    }


    // 解析卡内容，返回 rm_id、valid、unvalid；空白卡返回空表
    private APIRst getCardContent(byte[] cid_suite) throws Exception {
        Map<String, Object> map = new HashMap<>();
        APIRst rst = new APIRst();
        rst.data = map;
        // cid_suite needs at least 4 bytes. If byte 0 equals byte 3 and byte 1 equals byte 2 (for
        // example 5, 7, 7, 5), the card counts as blank and an empty map is returned without
        // decrypting.
        if (cid_suite[0] == cid_suite[3]) {
            if (cid_suite[1] == cid_suite[2]) {
                rst.code = 1;
                rst.msg = "空白卡";
                return rst;
            }
        }
        byte[] data = null;
        try {
            // Content that fails the RSA padding check under kppub is also treated as blank rather
            // than as an error.
            data = RSACryptoProvider.decryptWithPublicKey(cid_suite, kppub);
        } catch (BadPaddingException e) {
            rst.code = 1;
            rst.msg = "空白卡.";
            return rst;
        }
        final byte RTX_RZ = 4;
        final byte RTX_RD = 11;
        final byte RTX_ERZ = 13;

        // The first decrypted byte must be 4, 11 or 13; anything else is rejected as a non-guest
        // card.
        if (data[0] != RTX_RZ && data[0] != RTX_ERZ && data[0] != RTX_RD) {
            throw new Exception("非客人卡");
        }
        // Decrypted layout: bytes 1-4 kpid, 5-8 a second hex field, 9-12 and 13-16 two packed
        // times, and 17-19 and 20-23 two further hex fields. Only the times and the room lookup
        // reach the result map.
        String kpid = CommFunc.bytesToHex(Arrays.copyOfRange(data, 1, 5));
        String unvalid_key = CommFunc.bytesToHex(Arrays.copyOfRange(data, 5, 9));

        Date dt_a = DIYTime.parseTime(Arrays.copyOfRange(data, 9, 13));
        Date dt_b = DIYTime.parseTime(Arrays.copyOfRange(data, 13, 17));

        // The first time field is reported as unvalid and the second as valid.
        String unvalid = CommFunc.formatTimestamp(dt_a);
        String valid = CommFunc.formatTimestamp(dt_b);
        String rt1 = CommFunc.bytesToHex(Arrays.copyOfRange(data, 17, 20));
        String rt2 = CommFunc.bytesToHex(Arrays.copyOfRange(data, 20, 24));

        // rt1, the hex of bytes 17-19, is resolved through V2_itkpceDto to a record whose cid
        // becomes rm_id.
        String rm_id = String.valueOf(new V2_itkpceDto(this.sid).getV2_itkpce(rt1).cid);
        map.put("rm_id", rm_id);
        map.put("valid", valid);
        map.put("unvalid", unvalid);

        rst.code = 1;
        rst.data = map;
        return rst;
    }

    /**
     * Posts an operation's outcome to the server; any response code other than 1 throws with the
     * server message.
     */
    private void cbxResponse(long cardId, String nType, int nCode, String nMsg) throws Exception {
        Conf cf = Conf.Instance(sid);
        Map<String, Object> req = new HashMap<>();
        req.put("log_id", cardId);
        req.put("funcode", nType);
        req.put("code", nCode);
        req.put("errtxt", nMsg);

        APIRst rst = HttpClient.PostAsync("appxa/Work/CbXResponse", JsonNet.Serialize(req), cf.getHttpRequestHeaders());
        if (rst.code != 1) {
            throw new Exception(rst.msg);
        }
    }

    /**
     * Builds authentication data from site config: sq becomes the sector number, and cipher minus
     * enseed becomes a 6-byte value. A missing card, enseed, sq or cipher entry throws.
     */
    private Map<String, Object> getAuthenticateSector() throws Exception {
        Map<String, Object> map = new HashMap<String, Object>();
        Syscont sc = Conf.Instance(sid).getConf();
        Map<String, Object> card = (Map<String, Object>) sc.jsonp.get("card");
        Object enseed = sc.jsonp.get("enseed");
        if (card == null || enseed == null) {
            throw new Exception("[AD]场所参数错误");
        }
        Object sq = card.get("sq");
        Object cipher = card.get("cipher");
        if (sq == null || cipher == null) {
            throw new Exception("[AD]场所扇区参数错误");
        }
        int se = CommFunc.convertToInt(enseed);
        int sp = CommFunc.convertToInt(sq);
        // Worked example: cipher 300 and enseed 44 give 256, hex "100", which is padded to
        // "000000000100" and converted to bytes 00 00 00 00 01 00. A negative difference gives 16
        // two's-complement hex digits, of which the last 12 are kept.
        long se_cipher = Long.parseLong(cipher.toString()) - se;
        String str = "000000000000" + Long.toHexString(se_cipher);
        str = str.substring(str.length() - 12);
        byte[] c = CommFunc.hexStringToByteArray(str);
        map.put("sq", sp);
        map.put("cipher", c);
        return map;
    }

    /**
     * Prepares a clear. The card must decode to guest content, its rm_id is stored in rm_m[0], and
     * the server is asked through ReqMakeKpgmAsCut for an xbreq map that is returned as data.
     */
    private APIRst setCardClear(String card_id, byte[] cardContent, String[] rm_m) throws Exception {
        APIRst rst = new APIRst();
        APIRst rt = getCardContent(cardContent);
        if (rt.code != 1) {
            throw new Exception(rt.msg);
        }
        Map cMap = (Map) rt.data;
        // A blank card is not an error here; code -2 tells the caller there is nothing to clear.
        if (cMap.isEmpty()) {
            rst.code = -2;
            rst.msg = "空白卡";
            return rst;
        }
        Object obj = cMap.get("rm_id");
        if (obj == null) {
            throw new Exception("读取卡ID错误");
        }
        String rm_id = obj.toString();
        rm_m[0] = rm_id;
        Conf cf = Conf.Instance(sid);
        V2_irbDto dto = new V2_irbDto(this.sid);
        V2_irb irb = dto.getV2_irb(Long.parseLong(rm_id));

        DcUserDto dc = new DcUserDto(sid, irb);
        int kpgm = 133;
        // Parameters for code 133 under key kpgm come from DcUserDto, and the card id plus the
        // current content as hex are added to them.
        Map<String, Object> param = dc.getParamars(kpgm, "kpgm", 1);
        param.put("kpid", card_id);
        param.put("hidRes", CommFunc.bytesToHex(cardContent));
        param.put("sfrm", 1);

        APIRst serverRst = HttpClient.PostAsync("appxa/Work/ReqMakeKpgmAsCut", JsonNet.Serialize(param), cf.getHttpRequestHeaders());
        if (serverRst.code != 1) {
            throw new Exception(serverRst.msg);
        }
        Map map_b = (Map) serverRst.data;
        Map rmap = (Map) map_b.get("xbreq");
        if (rmap == null) {
            throw new Exception("xbreq is null");
        }
        rst.data = rmap;
        rst.code = 1;
        return rst;

    }

    /**
     * Asks the server for content to write for rm_id. Non-blank cards are refused with -3 unless
     * once is set, and the room record must exist or a CustException with -500 is thrown.
     */
    private APIRst setCardContent(String rm_id, String unValid, boolean once, boolean forceReinit, String card_id, byte[] cardContent) throws Exception {
        APIRst rst = new APIRst();

        APIRst cAPIRst = getCardContent(cardContent);
        if (cAPIRst.code != 1) {
            throw new Exception(cAPIRst.msg);
        }
        Map<String, Object> cMap = (Map) cAPIRst.data;
        if (!cMap.isEmpty()) {
            if (!once) {
                rst.code = -3;
                rst.msg = "非空白卡";
                return rst;
            }
        }
        // rm_id must be a decimal number; otherwise the NumberFormatException reaches
        // onWiterContent and becomes -1.
        long unrm_id = Long.parseLong(rm_id);
        Conf cf = Conf.Instance(sid);
        V2_irbDto dto = new V2_irbDto(this.sid);
        V2_irb irb = dto.getV2_irb(unrm_id);
        if (irb == null || irb.irb_id <= 0) {
            throw new CustException(-500, String.format("rm_id:%s 获取数据失败", unrm_id));
        }
        // kparr starts from getPubs, gains the getTKpub and getKpceAsSuite strings when they are
        // non-empty, and is sent as pubdoor.
        List<String> kparr = dto.getPubs(irb);
        String abKp = dto.getTKpub(irb);
        String kpAsUserSuite = dto.getKpceAsSuite(unrm_id);
        if (!CommFunc.isEmpty(abKp)) {
            kparr.add(abKp);
        }
        if (!CommFunc.isEmpty(kpAsUserSuite)) {
            kparr.add(kpAsUserSuite);
        }

        int sfrm = 1;
        DcUserDto dc = new DcUserDto(sid, irb);
        int kprm = 1;
        Map<String, Object> map = dc.getParamars(kprm, "kprm", 1);
        // parmars must be present because its inkp entry is forwarded as ccinkp.
        Map mzc = (Map) map.get("parmars");
        if (mzc == null) {
            throw new Exception("parmars is null");
        }
        map.put("pubdoor", kparr);
        map.put("ccinkp", mzc.get("inkp"));
        map.put("name", "");
        map.put("sfrm", sfrm);
        // abkp carries the current time in epoch milliseconds.
        map.put("abkp", (new Date()).getTime());
        map.put("unValid", unValid);
        map.put("ismk", forceReinit);
        map.put("kpid", card_id);
        // Unlike setCardClear, hidRes is the hex of 48 zero bytes rather than the card's read
        // content.
        map.put("hidRes", CommFunc.bytesToHex(new byte[48]));

        APIRst serverRst = HttpClient.PostAsync("appxa/Work/ReqMakeKprm", JsonNet.Serialize(map), cf.getHttpRequestHeaders());
        if (serverRst.code != 1) {
            throw new Exception(serverRst.msg);
        }
        Map map_b = (Map) serverRst.data;
        // Only the xbreq part of the response is passed on, and its absence is an error.
        Map rmap = (Map) map_b.get("xbreq");
        if (rmap == null) {
            throw new Exception("xbreq is null");
        }
        rst.data = rmap;
        rst.code = 1;
        return rst;
    }

    /**
     * Posts to the UI thread, so it may be called from any thread.
     */
    private void showToast(String message) {
        activity.runOnUiThread(() -> Toast.makeText(activity, message, Toast.LENGTH_SHORT).show());
    }

    /**
     * Unlike showToast, builds and shows the dialog on the calling thread.
     */
    private void modal(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("提示信息");
        builder.setMessage(message);
        builder.create().show();
    }
}
