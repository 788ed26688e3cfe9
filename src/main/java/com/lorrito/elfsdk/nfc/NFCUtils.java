/*
 * Reads one sector of a MIFARE Classic card through the Android NFC adapter and, in "tx" mode,
 * writes blocks that the NFCCallback supplies. Start blocks on a CompletableFuture for up to 30
 * seconds. The four-argument StartAsync enables reader mode and reports through an SDKCallback,
 * with a watcher thread that gives up after about five seconds. The two-argument StartAsync
 * enables foreground dispatch, so the activity must pass the tag intent to handleIntent. Every
 * path ends in onDiscovered, which authenticates with key B, reads the sector and then returns the
 * bytes or writes, using the per-call rtx, callback and sdkCallback fields.
 */
package com.lorrito.elfsdk.nfc;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.MifareClassic;
import android.widget.Toast;

import com.lorrito.elfsdk.SDKCallback;
import com.lorrito.elfsdk.model.APIRst;
import com.lorrito.elfsdk.utils.CommFunc;
import com.lorrito.elfsdk.utils.CustException;

import java.io.IOException;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class NFCUtils {

    private final Activity activity;
    private final NfcAdapter nfcAdapter;
    private NFCCallback callback;
    private SDKCallback sdkCallback = null;

    /**
     * Static, so these threads are shared by every NFCUtils instance; a new StartAsync on any
     * instance interrupts the previous instance's watcher and close threads.
     */
    private static Thread TimeoutThread;
    private static Thread CloseThread;

    /**
     * Chooses the branch in onDiscovered: "rx" returns the sector bytes, "tx" writes, and any
     * other value, including this initial empty string, fails with "sender is error" after the
     * sector has already been read.
     */
    private String rtx = "";


    /**
     * Volatile because the reader callback, the watcher thread and cancelTimeout read and write it
     * from different threads; true means a tag was handled or the session was cancelled.
     */
    private volatile boolean isgetkpce = false;

    /**
     * constructor
     * @param Act            Current Activity
     * @param callback       Callback
     */
    public NFCUtils(Activity Act, NFCCallback callback) {
        this.activity = Act;
        this.callback = callback;
        // Null on a device without NFC; Start and both StartAsync methods check this before using
        // the adapter.
        this.nfcAdapter = NfcAdapter.getDefaultAdapter(activity);
    }

    /**
     * Android将整个过程代码整合成同步函数
     * @param rtx sender
     * @return Map<String,Object>
     * @throws Exception e
     */
    public Map<String, Object> Start(String rtx, NFCCallback callback) throws Exception {
        // These two CustExceptions are thrown before the try below, so their codes reach the
        // caller intact.
        if (this.nfcAdapter == null) {
            throw new CustException(-100, "NFC不可用");
        }
        if (!this.nfcAdapter.isEnabled()) {
            throw new CustException(-101, "NFC未打开");
        }
        // Both fields must be set before reader mode is enabled, because onDiscovered and setWrite
        // read them from the reader thread.
        this.rtx = rtx;
        this.callback = callback;
        try {
            return MifareReadWrite();
        } catch (Exception e) {
            // Only the message is passed on, the reader callback's own for a failure there; the
            // code of a CustException is not carried into the new Exception.
            Throwable cause = e instanceof ExecutionException && e.getCause() != null ? e.getCause() : e;
            throw new Exception(cause.getMessage());
        }
    }

    /**
     * @param rtx sender
     * @param callback NFC回调
     * @param jssdkCallback SDK回调
     */
    public void StartAsync(String rtx, NFCCallback callback, SDKCallback jssdkCallback) {
        if (this.nfcAdapter == null) {
            jssdkCallback.fail(-100, "NFC不可用", null);
            return;
        }
        if (!this.nfcAdapter.isEnabled()) {
            jssdkCallback.fail(-101, "NFC未打开", null);
            return;
        }

        // Reset so that the first tag of this new session is accepted and the new watcher waits
        // for it.
        this.isgetkpce = false;

        this.rtx = rtx;
        this.callback = callback;
        this.sdkCallback = jssdkCallback;

        int i = 0;
        Thread closeThread;
        // Interrupting a pending close thread makes it disable reader mode at once instead of
        // after its one second sleep, so it cannot turn off the reader mode enabled below; after
        // four tries, about one second, this proceeds regardless.
        while ((closeThread = CloseThread) != null && ++i < 5) {
            closeThread.interrupt();
            try {
                Thread.sleep(250);
            } catch (InterruptedException ignored) {
            }
        }
        // Stops the previous watcher, which would otherwise disable this session's reader mode and
        // report a timeout to its own callback.
        if (TimeoutThread != null) {
            TimeoutThread.interrupt();
        }

        try {
            MifareReadWriteAsync();
        } catch (Exception e) {
            jssdkCallback.fail(-1, e.getMessage(), null);
            return;
        }
        NFCUtils that = this;
        TimeoutThread = new Thread(new Runnable() {
            @Override
            public void run() {
                int i = 0;
                try {
                    // i runs from 1 to 99, so the watcher polls 99 times at 50 ms, about 4.95
                    // seconds, and exits early once a tag sets isgetkpce.
                    while (++i < 100 && !that.isgetkpce) {
                        Thread.sleep(50);
                    }
                    if (!that.isgetkpce) {
                        nfcAdapter.disableReaderMode(activity);
                        jssdkCallback.fail(-5, "超时,请重新操作", null);
                    }
                } catch (InterruptedException e) {
                    return;
                }

            }
        });
        TimeoutThread.start();

    }


    /**
     * APP开启状态NFC
     * @param rtx WEB sender
     * @param jssdkCallback JS callback
     */
    public void StartAsync(String rtx, SDKCallback jssdkCallback) {
        if (this.nfcAdapter == null) {
            jssdkCallback.fail(-100, "NFC不可用", null);
            return;
        }
        if (!this.nfcAdapter.isEnabled()) {
            jssdkCallback.fail(-101, "NFC未打开", null);
            return;
        }

        this.rtx = rtx;
        this.sdkCallback = jssdkCallback;
        IntentFilter[] intentFilter = new IntentFilter[]{new IntentFilter(NfcAdapter.ACTION_TAG_DISCOVERED)};
        Intent intent2 = new Intent(this.activity, this.activity.getClass());
        intent2.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(this.activity, 0, intent2, PendingIntent.FLAG_MUTABLE);
        this.nfcAdapter.enableForegroundDispatch(this.activity, pendingIntent, intentFilter, null);
    }

    /**
     * Marks the session as handled so the watcher ends without reporting a timeout and any later
     * tag is rejected with -4; exceptions, such as a null adapter, are swallowed.
     */
    public void cancelTimeout() {
        try {
            nfcAdapter.disableReaderMode(activity);
            isgetkpce = true;
            if (TimeoutThread != null) {
                TimeoutThread.interrupt();
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * 异步方法获取Mifare_Classic数据体
     */
    private void MifareReadWriteAsync() {
        NfcAdapter.ReaderCallback handleobj = new NfcAdapter.ReaderCallback() {
            @Override
            public void onTagDiscovered(Tag tag) {
                try {
                    // The first tag sets the flag, which also ends the watcher; further tags in
                    // the same session are answered with code -4.
                    if (isgetkpce) {
                        throw new CustException(-4, "已执行,不能重复执行");
                    }
                    isgetkpce = true;

                    Map<String, Object> data = onDiscovered(tag);
                    sdkCallback.success(1, "", data);
                } catch (CustException e) {
                    // A CustException keeps its own code; every other failure is reported as -1
                    // with its message.
                    sdkCallback.fail(e.Cdoe, e.getMessage(), null);
                } catch (Exception e) {
                    sdkCallback.fail(-1, e.getMessage(), null);
                } finally {
                    // 延迟1秒后关闭读卡模式
                    CloseThread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // Reader mode is disabled whether the one second sleep completes or is
                            // cut short by StartAsync, and clearing CloseThread afterwards ends
                            // the wait loop in StartAsync.
                            try {
                                Thread.sleep(1000);
                            } catch (InterruptedException e) {
                                nfcAdapter.disableReaderMode(activity);
                            } finally {
                                nfcAdapter.disableReaderMode(activity);
                            }
                            CloseThread = null;
                        }
                    });
                    CloseThread.start();
                }
            }
        };
        // All four NFC technologies are polled and the NDEF check is skipped; onDiscovered then
        // rejects anything that is not MIFARE Classic.
        this.nfcAdapter.enableReaderMode(this.activity, handleobj,
                NfcAdapter.FLAG_READER_NFC_A | NfcAdapter.FLAG_READER_NFC_B |
                        NfcAdapter.FLAG_READER_NFC_F | NfcAdapter.FLAG_READER_NFC_V |
                        NfcAdapter.FLAG_READER_SKIP_NDEF_CHECK, null);
    }

    /**
     * 同步方法获取Mifare_Classic数据体
     *
     * @return 获取到的数据
     * @throws Exception 错误信息
     */
    private Map<String, Object> MifareReadWrite() throws Exception {
        // Bridges the reader callback thread to the blocked caller of MifareReadWrite.
        CompletableFuture<Map<String, Object>> future = new CompletableFuture<>();
        NfcAdapter.ReaderCallback handleobj = new NfcAdapter.ReaderCallback() {
            @Override
            public void onTagDiscovered(Tag tag) {
                try {
                    Map<String, Object> data = onDiscovered(tag);
                    future.complete(data);
                } catch (CustException e) {
                    // Failures go into the future; future.get wraps them in an ExecutionException,
                    // which Start unwraps to pass on the message.
                    future.completeExceptionally(new CustException(e.Cdoe, e.getMessage()));
                } catch (Exception e) {
                    future.completeExceptionally(new RuntimeException(e.getMessage()));
                }
            }
        };
        // future.get blocks the calling thread for at most 30 seconds; a timeout becomes a plain
        // Exception, and the finally turns reader mode off on every outcome.
        try {
            nfcAdapter.enableReaderMode(activity, handleobj,
                    NfcAdapter.FLAG_READER_NFC_A
                            | NfcAdapter.FLAG_READER_NFC_B
                            | NfcAdapter.FLAG_READER_NFC_F
                            | NfcAdapter.FLAG_READER_NFC_V
                            | NfcAdapter.FLAG_READER_SKIP_NDEF_CHECK
                    , null);
            // 阻塞等待结果
            return future.get(30, TimeUnit.SECONDS);
        } catch (TimeoutException e) {
            throw new Exception("NFC TimeoutException");
        } finally {
            nfcAdapter.disableReaderMode(activity);
        }
    }

    /**
     * 关闭NFC
     */
    public void disableForegroundDispatch() {
        // The IllegalStateException the adapter can throw here is swallowed, so this can be called
        // even when dispatch is not active.
        if (this.nfcAdapter != null) {
            try {
                this.nfcAdapter.disableForegroundDispatch(this.activity);
            } catch (IllegalStateException ignored) {
            }
        }
    }

    /**
     * 处理在WEB端APP安卓处理NFC
     *
     * @param intent intent
     */
    public void handleIntent(Intent intent) {
        // Accepts any of the three discovery actions although foreground dispatch registers only
        // ACTION_TAG_DISCOVERED; other intents and intents without a tag report nothing, and
        // sdkCallback must already be set by StartAsync.
        String strAction = intent.getAction();
        if (NfcAdapter.ACTION_TECH_DISCOVERED.equals(strAction)
                || NfcAdapter.ACTION_TAG_DISCOVERED.equals(strAction)
                || NfcAdapter.ACTION_NDEF_DISCOVERED.equals(strAction)) {
            Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
            if (tag != null) {
                try {
                    Map<String, Object> data = onDiscovered(tag);
                    sdkCallback.success(1, "", data);
                } catch (CustException e) {
                    sdkCallback.fail(e.Cdoe, e.getMessage(), null);
                } catch (Exception e) {
                    sdkCallback.fail(-1, e.getMessage(), null);
                }
            }
        }
    }

    /**
     * 验证SDK，获取用户KID和扇区数据
     *
     * @param tag Tag
     * @return 扇区数据
     * @throws Exception 错误信息
     */
    private Map<String, Object> onDiscovered(Tag tag)
            throws Exception {
        if (tag == null) {
            throw new Exception("NFC的Tag对象为null");
        }
        boolean isMC = isMifareClassic(tag);
        if (!isMC) {
            throw new Exception("非M1卡");
        }

        MifareClassic mfc = MifareClassic.get(tag);
        if (mfc == null) {
            throw new Exception("MifareClassic 对象为Null");
        }

        // The card UID in hex is returned as "kpid" in both modes and is also passed to
        // onWiterContent when writing.
        String uid = CommFunc.bytesToHex(tag.getId());
        Map<String, Object> result = new HashMap<>();
        result.put("kpid", uid);

        // The sector number and key come from the callback before the card is connected; a failure
        // here leaves nothing to close.
        Map.Entry<Integer, byte[]> data = getAuthenticateSector();
        int sq = data.getKey();
        byte[] cipher = data.getValue();

        // The sector is read in both modes; in "tx" the read bytes are handed to onWiterContent,
        // and the finally closes the connection that authenticateSector opened, whatever the
        // outcome.
        try {
            byte[] readbt = readSector(mfc, sq, cipher);

            if (rtx.equals("rx")) {
                result.put("bytes", readbt);
                return result;
            }
            if (rtx.equals("tx")){
                setWrite(mfc,cipher,uid,readbt);
                return result;
            }

            throw new Exception("sender is error");
        } finally {
            try {
                mfc.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Errors before the write loop throw without calling onComplete; once log_id, funcode and hexs
     * are present, onComplete is always called with the outcome before any error is rethrown.
     */
    private void setWrite(MifareClassic mfc,byte[] cipher,String uid,byte[] readbt) throws Exception {

        APIRst apiRst = callback.onWiterContent(uid, readbt);
        if (apiRst.code != 1) {
            throw new CustException(apiRst.code, apiRst.msg);
        }
        // api函数正确
        Map<?, ?> apiData = (Map<?, ?>) apiRst.data;
        Object objlog_id = apiData.get("log_id");
        Object objfuncode = apiData.get("funcode");
        ArrayList<?> objhexs = (ArrayList<?>) apiData.get("hexs");
        if (objlog_id == null || objfuncode == null || objhexs == null) {
            throw new Exception("获取API参数错误");
        }
        // 1 means success here, matching the success code of APIRst.
        int errcode = 1;
        String errmsg = "";
        try {
            // An empty list counts as a failure and is reported to onComplete as -1.
            if (objhexs.isEmpty())
                throw new Exception("hexs is null");
            for (Object objhex : objhexs) {
                @SuppressWarnings("unchecked")
                Map<String, ?> mp = (Map<String, ?>) objhex;
                Object objhex2 = mp.get("hex");
                Object objsq = mp.get("sq");
                if (objsq == null || objhex2 == null) {
                    throw new Exception("获取写卡参数错误");
                }

                int sq = CommFunc.convertToInt(objsq);
                // Dashes are stripped before conversion, so "0A-1B" becomes "0A1B", two bytes.
                String hexStr = objhex2.toString().replace("-", "");
                byte[] datas = CommFunc.hexStringToByteArray(hexStr);
                // Each entry authenticates its own sector and writes from that sector's first
                // block.
                writeSector(mfc, sq, cipher, datas);
            }
        } catch (CustException ex) {
            errcode = ex.Cdoe;
            // Card error codes are forced negative before reporting, so 500 becomes -500, while
            // -221 stays -221.
            if (errcode >= 0) {
                errcode = -errcode;
            }
            errmsg = ex.getMessage();
        } catch (Exception ex) {
            errcode = -1;
            errmsg = ex.getMessage();
        }

        callback.onComplete(Long.parseLong(objlog_id.toString()), objfuncode.toString(), errcode, errmsg);
        if (errcode != 1)
            throw new CustException(errcode, errmsg);
    }

    /**
     * 获取sq+Cipher
     *
     * @return sq+Cipher
     * @throws Exception 错误信息
     */
    private Map.Entry<Integer, byte[]> getAuthenticateSector() throws Exception {
        // The callback must return code 1 with a Map holding an Integer "sq" and a byte[]
        // "cipher"; a missing "sq" gives a null key, which fails on unboxing in onDiscovered.
        APIRst apiRst = callback.onAuthenticateSector();
        if (apiRst.code != 1) {
            throw new CustException(apiRst.code, apiRst.msg);
        }

        // sq+cipher
        @SuppressWarnings("unchecked")
        Map<String, Object> mp = (Map<String, Object>) apiRst.data;
        Integer sq = (Integer) mp.get("sq");
        byte[] cipher = (byte[]) mp.get("cipher");

        return new AbstractMap.SimpleEntry<>(sq, cipher);
    }

    /**
     * 读取扇区：先验证密码，然后读取扇区中除最后一块（扇区尾块）以外的块内容。
     *
     * @param mfc      mfc
     * @param sq       sq
     * @param authData authData
     * @return 扇区数据
     * @throws Exception 错误信息
     */

    private byte[] readSector(MifareClassic mfc, int sq, byte[] authData) throws Exception {

        // 验证扇区秘钥
        authenticateSector(mfc, sq, authData, false);

        // 读取扇区块数据
        int startBlock = mfc.sectorToBlock(sq);
        // On MIFARE Classic 4K cards, sectors 32 to 39 have 16 blocks and the rest have 4; the
        // last block of each sector is the trailer.
        int blockCount = mfc.getBlockCountInSector(sq);

        // Every block but the trailer is read: 48 bytes from a 4-block sector, 240 from a 16-block
        // one.
        byte[] sectorPg = new byte[(blockCount - 1) * 16];
        int index = 0;

        for (int i = 0; i < blockCount - 1; i++) {
            byte[] block = readBlock(mfc, startBlock + i);
            System.arraycopy(block, 0, sectorPg, index,block.length);
            index+=block.length;
        }
        // Returns the bytes filled so far, up to index.
        return Arrays.copyOfRange(sectorPg, 0, index);
    }

    private void writeSector(MifareClassic mfc, int sq, byte[] authData, byte[] datas) throws Exception {

        // 验证扇区秘钥
        authenticateSector(mfc, sq, authData, false);

        // 读取扇区块数据
        int startBlock = mfc.sectorToBlock(sq);
        mfc.getBlockCountInSector(sq);

        // wailen is the number of 16-byte blocks: 40 bytes give 3 and 48 give 3, but 49 give 4 and
        // are rejected with -500; so at most three blocks are written, and empty data writes
        // nothing.
        int len = datas.length;
        int wailen = (int) Math.ceil((double) len / 16);

        if (wailen >= 4) {
            throw new CustException(-500, "写卡内容错误");
        }

        for (int i = 0; i < wailen; i++) {
            int startidx = i * 16;
            // The last block is zero-padded: with 40 bytes the third block gets bytes 32 to 39
            // followed by 8 zeros.
            int waitlen = Math.min(16, len - startidx);
            byte[] can16data = new byte[16];
            System.arraycopy(datas,startidx,can16data,0,waitlen);

            writeBlock(mfc, startBlock + i, can16data);

        }

    }

    /**
     * 读取Block数据
     *
     * @param mfc        mfc
     * @param blockIndex 块位置
     * @return 数据内容
     * @throws Exception 错误信息
     */
    private byte[] readBlock(MifareClassic mfc, int blockIndex) throws Exception {
        // Any read failure becomes code -211 with the underlying message.
        try {
            return mfc.readBlock(blockIndex);
        } catch (Exception e) {
            throw new CustException(-211, "NFC读取数据异常:" + e.getMessage());
        }
    }

    /**
     * Each write is verified by reading the block back, and a mismatch gives -221; an IOException
     * from either call passes through unwrapped and setWrite reports it as -1.
     */
    private void writeBlock(MifareClassic mfc, int blockIndex, byte[] datas) throws Exception {
        mfc.writeBlock(blockIndex, datas);
        byte[] compare = mfc.readBlock(blockIndex);

        boolean iscompare = Arrays.equals(datas, compare);
        if (!iscompare) {
            throw new CustException(-221, "NFC写数据错误");
        }

    }


    /**
     * 是否MifareClassic
     *
     * @param tag Tag
     * @return true or false
     */
    private boolean isMifareClassic(Tag tag) {
        // Matches the tech list entries against the fully qualified name of MifareClassic.
        boolean isMC = false;
        String[] techList = tag.getTechList();
        for (String tech : techList) {
            if (tech.equals(MifareClassic.class.getName())) {
                isMC = true;
                break;
            }
        }
        return isMC;
    }

    /**
     * Connects only if not yet connected, so several sectors in one onDiscovered share a single
     * connection; every call in this class passes false, so authentication always uses key B.
     */
    private void authenticateSector(
            MifareClassic mfc,
            int sq,
            byte[] cipher,
            boolean ia_or_ib)
            throws Exception {

        boolean authflag = false;
        try {
            if (!mfc.isConnected()) {
                mfc.connect();
            }
        } catch (IOException e) {
            throw new CustException(-201, "NFC连接异常:" + e.getMessage());
        }

        // 根据 ia_or_ib 选择 A 或 B 密钥进行认证
        if (ia_or_ib) {
            // 如果要通过A密钥
            authflag = mfc.authenticateSectorWithKeyA(sq, cipher);
        } else {
            // 如果要通过B密钥
            authflag = mfc.authenticateSectorWithKeyB(sq, cipher);
        }
        if (!authflag) {
            throw new CustException(-112, "NFC验证密码错误");
        }
    }

    /**
     * Each byte becomes two uppercase hex digits, so {0x0A, 0xFF} gives "0AFF"; a null list gives
     * the text "null".
     */
    private String bytesToHex(List<Byte> myList) {
        if (myList == null) return "null";
        StringBuilder result = new StringBuilder();
        for (Byte myByte : myList) {
            result.append(String.format("%02X", myByte));
        }
        return result.toString().trim();
    }

    /**
     * Same format as the list overload: two uppercase hex digits per byte, and "null" for a null
     * array.
     */
    private String bytesToHex(byte[] bytes) {
        if (bytes == null) return "null";
        StringBuilder sb = new StringBuilder();

        for (byte aByte : bytes) {
            sb.append(String.format("%02X", aByte));
        }
        return sb.toString().trim();
    }

    /**
     * Builds and shows the dialog on the calling thread, so it must be called from the UI thread.
     */
    private void modal(String tip) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this.activity);
        dialogBuilder.setTitle("提示信息");
        dialogBuilder.setMessage(tip);
        AlertDialog show = dialogBuilder.create();
        show.show();
    }

    private void showToast(final String tip) {

        // Posts the toast to the UI thread, so it can be called from the reader thread.
        activity.runOnUiThread(() -> Toast.makeText(activity, tip, Toast.LENGTH_SHORT).show());
    }

}
