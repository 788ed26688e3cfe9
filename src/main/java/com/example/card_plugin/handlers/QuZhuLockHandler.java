/*
 * Connects Flutter method-channel calls to a door-lock card service. It logs in with an app key
 * and secret, fetches a card sector and key, then reads, writes or clears sector data on a tapped
 * NFC card, with the server encrypting or decrypting the sector contents. Each card operation
 * enables NFC reader mode with one shared callback, stores the pending Result and a mode flag, and
 * posts a seven-second timeout; the first handled tag takes the Result, runs the server round trip
 * and card I/O, then clears the flag and disables reader mode. Login state lives in static
 * AppContext fields shared by every call, so sdkInit must succeed before card operations, and an
 * expired token triggers a re-login first. Every reply, including failures, is a map sent through
 * Result.success.
 */
package com.example.card_plugin.handlers;

import android.app.Activity;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Handler;
import android.util.Log;

import com.example.card_plugin.quzhu.AppContext;
import com.example.card_plugin.quzhu.HexString;
import com.example.card_plugin.quzhu.api.RetrofitWrapper;
import com.example.card_plugin.quzhu.api.ServerApi;
import com.example.card_plugin.quzhu.api.entity.CardDataEntity;
import com.example.card_plugin.quzhu.api.entity.CardPasswordEntity;
import com.example.card_plugin.quzhu.api.entity.LoginEntity;
import com.example.card_plugin.quzhu.api.resp.BaseObjRespEntity;
import com.example.card_plugin.quzhu.api.resp.BaseRespEntity;
import com.example.card_plugin.quzhu.exception.ErrorCode;
import com.example.card_plugin.quzhu.exception.M1CardException;
import com.example.card_plugin.quzhu.utils.AESUtils;
import com.example.card_plugin.quzhu.utils.M1CardHelper;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * QuZhu 门锁 SDK 处理逻辑
 * 封装 QuZhu SDK 的所有 MethodChannel 调用，对接门锁卡片 NFC
 *
 * 业务流程：
 * 1. sdkInit(appKey, appSecret) -> 登录获取 Token -> 获取卡片密钥密码
 * 2. sdkStartRead() -> 开启 NFC 读卡 -> 读取卡片扇区数据 -> 解密获取卡片信息
 * 3. sdkWriteGuestCard(rm_id, unValid) -> 制卡写入
 * 4. sdkClearCard() -> 清理卡片
 * 5. cleanup() -> 释放资源
 */
public class QuZhuLockHandler {
    private static final String TAG = "QuZhuLockHandler";
    /**
     * Seven seconds, shared by read, write and clear. Each operation posts its own runnable with
     * this delay, and the runnable only replies if its mode flag is still set when it fires.
     */
    private static final int TIMEOUT_MS = 7000;

    /**
     * Needed both to look up the default NFC adapter and to enable or disable reader mode.
     * setActivity replaces it and cleanup sets it to null, after which disableReaderMode does
     * nothing.
     */
    private Activity activity;
    /**
     * Runs the timeout runnables and, on the read path, the replies posted from the NFC thread.
     * postDelayed and removeCallbacks must use this same handler, so that a handled tag can cancel
     * its own timeout.
     */
    private Handler mainHandler;
    /**
     * Cached adapter. startReadInternal looks it up again on every read, while the write and clear
     * paths look it up only when it is still null.
     */
    private NfcAdapter nfcAdapter;
    /**
     * Written by onTagDiscovered on the NFC reader thread for every tag, whatever the mode, and
     * read later by main-thread observers when writing, hence volatile. Each finishing path sets
     * it back to null.
     */
    private volatile Tag detectedTag;

    // 读取相关
    private volatile boolean isReadingCard = false;
    /**
     * Holds the Dart caller's Result while waiting for a tag. Whichever of the tag handler or the
     * timeout takes it first sets it to null, so the other finds nothing to answer.
     */
    private volatile MethodChannel.Result pendingReadResult = null;
    /**
     * Created once by initReaderCallback and reused by all three operations, which are told apart
     * only by the mode flags.
     */
    private NfcAdapter.ReaderCallback readerCallback;
    /**
     * Kept so that performReadCard and stopReadInternal can remove the pending timeout.
     */
    private Runnable readTimeoutRunnable;

    // 制卡相关
    private volatile boolean isWritingCard = false;
    /**
     * The write keeps both the Result and the original call, because rm_id and unValid are read
     * only after a tag arrives.
     */
    private volatile MethodChannel.Result pendingWriteResult = null;
    private volatile MethodCall pendingWriteCall = null;
    /**
     * Kept so that performWriteCard and cleanup can remove the pending write timeout.
     */
    private Runnable writeTimeoutRunnable;

    // 清卡相关
    private volatile boolean isClearingCard = false;
    /**
     * Taken and set to null by performClearCard or by the clear timeout, whichever runs first.
     */
    private volatile MethodChannel.Result pendingClearResult = null;
    /**
     * Kept so that performClearCard and cleanup can remove the pending clear timeout.
     */
    private Runnable clearTimeoutRunnable;

    /**
     * Only stores its collaborators; no NFC or network work starts until a method call arrives.
     */
    public QuZhuLockHandler(Activity activity, Handler mainHandler) {
        this.activity = activity;
        this.mainHandler = mainHandler;
    }

    /**
     * Rebinds after the host activity changes. Operations use whichever activity is set at the
     * moment they enable or disable reader mode.
     */
    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    /**
     * 处理 QuZhu 门锁 SDK 方法调用
     * @return true 表示该方法已处理，false 表示未识别
     */
    public boolean handleMethodCall(MethodCall call, MethodChannel.Result result) {
        // Returning false for an unknown name lets the caller route the call elsewhere. Each
        // handled branch becomes responsible for answering result, possibly later from a callback.
        switch (call.method) {
            case "quZhuSdkInit":
                sdkInit(call, result);
                return true;

            case "quZhuSdkStartRead":
                sdkStartRead(result);
                return true;

            case "quZhuSdkWriteGuestCard":
                sdkWriteGuestCard(call, result);
                return true;

            case "quZhuSdkClearCard":
                sdkClearCard(call, result);
                return true;

            default:
                return false;
        }
    }

    // ========== 初始化 ==========

    /**
     * 步骤1：登录初始化，获取 Token 和卡片密钥密码信息
     * 参数：appKey、appSecret
     */
    private void sdkInit(MethodCall call, MethodChannel.Result result) {
        // Both arguments must be non-empty. A missing or empty one answers an error map with
        // sdkCode -1, and no network call is made.
        String appKey = call.argument("appKey");
        String appSecret = call.argument("appSecret");
        if (appKey == null || appKey.isEmpty()) {
            result.success(mapError(-1, "appKey不能为空"));
            return;
        }
        if (appSecret == null || appSecret.isEmpty()) {
            result.success(mapError(-1, "appSecret不能为空"));
            return;
        }
        // Stored in static AppContext so that refreshTokenAndRetry can log in again later without
        // Dart resending them. They stay set even if the login below fails.
        AppContext.appKey = appKey;
        AppContext.appSecret = appSecret;
        // The result is answered by doLogin or doGetCardPassword, never here.
        doLogin(result);
    }

    /**
     * 步骤2：登录获取 Token，然后获取卡片密钥密码
     */
    private void doLogin(MethodChannel.Result result) {
        // The request runs on the io scheduler and delivers to the main thread, so result.success
        // is called on the main thread.
        RetrofitWrapper.getInstance().create(ServerApi.class)
                .login(AppContext.appKey, AppContext.appSecret)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<BaseObjRespEntity<LoginEntity>>() {
                    @Override
                    public void onSubscribe(Disposable d) { }

                    @Override
                    public void onNext(BaseObjRespEntity<LoginEntity> loginEntity) {
                        LoginEntity loginData = loginEntity.getData();
                        // A null body, a null token or a blank token counts as failure. The server
                        // message, when present, replaces the default text, and the server code
                        // becomes sdkCode.
                        if (loginData == null || loginData.getToken() == null || loginData.getToken().trim().isEmpty()) {
                            String errMsg = "sdk login Error-未能取到门锁token！";
                            if (loginEntity.getMessage() != null) {
                                errMsg = loginEntity.getMessage() + ",sdk登录失败!";
                            }
                            result.success(mapError(loginEntity.getCode(), errMsg));
                            return;
                        }
                        // 保存 Token
                        AppContext.token = loginData.getToken();
                        // Without expiresTime, the earlier expiry value stays. For example,
                        // expiresTime 7200 sets the expiry to now plus 7,200,000 ms; multiplying
                        // by 1000L makes the product a long, so large values cannot overflow int.
                        if (loginData.getExpiresTime() != null) {
                            // expiresTime 即过期时长(秒)
                            AppContext.tokenExpireTime = System.currentTimeMillis() + loginData.getExpiresTime().intValue() * 1000L;
                        }
                        // 继续获取卡片密钥密码
                        doGetCardPassword(result);
                    }

                    @Override
                    public void onError(Throwable e) {
                        // Transport or parsing failures also reply through success with sdkCode
                        // -1, so Dart never receives a platform error from init.
                        result.success(mapError(-1, "sdk login Error " + e.getMessage()));
                    }

                    @Override
                    public void onComplete() { }
                });
    }

    /**
     * 步骤3：获取卡片密钥密码信息
     */
    private void doGetCardPassword(MethodChannel.Result result) {
        // Second half of init. Its successful onNext is the only place where sdkInit answers with
        // success.
        RetrofitWrapper.getInstance().create(ServerApi.class)
                .getCardPassword()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<BaseObjRespEntity<CardPasswordEntity>>() {
                    @Override
                    public void onSubscribe(Disposable d) { }

                    @Override
                    public void onNext(BaseObjRespEntity<CardPasswordEntity> passwordResp) {
                        CardPasswordEntity cardData = passwordResp.getData();
                        // Only a null data object is rejected; the sector and key fields inside it
                        // are not checked here.
                        if (cardData == null) {
                            String errMsg = "getCardPassword Error-获取卡片密钥信息失败！";
                            if (passwordResp.getMessage() != null) {
                                errMsg = passwordResp.getMessage();
                            }
                            result.success(mapError(passwordResp.getCode(), errMsg));
                            return;
                        }
                        // The card operations refuse to run while this is null. It supplies the
                        // sector number and the key used for every read and write.
                        AppContext.cardPasswordEntity = cardData;
                        result.success(mapSuccess("初始化成功"));
                    }

                    @Override
                    public void onError(Throwable e) {
                        // Uses sdkCode -1 with the exception message appended directly after the
                        // prefix.
                        result.success(mapError(-1, "getCardPassword Error" + e.getMessage()));
                    }

                    @Override
                    public void onComplete() { }
                });
    }

    // ========== Token 刷新辅助 ==========

    private interface RefreshCallback {
        /**
         * Called on the main thread after both the token and the card password are renewed.
         * onFailure receives text that the caller puts into an error map.
         */
        void onSuccess();
        void onFailure(String error);
    }

    /**
     * Repeats the two requests of sdkInit with the stored credentials. It reports back through the
     * callback instead of answering Dart, so that each operation can resume itself on success.
     */
    private void refreshTokenAndRetry(RefreshCallback callback) {
        // Before the first sdkInit stores credentials, no request is sent and the operation fails
        // at once.
        if (AppContext.appKey == null || AppContext.appSecret == null) {
            callback.onFailure("登录凭证未初始化，请先调用 sdkInit");
            return;
        }
        RetrofitWrapper.getInstance().create(ServerApi.class)
                .login(AppContext.appKey, AppContext.appSecret)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<BaseObjRespEntity<LoginEntity>>() {
                    @Override
                    public void onSubscribe(Disposable d) { }

                    @Override
                    public void onNext(BaseObjRespEntity<LoginEntity> loginEntity) {
                        LoginEntity loginData = loginEntity.getData();
                        // A null data object or token ends the chain. In that case onSuccess is
                        // never called and the card-password request is not sent.
                        if (loginData == null || loginData.getToken() == null) {
                            callback.onFailure("刷新 token 失败");
                            return;
                        }
                        AppContext.token = loginData.getToken();
                        if (loginData.getExpiresTime() != null) {
                            AppContext.tokenExpireTime = System.currentTimeMillis() + loginData.getExpiresTime().intValue() * 1000L;
                        }
                        // 同时刷新卡片密钥密码
                        RetrofitWrapper.getInstance().create(ServerApi.class)
                                .getCardPassword()
                                .subscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe(new Observer<BaseObjRespEntity<CardPasswordEntity>>() {
                                    @Override
                                    public void onSubscribe(Disposable d) { }

                                    @Override
                                    public void onNext(BaseObjRespEntity<CardPasswordEntity> passwordResp) {
                                        // The card password is replaced as well, so the resumed
                                        // operation uses the sector and key from this login.
                                        if (passwordResp.getData() == null) {
                                            callback.onFailure("刷新密钥失败");
                                            return;
                                        }
                                        AppContext.cardPasswordEntity = passwordResp.getData();
                                        callback.onSuccess();
                                    }

                                    @Override
                                    public void onError(Throwable e) {
                                        callback.onFailure("刷新密钥失败: " + e.getMessage());
                                    }

                                    @Override
                                    public void onComplete() { }
                                });
                    }

                    @Override
                    public void onError(Throwable e) {
                        callback.onFailure("刷新 token 失败: " + e.getMessage());
                    }

                    @Override
                    public void onComplete() { }
                });
    }

    // ========== 读卡 ==========

    /**
     * 初始化 ReaderCallback（复用）
     */
    private void initReaderCallback() {
        // Creating it only once keeps the same callback instance across every enableReaderMode
        // call.
        if (readerCallback != null) return;
        readerCallback = new NfcAdapter.ReaderCallback() {
            @Override
            public void onTagDiscovered(Tag tag) {
                // Stored before dispatch, because the write and clear paths read it later inside
                // their server callbacks.
                detectedTag = tag;
                String cardNo = HexString.bytesToString(tag.getId());
                Log.d(TAG, "检测到NFC标签，卡号: " + cardNo);
                // The flags are checked in this order, so if more than one were set only the first
                // would run. A tag that arrives with no flag set is stored but otherwise ignored.
                if (isReadingCard) {
                    performReadCard(cardNo);
                } else if (isWritingCard) {
                    performWriteCard(cardNo);
                } else if (isClearingCard) {
                    performClearCard(cardNo);
                }
            }
        };
    }

    /**
     * 步骤2：开启 NFC 读卡
     */
    private void sdkStartRead(MethodChannel.Result result) {
        // On an expired token, the read starts only after a successful re-login. A failed refresh
        // answers the error without touching NFC.
        if (AppContext.isTokenExpired()) {
            refreshTokenAndRetry(new RefreshCallback() {
                @Override
                public void onSuccess() {
                    startReadInternal(result);
                }

                @Override
                public void onFailure(String error) {
                    result.success(mapError(-1, error));
                }
            });
            return;
        }
        startReadInternal(result);
    }

    private void startReadInternal(MethodChannel.Result result) {
        // The flag and the Result are set before the checks, so each failing check below must undo
        // both before it replies.
        pendingReadResult = result;
        isReadingCard = true;

        if (activity == null) {
            isReadingCard = false;
            pendingReadResult = null;
            result.success(mapError(-1, "Activity未绑定"));
            return;
        }

        // Looked up on every read, which overwrites any adapter cached by another operation.
        nfcAdapter = NfcAdapter.getDefaultAdapter(activity);
        if (nfcAdapter == null) {
            isReadingCard = false;
            pendingReadResult = null;
            result.success(mapError(-1, "此设备不支持NFC"));
            return;
        }

        if (!nfcAdapter.isEnabled()) {
            isReadingCard = false;
            pendingReadResult = null;
            result.success(mapError(-1, "NFC未启用，请在设置中开启NFC功能"));
            return;
        }

        initReaderCallback();
        // Polls all listed technologies, skips the NDEF check and silences platform sounds; no
        // extras bundle is passed.
        nfcAdapter.enableReaderMode(activity, readerCallback,
                NfcAdapter.FLAG_READER_NFC_A | NfcAdapter.FLAG_READER_NFC_B | NfcAdapter.FLAG_READER_NFC_F
                        | NfcAdapter.FLAG_READER_NFC_V | NfcAdapter.FLAG_READER_NFC_BARCODE
                        | NfcAdapter.FLAG_READER_SKIP_NDEF_CHECK | NfcAdapter.FLAG_READER_NO_PLATFORM_SOUNDS,
                null);

        // Runs on the main thread after TIMEOUT_MS. The isReadingCard check turns it into a no-op
        // once a tag has been handled, and it takes the Result before stopping.
        readTimeoutRunnable = new Runnable() {
            @Override
            public void run() {
                if (isReadingCard) {
                    isReadingCard = false;
                    MethodChannel.Result r = pendingReadResult;
                    pendingReadResult = null;
                    stopReadInternal();
                    if (r != null) {
                        r.success(mapError(-1, "读卡超时"));
                    }
                }
            }
        };
        mainHandler.postDelayed(readTimeoutRunnable, TIMEOUT_MS);
    }

    /**
     * 检测到标签后执行读卡. Runs on the NFC thread, so its replies go through mainHandler: Flutter takes
     * them on the main thread only.
     */
    private void performReadCard(String cardNo) {
        // Ignores a discovery that comes after the timeout or after an earlier tag already took
        // the Result.
        if (pendingReadResult == null || !isReadingCard) return;

        // Removed first, so a server round trip longer than TIMEOUT_MS does not also produce a
        // timeout reply.
        if (readTimeoutRunnable != null) {
            mainHandler.removeCallbacks(readTimeoutRunnable);
        }

        final MethodChannel.Result result = pendingReadResult;
        // Taken, so that the card detected again while the server works sends no second request.
        pendingReadResult = null;

        // Without the card password there is no sector or key to read with. Reader mode is turned
        // off and the error is posted to the main thread.
        if (AppContext.cardPasswordEntity == null) {
            isReadingCard = false;
            pendingReadResult = null;
            detectedTag = null;
            disableReaderMode();
            mainHandler.post(() -> result.success(mapError(-1, "卡片密钥未获取")));
            return;
        }

        // The sector read runs here on the NFC thread, since performReadCard is called from
        // onTagDiscovered.
        try {
            // 使用 KeyA 密钥读取扇区
            String sectorHex = M1CardHelper.readM1CardSectorWithKeyA(detectedTag,
                    AppContext.cardPasswordEntity.getCardSector(),
                    AppContext.cardPasswordEntity.getCardSecretKey());

            // Any length other than 96 characters ends the read with an error before anything is
            // sent to the server.
            if (sectorHex.length() != 96) {
                isReadingCard = false;
                pendingReadResult = null;
                detectedTag = null;
                disableReaderMode();
                mainHandler.post(() -> result.success(mapError(-1, "数据长度错误")));
                return;
            }

            // The key is the card number, sixteen zeros, then the card number again. For a cardNo
            // of ABCD1234 it becomes ABCD12340000000000000000ABCD1234, 32 characters. The write
            // and clear paths build the same key to decrypt the server's data.
            String keyStr = String.format("%s0000000000000000%s", cardNo, cardNo);
            // The sector is sent encrypted with this key, together with the card number.
            String sectorHexAES = AESUtils.encryptHex(sectorHex, keyStr);

            // 调用服务端解密卡片数据
            RetrofitWrapper.getInstance().create(ServerApi.class)
                    .decryptCardData(true, 1, cardNo, sectorHexAES)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Observer<BaseObjRespEntity<CardDataEntity>>() {
                        @Override
                        public void onSubscribe(Disposable d) { }

                        @Override
                        public void onNext(BaseObjRespEntity<CardDataEntity> cardDataResp) {
                            // Observer callbacks arrive on the main thread, so the result is
                            // answered directly here, unlike the earlier failures that go through
                            // mainHandler.post. The state is reset before the data check so that
                            // every outcome ends the read.
                            isReadingCard = false;
                            pendingReadResult = null;
                            detectedTag = null;
                            disableReaderMode();

                            CardDataEntity cardData = cardDataResp.getData();
                            if (cardData == null) {
                                String errMsg = "decryptCardData Error-解密卡片数据失败！";
                                if (cardDataResp.getMessage() != null) {
                                    errMsg = cardDataResp.getMessage();
                                }
                                // The server code becomes sdkCode, and the server message replaces
                                // the default text when present.
                                result.success(mapError(cardDataResp.getCode(), errMsg));
                                return;
                            }

                            // 将卡片信息返回给 Dart 端
                            Map<String, Object> cardInfo = new HashMap<>();
                            cardInfo.put("recordId", cardData.getRecordId());
                            cardInfo.put("hotelId", cardData.getHotelId());
                            cardInfo.put("cardNo", cardData.getCardNo());
                            // The card number goes under both cardNo and card_id, so Dart code may
                            // read either key.
                            cardInfo.put("card_id", cardData.getCardNo());
                            cardInfo.put("type", cardData.getType());
                            cardInfo.put("buildings", cardData.getBuildings());
                            cardInfo.put("floors", cardData.getFloors());
                            cardInfo.put("roomNo", cardData.getRoomNo());
                            cardInfo.put("useName", cardData.getUseName());
                            cardInfo.put("idCardNum", cardData.getIdCardNum());
                            cardInfo.put("startTime", cardData.getStartTime());
                            cardInfo.put("endTime", cardData.getEndTime());
                            cardInfo.put("createTime", cardData.getCreateTime());

                            result.success(mapSuccessWithData(1, "读卡成功！", cardInfo));
                        }

                        @Override
                        public void onError(Throwable e) {
                            isReadingCard = false;
                            pendingReadResult = null;
                            detectedTag = null;
                            disableReaderMode();
                            // Reader mode is off and the tag cleared before replying, the same as
                            // on every exit from the read.
                            result.success(mapError(-1, "decryptCardData Error-" + e.getMessage()));
                        }

                        @Override
                        public void onComplete() { }
                    });
        } catch (M1CardException e) {
            // On an authentication failure, the same sector is tried once more with the key
            // FFFFFFFFFFFF. If that key is accepted, the reply asks for the card to be encrypted
            // first; otherwise the original error code and message are returned.
            if (e.getCode() == ErrorCode.AUTH_FAILED) {
                try {
                    if (M1CardHelper.verifySectorKeyA(detectedTag, AppContext.cardPasswordEntity.getCardSector(), "FFFFFFFFFFFF")) {
                        isReadingCard = false;
                        pendingReadResult = null;
                        detectedTag = null;
                        disableReaderMode();
                        mainHandler.post(() -> result.success(mapError(-1, "请先加密卡片再读卡")));
                    } else {
                        isReadingCard = false;
                        pendingReadResult = null;
                        detectedTag = null;
                        disableReaderMode();
                        mainHandler.post(() -> result.success(mapError(e.getCode(), e.getMessage())));
                    }
                } catch (Exception e1) {
                    isReadingCard = false;
                    pendingReadResult = null;
                    detectedTag = null;
                    disableReaderMode();
                    mainHandler.post(() -> result.success(mapError(e.getCode(), e.getMessage())));
                }
            } else {
                // Other card error codes are passed through unchanged as sdkCode.
                isReadingCard = false;
                pendingReadResult = null;
                detectedTag = null;
                disableReaderMode();
                mainHandler.post(() -> result.success(mapError(e.getCode(), e.getMessage())));
            }
        } catch (Exception e) {
            // Any other exception before the request is sent replies with sdkCode -1 and the
            // exception message.
            isReadingCard = false;
            pendingReadResult = null;
            detectedTag = null;
            disableReaderMode();
            mainHandler.post(() -> result.success(mapError(-1, e.getMessage())));
        }
    }

    // ========== 制卡 ==========

    /**
     * 步骤3：制卡写入
     * 参数：rm_id；unValid 失效时间 yyyy-MM-dd HH:mm:ss
     */
    private void sdkWriteGuestCard(MethodCall call, MethodChannel.Result result) {
        // Same token handling as the read: the write resumes only after a successful refresh.
        if (AppContext.isTokenExpired()) {
            refreshTokenAndRetry(new RefreshCallback() {
                @Override
                public void onSuccess() {
                    writeGuestCardInternal(call, result);
                }

                @Override
                public void onFailure(String error) {
                    result.success(mapError(-1, error));
                }
            });
            return;
        }
        writeGuestCardInternal(call, result);
    }

    private void writeGuestCardInternal(MethodCall call, MethodChannel.Result result) {
        // Unlike the read path, the card password is checked before any state is set, so this
        // reply needs no cleanup.
        if (AppContext.cardPasswordEntity == null) {
            result.success(mapError(-1, "未获取到卡片密钥！"));
            return;
        }

        pendingWriteCall = call;
        pendingWriteResult = result;
        isWritingCard = true;

        // 写卡需要读取 NFC 标签 UID
        if (nfcAdapter == null) {
            // Reuses an adapter cached by an earlier operation and looks one up only when none is
            // cached yet.
            nfcAdapter = NfcAdapter.getDefaultAdapter(activity);
        }
        if (nfcAdapter == null) {
            isWritingCard = false;
            pendingWriteCall = null;
            pendingWriteResult = null;
            result.success(mapError(-1, "此设备不支持NFC"));
            return;
        }

        if (!nfcAdapter.isEnabled()) {
            isWritingCard = false;
            pendingWriteCall = null;
            pendingWriteResult = null;
            result.success(mapError(-1, "NFC未启用，请在设置中开启NFC功能"));
            return;
        }

        initReaderCallback();
        // Same reader-mode flags as the read, with the same shared callback, which routes to
        // performWriteCard while isWritingCard is set.
        nfcAdapter.enableReaderMode(activity, readerCallback,
                NfcAdapter.FLAG_READER_NFC_A | NfcAdapter.FLAG_READER_NFC_B | NfcAdapter.FLAG_READER_NFC_F
                        | NfcAdapter.FLAG_READER_NFC_V | NfcAdapter.FLAG_READER_NFC_BARCODE
                        | NfcAdapter.FLAG_READER_SKIP_NDEF_CHECK | NfcAdapter.FLAG_READER_NO_PLATFORM_SOUNDS,
                null);

        // Also clears the stored call. It disables reader mode directly instead of calling
        // stopReadInternal, which resets only read state.
        writeTimeoutRunnable = new Runnable() {
            @Override
            public void run() {
                if (isWritingCard) {
                    isWritingCard = false;
                    pendingWriteCall = null;
                    MethodChannel.Result r = pendingWriteResult;
                    pendingWriteResult = null;
                    disableReaderMode();
                    detectedTag = null;
                    if (r != null) {
                        r.success(mapError(-1, "制卡超时，请将卡片靠近设备重试"));
                    }
                }
            }
        };
        mainHandler.postDelayed(writeTimeoutRunnable, TIMEOUT_MS);
    }

    /**
     * 检测到标签后执行写卡
     */
    private void performWriteCard(String cardNo) {
        // The stored call, the Result and the flag must all still be present. After the timeout or
        // an earlier tag they are null and the discovery is ignored.
        if (pendingWriteResult == null || pendingWriteCall == null) return;
        if (!isWritingCard) return;

        if (writeTimeoutRunnable != null) {
            mainHandler.removeCallbacks(writeTimeoutRunnable);
        }

        final MethodCall call = pendingWriteCall;
        final MethodChannel.Result result = pendingWriteResult;
        // Taken, so that the card detected again while the server works makes no second card.
        pendingWriteCall = null;
        pendingWriteResult = null;

        // 获取参数
        String rmId = call.argument("rm_id");

        String unValid = call.argument("unValid");

        // 解析失效时间，失败时为 0
        long endTimeMs = 0;
        // unValid must match yyyy-MM-dd HH:mm:ss in the device's default locale. A null or
        // unparseable value throws inside this try, is logged, and leaves endTimeMs at 0, which is
        // still sent to the server.
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            endTimeMs = sdf.parse(unValid).getTime();
        } catch (Exception e) {
            Log.e(TAG, "解析endTime失败: " + e.getMessage());
        }

        // The start time is the moment the tag is handled, in epoch milliseconds like endTimeMs.
        long startTimeMs = System.currentTimeMillis();

        // 调用服务端创建访客卡
        RetrofitWrapper.getInstance().create(ServerApi.class)
                .createGuestCard(true, cardNo, rmId, 1, "", startTimeMs, endTimeMs)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<BaseObjRespEntity<String>>() {
                    @Override
                    public void onSubscribe(Disposable d) { }

                    @Override
                    public void onError(Throwable e) {
                        // A failed request resets all write state and answers with sdkCode -1 and
                        // the exception message.
                        isWritingCard = false;
                        pendingWriteCall = null;
                        pendingWriteResult = null;
                        detectedTag = null;
                        disableReaderMode();
                        result.success(mapError(-1, e.getMessage()));
                    }

                    @Override
                    public void onNext(BaseObjRespEntity<String> rs) {
                        // State is reset before the data check so that a new operation can start.
                        // On the success path, reader mode stays on until the report answers.
                        isWritingCard = false;
                        pendingWriteCall = null;
                        pendingWriteResult = null;

                        // Null or blank data fails, with the server code as sdkCode and the server
                        // message preferred over the default text.
                        if (rs.getData() == null || rs.getData().trim().isEmpty()) {
                            detectedTag = null;
                            disableReaderMode();
                            String errMsg = "createGuestCard Error制卡失败";
                            if (rs.getMessage() != null) {
                                errMsg = rs.getMessage();
                            }
                            result.success(mapError(rs.getCode(), errMsg));
                            return;
                        }

                        // 服务端返回制卡数据，解密后写入卡片扇区
                        try {
                            // The server returns encrypted sector data. It is decrypted with the
                            // same card-number key layout as the read and written with the card
                            // key from the card password.
                            String encryptedData = rs.getData();
                            String keyStr = String.format("%s0000000000000000%s", cardNo, cardNo);
                            byte[] dataNew = AESUtils.decryptHex(encryptedData, keyStr);
                            byte[] keyA = HexString.toByteArray(AppContext.cardPasswordEntity.getCardSecretKey());
                            // The tag is copied and cleared before writing. It holds the tag from
                            // the latest discovery, since onTagDiscovered stores every tag it
                            // sees.
                            Tag tagNew = detectedTag;
                            detectedTag = null;

                            // Runs on the main thread, where the observer delivers its callbacks.
                            M1CardHelper.writeM1CardWithKeyA(tagNew, AppContext.cardPasswordEntity.getCardSector(), dataNew, keyA);

                            // 制卡成功，上报后台
                            reportCardSuccess(cardNo, "制卡", new ReportCallback() {
                                @Override
                                public void onSuccess() {
                                    result.success(mapSuccess(1, "制卡成功"));
                                    disableReaderMode();
                                }

                                @Override
                                public void onFailure(String error) {
                                    result.success(mapError(-1, error));
                                    disableReaderMode();
                                }
                            });
                        } catch (M1CardException e) {
                            detectedTag = null;
                            disableReaderMode();
                            // Card errors keep their own code as sdkCode, while other exceptions
                            // below use -1.
                            result.success(mapError(e.getCode(), e.getMessage()));
                        } catch (Exception e) {
                            detectedTag = null;
                            disableReaderMode();
                            result.success(mapError(-1, e.getMessage()));
                        }
                    }

                    @Override
                    public void onComplete() { }
                });
    }

    // ========== 清卡 ==========

    /**
     * 步骤4：清理卡片
     */
    private void sdkClearCard(MethodCall call, MethodChannel.Result result) {
        // Same token handling as read and write: clearing resumes only after a successful refresh.
        if (AppContext.isTokenExpired()) {
            refreshTokenAndRetry(new RefreshCallback() {
                @Override
                public void onSuccess() {
                    clearCardInternal(call, result);
                }

                @Override
                public void onFailure(String error) {
                    result.success(mapError(-1, error));
                }
            });
            return;
        }
        clearCardInternal(call, result);
    }

    private void clearCardInternal(MethodCall call, MethodChannel.Result result) {
        // Checked before any state is set, so this early reply needs no cleanup.
        if (AppContext.cardPasswordEntity == null) {
            result.success(mapError(-1, "卡片密钥未获取"));
            return;
        }

        pendingClearResult = result;
        isClearingCard = true;

        // 清卡需要读取 NFC 标签 UID
        if (nfcAdapter == null) {
            // Reuses a cached adapter when one exists, and looks one up only when none is cached
            // yet.
            nfcAdapter = NfcAdapter.getDefaultAdapter(activity);
        }
        if (nfcAdapter == null) {
            isClearingCard = false;
            pendingClearResult = null;
            result.success(mapError(-1, "此设备不支持NFC"));
            return;
        }

        if (!nfcAdapter.isEnabled()) {
            isClearingCard = false;
            pendingClearResult = null;
            result.success(mapError(-1, "NFC未启用，请在设置中开启NFC功能"));
            return;
        }

        initReaderCallback();
        // Same reader-mode flags and shared callback as the read and write paths, routed to
        // performClearCard while isClearingCard is set.
        nfcAdapter.enableReaderMode(activity, readerCallback,
                NfcAdapter.FLAG_READER_NFC_A | NfcAdapter.FLAG_READER_NFC_B | NfcAdapter.FLAG_READER_NFC_F
                        | NfcAdapter.FLAG_READER_NFC_V | NfcAdapter.FLAG_READER_NFC_BARCODE
                        | NfcAdapter.FLAG_READER_SKIP_NDEF_CHECK | NfcAdapter.FLAG_READER_NO_PLATFORM_SOUNDS,
                null);

        // Clears the pending Result and the tag and disables reader mode; it does nothing once a
        // tag has been handled.
        clearTimeoutRunnable = new Runnable() {
            @Override
            public void run() {
                if (isClearingCard) {
                    isClearingCard = false;
                    MethodChannel.Result r = pendingClearResult;
                    pendingClearResult = null;
                    disableReaderMode();
                    detectedTag = null;
                    if (r != null) {
                        r.success(mapError(-1, "清卡超时"));
                    }
                }
            }
        };
        mainHandler.postDelayed(clearTimeoutRunnable, TIMEOUT_MS);
    }

    /**
     * 检测到标签后执行清卡
     */
    private void performClearCard(String cardNo) {
        // Ignores a discovery that comes after the timeout or after an earlier tag already took
        // the Result.
        if (pendingClearResult == null || !isClearingCard) return;

        // Removed first, so the server round trip and the card write can take longer than
        // TIMEOUT_MS.
        if (clearTimeoutRunnable != null) {
            mainHandler.removeCallbacks(clearTimeoutRunnable);
        }

        final MethodChannel.Result result = pendingClearResult;
        // Taken, so that the card detected again while the server works sends no second request.
        pendingClearResult = null;

        // 调用服务端创建清理卡数据
        RetrofitWrapper.getInstance().create(ServerApi.class)
                .createClearCard(true, cardNo)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<BaseObjRespEntity<String>>() {
                    @Override
                    public void onSubscribe(Disposable d) { }

                    @Override
                    public void onError(Throwable e) {
                        // A failed request resets all clear state and answers with sdkCode -1.
                        isClearingCard = false;
                        pendingClearResult = null;
                        detectedTag = null;
                        disableReaderMode();
                        result.success(mapError(-1, "createClearCard Error-" + e.getMessage()));
                    }

                    @Override
                    public void onNext(BaseObjRespEntity<String> rs) {
                        // State is reset before the data check, as in the write path.
                        isClearingCard = false;
                        pendingClearResult = null;

                        // Unlike the write path, the server's code and message are not used here.
                        // Empty or null data always answers with sdkCode -1 and a fixed message.
                        if (rs.getData() == null || rs.getData().trim().isEmpty()) {
                            detectedTag = null;
                            disableReaderMode();
                            result.success(mapError(-1, "createClearCard Error-清理卡片校验失败！"));
                            return;
                        }

                        // 将清理卡数据写入物理卡片
                        try {
                            // Same decrypt-and-write sequence as the write path, using the
                            // card-number key and the card key from the card password.
                            String encryptedData = rs.getData();
                            String keyStr = String.format("%s0000000000000000%s", cardNo, cardNo);
                            byte[] dataNew = AESUtils.decryptHex(encryptedData, keyStr);
                            byte[] keyA = HexString.toByteArray(AppContext.cardPasswordEntity.getCardSecretKey());
                            Tag tagNew = detectedTag;
                            detectedTag = null;

                            M1CardHelper.writeM1CardWithKeyA(tagNew, AppContext.cardPasswordEntity.getCardSector(), dataNew, keyA);

                            // 清理卡成功，上报后台
                            reportCardSuccess(cardNo, "清理卡", new ReportCallback() {
                                // Dart hears of success only after the report succeeds; reader
                                // mode is turned off after replying, on both branches.
                                @Override
                                public void onSuccess() {
                                    result.success(mapSuccess(1, "清理卡成功"));
                                    disableReaderMode();
                                }

                                @Override
                                public void onFailure(String error) {
                                    result.success(mapError(-1, error));
                                    disableReaderMode();
                                }
                            });
                        } catch (M1CardException e) {
                            detectedTag = null;
                            disableReaderMode();
                            // The two message prefixes separate card errors, which keep their own
                            // code, from other exceptions, which use -1.
                            result.success(mapError(e.getCode(), "清理卡异常1-" + e.getMessage()));
                        } catch (Exception e) {
                            detectedTag = null;
                            disableReaderMode();
                            result.success(mapError(-1, "清理卡异常2-" + e.getMessage()));
                        }
                    }

                    @Override
                    public void onComplete() { }
                });
    }

    // ========== 工具方法 ==========

    /**
     * 上报卡片操作成功后台
     */
    private void reportCardSuccess(String cardNo, String type, ReportCallback callback) {
        // Shared by write and clear, after the sector has been written. The type text only labels
        // the log lines and the failure message.
        RetrofitWrapper.getInstance().create(ServerApi.class)
                .createCardSuccessResult(true, cardNo)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<BaseRespEntity>() {
                    @Override
                    public void onSubscribe(Disposable d) { }

                    @Override
                    public void onNext(BaseRespEntity baseRespEntity) {
                        Log.d(TAG, type + "成功上报: code" + baseRespEntity.getCode() + "  msg" + baseRespEntity.getMessage());
                        // Only code 200 counts as success. Any other code fails with the server
                        // message, or the type text when there is no message, followed by the
                        // failure suffix.
                        if (baseRespEntity.getCode() == 200) {
                            if (callback != null) callback.onSuccess();
                        } else {
                            String errMsg = (baseRespEntity.getMessage() != null ? baseRespEntity.getMessage() : type) + "上报失败";
                            if (callback != null) callback.onFailure(errMsg);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.e(TAG, type + "上报异常: " + e.getMessage());
                        // Transport failures pass the exception message with the same suffix.
                        if (callback != null) callback.onFailure(e.getMessage() + "上报失败");
                    }

                    @Override
                    public void onComplete() { }
                });
    }

    private interface ReportCallback {
        /**
         * Same shape as RefreshCallback, but used only for reporting a finished write or clear.
         */
        void onSuccess();
        void onFailure(String error);
    }

    private void disableReaderMode() {
        // Needs both the adapter and the activity, so after cleanup nulls them this does nothing.
        if (nfcAdapter != null && activity != null) {
            nfcAdapter.disableReaderMode(activity);
        }
    }

    /**
     * Resets only the read state; the write and clear flags and Results are left as they are.
     */
    private void stopReadInternal() {
        if (readTimeoutRunnable != null) {
            mainHandler.removeCallbacks(readTimeoutRunnable);
        }
        disableReaderMode();
        isReadingCard = false;
        detectedTag = null;
    }

    /**
     * 清理资源
     */
    public void cleanup() {
        // Stops the read first, while activity and nfcAdapter are still set, because
        // disableReaderMode needs both.
        stopReadInternal();
        // The write and clear timeouts are removed, but their flags and pending Results are not
        // reset here.
        if (writeTimeoutRunnable != null) mainHandler.removeCallbacks(writeTimeoutRunnable);
        if (clearTimeoutRunnable != null) mainHandler.removeCallbacks(clearTimeoutRunnable);
        // After this, a new activity must be bound through setActivity before any NFC operation
        // can enable reader mode.
        activity = null;
        nfcAdapter = null;
        detectedTag = null;
        // 清除 Token 相关数据
        AppContext.token = null;
        // appKey and appSecret are kept, so refreshTokenAndRetry can still log in. The token, its
        // expiry and the card password must be fetched again.
        AppContext.tokenExpireTime = 0;
        AppContext.cardPasswordEntity = null;
    }

    // ========== 响应映射 ==========

    private Map<String, Object> mapError(int sdkCode, String msg) {
        Map<String, Object> res = new HashMap<>();
        // The top-level code is always -1 for errors and 1 for success. The detail is carried in
        // sdkCode, which holds server codes, card exception codes or -1.
        res.put("code", -1);
        res.put("sdkCode", sdkCode);
        res.put("msg", msg);
        return res;
    }

    private Map<String, Object> mapSuccess(int sdkCode, String msg) {
        Map<String, Object> res = new HashMap<>();
        // Same keys as mapError, so Dart can read code, sdkCode and msg the same way on both
        // outcomes.
        res.put("code", 1);
        res.put("sdkCode", sdkCode);
        res.put("msg", msg);
        return res;
    }

    private Map<String, Object> mapSuccess(String msg) {
        // Used by init, whose success always reports sdkCode 1.
        return mapSuccess(1, msg);
    }

    private Map<String, Object> mapSuccessWithData(int sdkCode, String msg, Map<String, Object> data) {
        Map<String, Object> res = new HashMap<>();
        res.put("code", 1);
        res.put("sdkCode", sdkCode);
        res.put("msg", msg);
        // Carries the card fields map on a successful read; the other replies have no data key.
        res.put("data", data);
        return res;
    }
}
