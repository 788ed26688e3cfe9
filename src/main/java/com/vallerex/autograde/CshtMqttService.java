/*
 * Keeps an MQTT connection to a broker whose host, port and credentials come from stored settings,
 * subscribes to topics for this device, and sends a heartbeat while connected. Incoming messages
 * are routed to auto-grading, log-file upload or online-log switching by topic prefix. A
 * main-looper Handler drives all timed work through message codes: 10 reconnects after 30 s, 11
 * resubscribes after 5 s, 12 sends the next heartbeat, and 13 turns off log forwarding. Publishes
 * run on a thread pool. While forwarding is on, every line passed to onLog is published to a
 * per-device topic.
 */
package com.vallerex.autograde;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.vallerex.cache.MmkvManager;
import com.vallerex.cache.SpManager;
import com.vallerex.constants.Constant;
import com.vallerex.utils.LogUtils;

import app.card.reader.ReaderHolder;
import reader.core.grade.AutoGradeHandler;
import draraTra.draraTra.readcard.ServerConfig;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.eclipse.paho.android.service.MqttAndroidClient;
import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttMessage;

public class CshtMqttService extends Service implements LogUtils.OnLogListener {
    /**
     * Shared by the main-thread handler, Paho callbacks and executor tasks, hence volatile; null
     * means no client exists, and closeClient resets it to null so the next connect builds a fresh
     * one.
     */
    public volatile MqttAndroidClient client;
    //在线日志推送使用的设备id
    public String logDeviceId = "";
    public String mqttHost;
    public int mqttPort;
    public ExecutorService executor;
    /**
     * Built together with the client in connect and reused unchanged by retryConnect, so
     * credentials are read only when a new client is created.
     */
    public MqttConnectOptions connectOptions;

    @Override
    public void onCreate() {
        super.onCreate();
        LogUtils.INSTANCE.i("MqttService", "run-> ===mqtt onCreate");
        // Zero core threads, no upper bound and a SynchronousQueue: each publish task goes to an
        // idle thread or a new one, and idle threads end after 60 seconds.
        executor = new ThreadPoolExecutor(0, Integer.MAX_VALUE, 60L, TimeUnit.SECONDS,
                new SynchronousQueue<>());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Drops every pending retry, resubscribe, heartbeat and log-off message so each start
        // command begins a fresh schedule.
        handler.removeCallbacksAndMessages(null);
        if (Constant.INSTANCE.isMqtt()) {
            MmkvManager.INSTANCE.init(getApplicationContext(), false);
            // A live connection only needs resubscribing; otherwise any stale client is closed and
            // rebuilt from stored settings. An empty host means no attempt and no retry is
            // scheduled.
            if (client != null && client.isConnected()) {
                subscribeTopics();
            } else {
                closeClient();
                mqttHost = SpManager.INSTANCE.getMqttIp();
                mqttPort = SpManager.INSTANCE.getMqttPort();
                if (!TextUtils.isEmpty(mqttHost)) {
                    connect();
                }
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    public final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            int what = msg.what;
            // Codes 10 to 13 are posted only by this class, each removed before being re-posted so
            // at most one of each is pending.
            if (what == 10) {
                retryConnect();
            } else if (what == 11) {
                subscribeTopics();
            } else if (what == 12) {
                sendHeartbeat();
            } else if (what == 13) {//关闭下发日志
                LogUtils.INSTANCE.setOnLogListener(null);
            }
        }
    };

    public void retryConnect() {
        try {
            // Three cases: connected only resubscribes, an existing but disconnected client
            // reconnects with the saved options, and a missing client is rebuilt through connect.
            if (client != null && client.isConnected()) {
                subscribeTopics();
            } else if (client != null && !client.isConnected()) {
                client.connect(connectOptions, null, connectListener);
            } else if (client == null) {
                connect();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void sendHeartbeat() {
        // The heartbeat chain stops once the connection is down; a later successful connect
        // restarts it.
        if (client != null && client.isConnected()) {
            handler.removeMessages(12);
            // 3 * 60 * 1000 = 180000 ms, so heartbeats repeat every three minutes; removing code
            // 12 first keeps only one pending.
            handler.sendEmptyMessageDelayed(12, 3 * 60 * 1000);
            String hardwareNumber = SpManager.INSTANCE.getDeviceId();
            publish("mqtt/android/sdk/heartbeat/" + hardwareNumber, hardwareNumber, 0, false);
        }
    }

    /**
     * Synchronized so concurrent callers cannot both see a null client and create two; an existing
     * client is reused with its saved options.
     */
    public final synchronized void connect() {
        if (client == null) {
            String url = "tcp://" + mqttHost + ":" + mqttPort;
            LogUtils.INSTANCE.i("MqttService", "===开始连接mqtt :" + url);
            // The stored device id doubles as the MQTT client id.
            client = new MqttAndroidClient(getApplicationContext(), url, SpManager.INSTANCE.getDeviceId());
            client.setCallback(mqttCallback);
            connectOptions = new MqttConnectOptions();
            // With a clean session the broker keeps no subscriptions across connections, which is
            // why every successful connect subscribes again.
            connectOptions.setCleanSession(true);
            connectOptions.setConnectionTimeout(10);
            // Connect gives up after 10 s, and a 20 s keep-alive lets a dead link surface through
            // connectionLost.
            connectOptions.setKeepAliveInterval(20);
            connectOptions.setUserName(SpManager.INSTANCE.getMqttUserName());
            connectOptions.setPassword(SpManager.INSTANCE.getMqttPassword().toCharArray());
        }
        try {
            client.connect(connectOptions, null, connectListener);
        } catch (Exception e) {
            LogUtils.INSTANCE.e("MqttService", "连接mqtt异常：" + e.getMessage());
            // A synchronous connect error schedules the same 30-second retry that an asynchronous
            // failure does.
            handler.sendEmptyMessageDelayed(10, 30 * 1000);
        }

    }

    public final IMqttActionListener connectListener = new IMqttActionListener() {
        @Override
        public void onSuccess(IMqttToken asyncActionToken) {
            handler.removeMessages(10);
            LogUtils.INSTANCE.i("MqttService", "===mqtt onConnectionSuccessful  推送服务已连接 ");
            // Starts the heartbeat chain and restores subscriptions on every successful connect,
            // including reconnects.
            sendHeartbeat();
            subscribeTopics();

        }

        @Override
        public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
            LogUtils.INSTANCE.i("MqttService", "===mqtt推送服务连接失败 " + exception.getMessage());
            handler.removeMessages(10);
            handler.sendEmptyMessageDelayed(10, 30 * 1000);
        }

    };

    public final void closeClient() {
        if (client != null) {
            try {
                client.disconnect();
                client.close();
                client.unregisterResources();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Done in finally so the field is cleared even when disconnect or close throws,
                // letting the next start build a new client.
                client = null;
                LogUtils.INSTANCE.i("MqttService", "===mqtt disconnect and close");
            }
        }
    }

    @Override
    public void onDestroy() {
        try {
            // Logging is unhooked first so nothing tries to publish through the client while it is
            // being torn down.
            LogUtils.INSTANCE.setOnLogListener(null);
            handler.removeCallbacksAndMessages(null);
            if (executor != null && !executor.isShutdown()) {
                executor.shutdownNow();
            }
            closeClient();
            LogUtils.INSTANCE.i("MqttService", "===mqtt onDestroy");
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            // Releases the shared card reader with the service; any error here is ignored so
            // super.onDestroy still runs.
            if (ReaderHolder.INSTANCE.reader != null) {
                ReaderHolder.INSTANCE.reader.readCardStop();
                ReaderHolder.INSTANCE.reader.readCardReleaseDestory();
            }
        } catch (Exception e) {
        }
        super.onDestroy();
    }

    public final void subscribeTopics() {
        try {
            // Topics keyed by hardware number and by device id are each subscribed only when that
            // value is non-empty; the shared config topic always is. All use QoS 2.
            String companyId = SpManager.INSTANCE.getHardwareNumber();
            if (!TextUtils.isEmpty(companyId)) {
                client.subscribe("csht/readcard/autograde/" + companyId, 2, null, subscribeListener);
                client.subscribe("csht/device/uploadLogFile/" + companyId, 2, null, subscribeListener);
            }
            String deviceId = SpManager.INSTANCE.getDeviceId();
            if (!TextUtils.isEmpty(deviceId)) {
                client.subscribe("csht/device/uploadLogFile/" + deviceId, 2, null, subscribeListener);
                client.subscribe("csht/android/readcard/onlineLogConfig/" + deviceId, 2, null, subscribeListener);
            }
            client.subscribe("csht/android/readcard/config/", 2, null, subscribeListener);
        } catch (Exception e) {
            // A null client throws here and lands in this block, but a retry is only scheduled
            // while connected, so a missing client is left to the reconnect path.
            if (client != null && client.isConnected()) {
                handler.removeMessages(11);
                handler.sendEmptyMessageDelayed(11, 5 * 1000);
            }
            LogUtils.INSTANCE.e("MqttService", "订阅异常：" + e.getMessage());
        }
    }

    public final IMqttActionListener subscribeListener = new IMqttActionListener() {
        @Override
        public void onSuccess(IMqttToken asyncActionToken) {
            // Logs only the first topic of the token.
            LogUtils.INSTANCE.i("MqttService", "订阅成功：" + asyncActionToken.getTopics()[0].toString());
            handler.removeMessages(11);
        }

        @Override
        public void onFailure(IMqttToken asyncActionToken, Throwable throwable) {
            // Failed subscriptions retry every 5 seconds while connected; once disconnected, the
            // reconnect path resubscribes instead.
            if (client != null && client.isConnected()) {
                handler.removeMessages(11);
                String errorMessage = throwable != null ? throwable.getMessage() : "";
                LogUtils.INSTANCE.e("MqttService", "asyncActionToken," + errorMessage);
                handler.sendEmptyMessageDelayed(11, 5 * 1000);
            }
        }
    };

    public final MqttCallback mqttCallback = new MqttCallback() {
        @Override
        public void connectionLost(Throwable cause) {
            LogUtils.INSTANCE.e("MqttService", "connectionLost：");
            // Removing code 10 first keeps a single pending reconnect even if several failures
            // arrive together.
            handler.removeMessages(10);
            handler.sendEmptyMessageDelayed(10, 30 * 1000);
        }

        @Override
        public void messageArrived(String topic, MqttMessage message) {
            try {
                // The payload is decoded with the platform default charset; empty payloads are
                // dropped.
                String content = new String(message.getPayload());
                if (!TextUtils.isEmpty(content)) {
                    dispatchMessage(topic, content);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }


        @Override
        public void deliveryComplete(IMqttDeliveryToken token) {

        }
    };

    /**
     * 收到消息 进入分发
     */
    public void dispatchMessage(String topic, String content) {
        LogUtils.INSTANCE.d("MqttService", "topic:" + topic + "," + content);
        try {
            if (TextUtils.isEmpty(content)) {
                return;
            }
            // Matching uses topic prefixes, so both hardware-number and device-id variants of a
            // topic reach the same branch.
            if (topic.startsWith("csht/readcard/autograde/")) {
                AutoGradeHandler.getInstance().handleMessage(getBaseContext(), content);
            } else if (topic.startsWith("csht/device/uploadLogFile/")) {//上传日志
                // Triggers a log-file upload to the configured URL; the payload is not used and
                // the callback result is discarded.
                ServerConfig.Companion.getInstance().uploadLogFile(Constant.INSTANCE.getUploadLogUrl(), (resultUrl, localFilePath) -> null);
            } else if (topic.startsWith("csht/android/readcard/config/")) {

            } else if (topic.startsWith("csht/android/readcard/onlineLogConfig/")) {
                // Any payload containing "true" turns forwarding on. Each such message restarts a
                // three-minute window, after which code 13 clears the listener; other payloads
                // turn it off at once.
                if (content.contains("true")) {
                    handler.removeMessages(13);
                    handler.sendEmptyMessageDelayed(13, 3 * 60 * 1000);
                    // Here this is the service itself, so onLog starts receiving every log line.
                    LogUtils.INSTANCE.setOnLogListener(this);
                } else {
                    LogUtils.INSTANCE.setOnLogListener(null);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public final void publish(String topic, String content, int qos, boolean retained) {
        // Connectivity is checked on the caller's thread, but the send happens later on an
        // executor thread. If not connected, the message is dropped rather than queued.
        if (client != null && client.isConnected()) {
            executor.execute(() -> {
                try {
                    // Send results and exceptions are both ignored, so a lost publish is not
                    // retried.
                    client.publish(topic, content.getBytes(), qos, retained, null, new IMqttActionListener() {

                        @Override
                        public void onSuccess(IMqttToken asyncActionToken) {

                        }

                        @Override
                        public void onFailure(IMqttToken asyncActionToken, Throwable exception) {

                        }
                    });
                } catch (Exception ignored) {
                }
            });
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onLog(String log) {
        if (client != null && client.isConnected() && !TextUtils.isEmpty(log)) {
            // The device id is read once and cached for later log lines.
            if (TextUtils.isEmpty(logDeviceId)) {
                logDeviceId = SpManager.INSTANCE.getDeviceId();
            }
            publish("csht/android/readcard/onlineLogPush/" + logDeviceId, log, 0, false);
        }
    }
}
