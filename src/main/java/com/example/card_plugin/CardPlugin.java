/*
 * Bridges two Flutter method channels to a native card SDK. Calls on "make_card_plugin" reach
 * onMethodCall, which dispatches to init, read, write, clear, createPwd and cancelTimeOut; calls
 * on "quzhu_card_plugin" are forwarded to a QuZhuLockHandler built for the current Activity. Card
 * calls need the engine attached, then an Activity, then a successful makeCardSdkInit, and
 * checkPrepare rejects them otherwise. This class's own replies are maps with "code" and "msg",
 * where code is 1 or -1 for local outcomes or the SDK's own code, and they are sent through
 * result.success even on failure. SDK callbacks are moved to the main thread by post, and the
 * Activity lifecycle methods stop, rebuild or drop the SDK and the lock handler.
 */
package com.example.card_plugin;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.example.card_plugin.handlers.QuZhuLockHandler;
import com.lorrito.elfsdk.ElfSDK;
import com.lorrito.elfsdk.SDKCallback;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 卡片插件入口类
 * <p>
 * 实现 Flutter 与原生 Android 的 MethodChannel 通信，
 * 提供制卡 SDK 读卡、写卡、清卡、离线密码及去住锁等功能。
 * </p>
 */
public class CardPlugin implements FlutterPlugin, MethodChannel.MethodCallHandler, ActivityAware {

  private String tag = "CardPlugin";
  private MethodChannel channel;
  private MethodChannel quZhuChannel;
  private Activity mainActivity;
  /**
   * Created at engine attach and nulled at engine detach, and post checks it, so SDK callbacks
   * that arrive late are dropped.
   */
  private Handler mainHandler;
  /**
   * Null until makeCardSdkInit succeeds, and nulled again on engine or full Activity detach, or
   * when a rebuild after a config change throws.
   */
  private ElfSDK elfSDK;
  // The last init's credentials, with which the SDK is made again for a recreated Activity.
  private String elfAppId;
  private String elfSecret;
  /**
   * Exists only while an Activity is attached; it is built on each attach and cleaned up on each
   * detach.
   */
  private QuZhuLockHandler quZhuLockHandler;

  public CardPlugin() {}

  @Override
  public void onAttachedToEngine(FlutterPluginBinding binding) {
    // 注册 MethodChannel
    channel = new MethodChannel(binding.getBinaryMessenger(), "make_card_plugin");
    channel.setMethodCallHandler(this);
    quZhuChannel = new MethodChannel(binding.getBinaryMessenger(), "quzhu_card_plugin");
    // The lock handler reports whether it recognised the method, and an unrecognised one gets
    // notImplemented.
    quZhuChannel.setMethodCallHandler((call, result) -> {
      if (quZhuLockHandler != null) {
        boolean handled = quZhuLockHandler.handleMethodCall(call, result);
        if (!handled) {
          result.notImplemented();
        }
      } else {
        // With no Activity attached there is no handler, so the caller gets a code -1 map instead
        // of a channel error.
        Map<String, Object> errorResult = new HashMap<>();
        errorResult.put("code", -1);
        errorResult.put("msg", "去住锁处理器未初始化");
        result.success(errorResult);
      }
    });
    // The handler must exist before onAttachedToActivity runs, because that method passes it into
    // QuZhuLockHandler.
    mainHandler = new Handler(Looper.getMainLooper());
  }

  @Override
  public void onMethodCall(MethodCall call, MethodChannel.Result result) {
    // Unknown method names get notImplemented, and every other branch answers through
    // result.success.
    switch (call.method) {
      case "makeCardSdkInit":
        init(call, result);
        break;
      case "makeCardSdkCreatePwd":
        createPwd(call, result);
        break;
      case "makeCardSdkWrite":
        write(call, result);
        break;
      case "makeCardSdkClear":
        clear(result);
        break;
      case "makeCardSdkCancelTimeOut":
        cancelTimeOut(result);
        break;
      case "makeCardSdkStartRead":
        read(result);
        break;
      default:
        result.notImplemented();
        break;
    }
  }

  private void cancelTimeOut(MethodChannel.Result result) {
    // 前置检查
    if (!checkPrepare(result)) return;
    // Replies code 1 as soon as cancelTimeout returns, without waiting for any pending NFC
    // operation.
    elfSDK.getNfc().cancelTimeout();
    Map<String, Object> resultMap = new HashMap<>();
    resultMap.put("code", 1);
    resultMap.put("msg", "已取消");
    result.success(resultMap);
  }

  private void init(MethodCall call, MethodChannel.Result result) {
    Map<String, Object> resultMap = new HashMap<>();
    // Checked first because the SDK is built on the Activity, so nothing is read from the call
    // when none is bound.
    if (mainActivity == null) {
      resultMap.put("code", -1);
      resultMap.put("msg", "Activity未绑定");
      result.success(resultMap);
      return;
    }
    String appId = call.argument("appId");
    String secret = call.argument("secret");
    // A blank value counts as missing, so "  " trims to empty and is rejected with code -1.
    if (appId == null || appId.trim().isEmpty() || secret == null || secret.trim().isEmpty()) {
       resultMap.put("code", -1);
      resultMap.put("msg", "appId/secret不能为空");
      result.success(resultMap);
      return;
    }
    try {
      // A new instance replaces any earlier SDK. The credentials are stored only after
      // construction succeeds, so a failed init keeps the previous appId and secret for a
      // reattach.
      elfSDK = new ElfSDK(mainActivity, appId, secret);
      elfAppId = appId;
      elfSecret = secret;
      resultMap.put("code", 1);
      resultMap.put("msg", "SDK初始化成功");
      result.success(resultMap);
    } catch (Exception e) {
      resultMap.put("code", -1);
      // The exception's message is sent as msg and may be null.
      resultMap.put("msg", e.getMessage());
      result.success(resultMap);
    }
  }

  private void read(MethodChannel.Result result) {
    if (!checkPrepare(result)) return;
    final Map<String, Object> resultMap = new HashMap<>();
    // One flag per call, so each Result is answered once even if the SDK reports both success and
    // fail, or reports one twice.
    AtomicBoolean isCallbackCalled = new AtomicBoolean(false);

    elfSDK.getNfc().readCard(new SDKCallback() {
      @Override
      public void success(int code, String msg, Map<String, Object> data) {
        post(() -> {
          // getAndSet runs on the main thread, so the first posted callback answers and later ones
          // return.
          if (isCallbackCalled.getAndSet(true)) return;
          // Only these four keys are forwarded, each cast to String, so Flutter gets all four keys
          // and a key the SDK left out arrives as null.
          String cardId = (String) data.get("card_id");
          String rmId = (String) data.get("rm_id");
          String valid = (String) data.get("valid");
          String unvalid = (String) data.get("unvalid");
          resultMap.put("code", code);
          resultMap.put("msg", msg);

          Map<String, Object> dataMap = new HashMap<>();
          dataMap.put("card_id", cardId);
          dataMap.put("rm_id", rmId);
          dataMap.put("valid", valid);
          dataMap.put("unvalid", unvalid);
          resultMap.put("data", dataMap);

          result.success(resultMap);
        });
      }

      @Override
      public void fail(int code, String msg, Map<String, Object> data) {
        post(() -> {
          if (isCallbackCalled.getAndSet(true)) return;

          resultMap.put("code", code);
          resultMap.put("msg", msg);
          // On failure the SDK's data map is passed through unchanged.
          resultMap.put("data", data);
          result.success(resultMap);
        });
      }
    });
  }

  private void write(MethodCall call, MethodChannel.Result result) {
    if (!checkPrepare(result)) return;
    String rm_id = call.argument("rm_id");
    String unValid = call.argument("unValid");
    // The Dart side must send ismk as a bool, since the argument is cast to Boolean and unboxed.
    boolean ismk = (Boolean) call.argument("ismk"); // 明确布尔类型
    final Map<String, Object> resultMap = new HashMap<>();
    AtomicBoolean isCallbackCalled = new AtomicBoolean(false);

    // Both callbacks forward code, msg and the raw data map, and the flag keeps it to one reply.
    elfSDK.getNfc().onceWriteCard(rm_id, unValid, ismk, new SDKCallback() {
          @Override
          public void success(int code, String msg, Map<String, Object> data) {
            post(() -> {
              if (isCallbackCalled.getAndSet(true)) return;

              resultMap.put("code", code);
              resultMap.put("msg", msg);
              resultMap.put("data", data);
              result.success(resultMap);
            });
          }

          @Override
          public void fail(int code, String msg, Map<String, Object> data) {
            post(() -> {
              if (isCallbackCalled.getAndSet(true)) return;

              resultMap.put("code", code);
              resultMap.put("msg", msg);
              resultMap.put("data", data);
              result.success(resultMap);
            });
          }
        }
    );
  }

  private void clear(MethodChannel.Result result) {
    if (!checkPrepare(result)) return;
    Map<String, Object> resultMap = new HashMap<>();
    AtomicBoolean isCallbackCalled = new AtomicBoolean(false);
    elfSDK.getNfc().clearCard(new SDKCallback() {
      @Override
      public void success(int code, String msg, Map<String, Object> data) {
        post(() -> {
          if (isCallbackCalled.getAndSet(true)) return;
          // Success forwards only card_id and rm_id from the SDK's data.
          String cardId = (String) data.get("card_id");
          String rmId = (String) data.get("rm_id");
          resultMap.put("code", code);
          resultMap.put("msg", msg);

          Map<String, Object> dataMap = new HashMap<>();
          dataMap.put("card_id", cardId);
          dataMap.put("rm_id", rmId);
          resultMap.put("data", dataMap);
          result.success(resultMap);
        });
      }

      @Override
      public void fail(int code, String msg, Map<String, Object> data) {
        post(() -> {
          if (isCallbackCalled.getAndSet(true)) return;
          resultMap.put("code", code);
          resultMap.put("msg", msg);
          resultMap.put("data", data);
          result.success(resultMap);
        });
      }
    });
  }

  /**
   * Answers the call itself with code -1 and returns false, so callers must return on false
   * without replying again. The Activity is checked before the SDK.
   */
  private boolean checkPrepare(MethodChannel.Result result) {
    Map<String, Object> resultMap = new HashMap<>();
    if (mainActivity == null) {
      resultMap.put("code", -1);
      resultMap.put("msg", "Activity未绑定");
      result.success(resultMap);
      return false;
    }
    if (elfSDK == null) {
      resultMap.put("code", -1);
      resultMap.put("msg", "SDK未初始化");
      result.success(resultMap);
      return false;
    }
    return true;
  }

  private void createPwd(MethodCall call, MethodChannel.Result result) {
    if (!checkPrepare(result)) return;
    final String rm_id = call.argument("rm_id");
    final String unValid = call.argument("unValid");
    Map<String, Object> resultMap = new HashMap<>();

    try {
      String pwd;
      // A null or blank unValid selects the one-argument overload; otherwise unValid is passed on
      // too.
      if (unValid == null || unValid.trim().isEmpty()) {
        pwd = elfSDK.getOffline().makeOffline(rm_id);
        Log.d(tag, "unValid 为空，生成单次密码成功");
      } else {
        pwd = elfSDK.getOffline().makeOffline(rm_id, unValid);
        Log.d(tag, "生成时效密码成功");
      }

      resultMap.put("code", 1);
      resultMap.put("msg", "生成离线密码成功");
      Map<String, Object> dataMap = new HashMap<>();
      dataMap.put("pwd", pwd);
      resultMap.put("data", dataMap);
      // Password generation returns its value directly, so unlike the NFC calls it needs no
      // callback flag or main-thread post.
      result.success(resultMap);

    } catch (Exception e) {
      Log.e(tag, "生成离线密码失败:", e); // 记录错误日志
      resultMap.put("code", -1);
      resultMap.put("msg", "生成离线密码失败：" + e.getMessage());
      resultMap.put("data", new HashMap<>()); // 空数据占位
      result.success(resultMap);
    }
  }

  @Override
  public void onDetachedFromEngine(FlutterPluginBinding binding) {
    // Handlers are removed first so that no new calls arrive while state is torn down.
    channel.setMethodCallHandler(null);
    quZhuChannel.setMethodCallHandler(null);
    if (quZhuLockHandler != null) {
      quZhuLockHandler.cleanup();
      quZhuLockHandler = null;
    }
    // Replies already posted are discarded, and with mainHandler null, post ignores any SDK
    // callback that comes later.
    mainHandler.removeCallbacksAndMessages(null);
    mainHandler = null;
    mainActivity = null;
    // elfAppId and elfSecret are kept.
    elfSDK = null;
  }

 /*********************** ActivityAware 生命周期 ***********************/

  @Override
  public void onAttachedToActivity(ActivityPluginBinding binding) {
    mainActivity = binding.getActivity();
    // Each attach builds a new lock handler bound to this Activity and the shared main handler.
    quZhuLockHandler = new QuZhuLockHandler(mainActivity, mainHandler);
    // The listener returns false, so this plugin consumes no new intents.
    binding.addOnNewIntentListener(intent -> false);
  }

  @Override
  public void onDetachedFromActivityForConfigChanges() {
    // 配置变更时停止 NFC
    if (elfSDK != null) {
      // NFC is stopped here; the reattach callback below makes the SDK again on the new Activity.
      elfSDK.getNfc().stop();
    }
    if (quZhuLockHandler != null) {
      quZhuLockHandler.cleanup();
      quZhuLockHandler = null;
    }
    // With no Activity, checkPrepare rejects card calls until one is attached again.
    mainActivity = null;
  }

  @Override
  public void onReattachedToActivityForConfigChanges(
      ActivityPluginBinding binding
  ) {
    // Reuses the normal attach path, then rebuilds the SDK only if one existed. If that throws,
    // elfSDK stays null and makeCardSdkInit must be called again.
    onAttachedToActivity(binding);
    if (elfSDK != null) {
      try {
        elfSDK = new ElfSDK(mainActivity, elfAppId, elfSecret);
      } catch (Exception e) {
        Log.e(tag, "SDK重建失败:", e);
        elfSDK = null;
      }
    }
  }

  @Override
  public void onDetachedFromActivity() {
    // Stops NFC and cleans up the lock handler as a config change does, then drops the SDK, so
    // after a later attach makeCardSdkInit must run again.
    onDetachedFromActivityForConfigChanges();
    elfSDK = null;
  }

 /*********************** 工具方法 ***********************/

  /** Posts an SDK result to the main thread; after the engine detached there is no one to answer. */
  private void post(Runnable reply) {
    // Read into a local so that a detach between the check and the post cannot null the handler
    // mid-call.
    Handler handler = mainHandler;
    if (handler != null) {
      handler.post(reply);
    }
  }

  private Toast showShortToast(String msg) {
    return null;
  }
}
