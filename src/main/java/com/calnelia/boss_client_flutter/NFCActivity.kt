/*
 * Reads an ID card over NFC and shows the result. onCreate fits the toolbar under a transparent
 * status bar and prepares the read-card engine. The lifecycle callbacks pass NFC listening on and
 * off through NfcUtils. Each NFC intent that reaches onNewIntent starts a read, and its callback
 * lands in showReadCardResultDialog, which parses the card JSON and asks for confirmation. On
 * confirm it sends the raw result to the Flutter channel and finishes. currentReadCardDialog is
 * the single shared dialog slot, cleared by the back arrow, by replacement and by the dismiss
 * listener.
 */
package com.calnelia.boss_client_flutter

import android.content.Intent
import android.graphics.Color
import android.nfc.NfcAdapter
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

import com.vallerex.cache.MmkvManager
import com.vallerex.utils.NfcUtils

import org.json.JSONObject

class NFCActivity : AppCompatActivity() {
    private lateinit var toolbar: Toolbar

    /**
     * Holds at most one result dialog. Each new read dismisses the previous dialog before
     * assigning, and the dismiss listener clears the field only while it still points at the
     * dialog being closed.
     */
    private var currentReadCardDialog: AlertDialog? = null
    private lateinit var nfcUtils: NfcUtils

    /**
     * Set once in initReadCard during onCreate; onDestroy depends on it already being assigned.
     */
    private lateinit var readCardManager: MyReadCardManager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_nfc_idcard)

        toolbar = findViewById(R.id.toolbar_idcard)

        setToolbarNavigationClick()
        setToolbarStatusBar()

        //初始化NFC操作类
        nfcUtils = NfcUtils(this, this::class.java)

        initReadCard()

    }

    /**
     * Lets the layout draw under a transparent status bar, then moves the toolbar content down by
     * the bar height and grows the toolbar by the same amount, so the original content area keeps
     * its size.
     */
    private fun setToolbarStatusBar() {
        // 配置状态栏透明化，使背景汇入状态栏
        val window = window
        window.statusBarColor = Color.TRANSPARENT
        // 布局延伸到状态栏 + 状态栏图标变深色
        window.decorView.systemUiVisibility = (
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN        // 全屏布局
                        or View.SYSTEM_UI_FLAG_LAYOUT_STABLE  // 保持布局稳定
                        or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR // 状态栏图标变深色
                )

        // 获取状态栏高度，取不到时使用 18
        val statusBarHeightId =
            resources.getIdentifier("status_bar_height", "dimen", "android")
        val statusBarHeight = if (statusBarHeightId > 0) {
            resources.getDimensionPixelSize(statusBarHeightId)
        } else {
            // A raw pixel value, not dp, used only when the platform dimension lookup returns no
            // id.
            18
        }

        // 使用 padding 增加上边距，为状态栏预留空间
        toolbar.setPadding(
            toolbar.paddingLeft,
            statusBarHeight,   // 新的 top padding = 状态栏高度
            toolbar.paddingRight, toolbar.paddingBottom
        )

        // 同时增加高度，以容纳新的 padding
        val layoutParams: ViewGroup.LayoutParams = toolbar.layoutParams
        layoutParams.height += statusBarHeight // 增加 toolbar 的高度
        toolbar.layoutParams = layoutParams // 应用新的 LayoutParams
    }

    /**
     * Empties the dialog slot before finishing, so no result dialog stays open past the finish
     * call.
     */
    private fun setToolbarNavigationClick() {
        toolbar.setNavigationOnClickListener { v: View? ->

            // 取消 Activity 可能创建的 Dialog
            currentReadCardDialog?.dismiss()
            currentReadCardDialog = null
            finish()
        }
    }


    /**
     * Only the three NFC discovery actions start a read. The read uses the Context stored in
     * MmkvManager, not this activity, and every outcome, success or failure, goes to
     * showReadCardResultDialog.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // 仅处理 NFC 相关的 Intent Action
        if (NfcAdapter.ACTION_TAG_DISCOVERED == intent.action ||
            NfcAdapter.ACTION_TECH_DISCOVERED == intent.action ||
            NfcAdapter.ACTION_NDEF_DISCOVERED == intent.action) {


            // 从 MmkvManager 获取 WeakReference 的 Context
            val contextWeakRef = MmkvManager.context
            // Either the reference or its referent can be missing. In both cases the code only
            // logs and starts no read, so the user sees no message.
            if (contextWeakRef != null) {
                // 获取 WeakReference 中的 Context
                val context = contextWeakRef.get()
                if (context != null) {
                    // 初始化并启动读卡
                    MyReadCardManager.getInstance(context).startReadCard(intent, { code, msg, cardData ->
                        showReadCardResultDialog(code, msg, cardData)
                    })
                } else {
                    // Context 已被回收，无法启动读卡
                    Log.e("NFCActivity", "Context 已被回收，无法启动读卡")
                }
            } else {
                // 无法获取 Context，输出错误日志
                Log.e("NFCActivity", "无法提取 Context")
            }
        }
    }


    /**
     * Code 1 is the only success value; any other code shows a retry hint and stops. On success
     * cardData is expected to be a JSON string whose top-level keys are copied into idCardInfoMap,
     * and an empty name counts as an incomplete read.
     */
    private fun showReadCardResultDialog(code: Int, msg: String?, cardData: Any?) {
        // 如果读卡状态不是成功（1），提示用户重试，并返回
        if (code != 1) {
            // msg 为 null 时使用空字符串
            val displayMsg = if (msg == null) "" else msg
            Toast.makeText(this, "$displayMsg, 建议您贴卡后保持1-3s", Toast.LENGTH_SHORT).show()
            return
        }

        // 输出原始数据: code and message only, as the card's personal data stays out of the system log.
        Log.d("NFCActivity","原始数据：code$code\n msg$msg\n")


        // 构建 idCardInfoMap
        val idCardInfoMap = mutableMapOf<String, Any>()

        try {
            // 尝试将 cardData 转换为 JSONObject
            val cardDataString = if (cardData is String) cardData else ""
            val rootJson = JSONObject(cardDataString)
            // Values are copied as JSONObject returns them. A field stored as a number or nested
            // object is not a String, so it falls back to its default below.
            for (key in rootJson.keys()) {
                idCardInfoMap[key] = rootJson.get(key)
            }
        } catch (e: Exception) {
            // 如果失败，记录日志
            Log.e("NFCActivity", "JSON 解析失败：${e.message}")
        }

        // 从 idCardInfoMap 中提取基本信息
        val name = idCardInfoMap["name"] as? String ?: ""

        if (name.isEmpty()) {
            Toast.makeText(this, "卡片贴合时间太短，未识别完整，请重试！", Toast.LENGTH_SHORT).show()
            return
        }

        // A missing month or day stays empty, so a card with only birthdayYear "1990" shows
        // 出生年月：1990--.
        val birthYear = idCardInfoMap["birthdayYear"] as? String ?: "-"
        val birthMonth = idCardInfoMap["birthdayMonth"] as? String ?: ""
        val birthDay = idCardInfoMap["birthdayDay"] as? String ?: ""
        val gender = idCardInfoMap["sex"] as? String ?: "-"
        val idNumber = idCardInfoMap["idNumber"] as? String ?: "-"
        val address = idCardInfoMap["address"] as? String ?: "-"

        // 构建提示信息
        val infoMessage = """
            姓名：$name
            出生年月：$birthYear-$birthMonth-$birthDay
            性别：$gender
            身份证号码：$idNumber
            地址：$address
            """.trimIndent()

        // 取消之前的弹窗（如果存在）
        currentReadCardDialog?.dismiss()
        currentReadCardDialog = null // 重置引用

        // 创建并显示新的弹窗
        // 将新的 Dialog 赋值给 currentReadCardDialog
        currentReadCardDialog = AlertDialog.Builder(this, R.style.MyRoundedDialogStyle)
            .setTitle(getSpannableString("读卡结果", "#222222"))
            .setMessage(getSpannableString(infoMessage, "#333333"))
            .setCancelable(false) // 设置为false，防止屏幕外区域点击退出
            .setNegativeButton("取消") { dialog, _ -> dialog.dismiss() }
            .setPositiveButton("确认添加") { dialog, _ ->
                // 发送结果到 Flutter
                ReadCardMethodChannel.getInstance()?.sendReadCardResult(
                    code,
                    msg ?: "", // 当 msg 为 null 时使用空字符串
                    cardData as? String
                )
                // The channel call is null-safe. When no ReadCardMethodChannel instance exists,
                // nothing is sent, but the dialog still closes and the activity still finishes.
                // The raw cardData string is forwarded, not the parsed map.
                dialog.dismiss()
                this.finish()

            }
            // 监听 Dialog 消失事件，重置 currentReadCardDialog 为 null
            .setOnDismissListener {
                // Runs for every dismissal, including the button handlers, so the field never
                // points at a closed dialog. It runs after dismiss returns, so an older dialog's
                // dismissal leaves a newer dialog in the field.
                if (currentReadCardDialog === it) {
                    currentReadCardDialog = null // 当 Dialog 消失时重置为 null
                }
            }
            .create()

        // 显示 Dialog
        currentReadCardDialog?.show()
    }

    // 适用于 AlertDialog
    private fun getSpannableString(text: String, colorCode: String): SpannableString {
        val spannableString = SpannableString(text)
        // Color.parseColor throws on a malformed code; both callers pass fixed #RRGGBB strings.
        val foregroundColorSpan = ForegroundColorSpan(Color.parseColor(colorCode))
        // The span runs from 0 to the text length, coloring the whole title or message.
        spannableString.setSpan(
            foregroundColorSpan,
            0,
            text.length,
            Spannable.SPAN_INCLUSIVE_INCLUSIVE
        )
        return spannableString
    }

    /**
     * The engine is a singleton fetched with the application context. If setup fails, the callback
     * shows the engine's own message. If setup succeeds, it checks the device NFC state through
     * ReadCardHelper.
     */
    private fun initReadCard() {
        // 获取或初始化读卡引擎
        readCardManager = MyReadCardManager.getInstance(applicationContext)

        // 初始化设置（只需调用一次）
        readCardManager.initSetting()

        // 初始化读卡
        readCardManager.initReadCard { isSuccess, msg ->
            if (!isSuccess) {
                Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
            } else {
                val nfcStatusMap = ReadCardHelper.checkNfc(this)

                // 然后可以从 Map 中获取需要的信息
                val statusCode = nfcStatusMap["statusCode"] as? Int ?: -1 // 未获取到状态码时为 -1
                // Any code other than 0, including the -1 fallback, shows the helper's errorMsg.
                // The generic text appears only when that entry is missing or is not a String.
                if (statusCode != 0) {
                    val errorMsg = nfcStatusMap["errorMsg"] as? String

                    Toast.makeText(this, errorMsg ?: "NFC不可用", Toast.LENGTH_SHORT).show()
                } else {
                    Toast.makeText(this, "NFC已准备就绪，请贴卡!", Toast.LENGTH_SHORT)
                        .show() // 设备支持 NFC 且已开启
                }
            }
        }

    }

    /**
     * Only forwards to the superclass; no request code is handled here.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        // 必须调用 super
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }


    // ==========================================
    // ✅ Activity生命周期
    // ==========================================
    override fun onResume() {
        // Pairs with onPause: listening started here is stopped there on every pause.
        super.onResume()
        //启动监听
        nfcUtils.onResume(this)
    }

    override fun onPause() {
        super.onPause()
        //停止监听
        nfcUtils.onPause(this)
    }


    override fun onStart() {
        super.onStart()
        // Runs on every start, including a return from the background, before onResume turns
        // listening on.
        nfcUtils.nfcInit(this, this::class.java)
    }


    /**
     * Releases the engine obtained in initReadCard. This runs on every destroy, including
     * configuration changes that recreate the activity.
     */
    override fun onDestroy() {
        readCardManager.releaseReadCard()
        super.onDestroy()
    }


}
