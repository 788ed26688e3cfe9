/*
 * Drives a USB HID card reader through a repeating cycle: scan for a card, decode it through the
 * server, then read its sectors, reporting each step through notifyReadState. The public entry
 * points (startCardDetect, startCardRead, closeOrOpenAutoFindCard) clear idle and call startReading.
 * That leads through onRetry into clearPendingMessages, which submits a job to executor that opens
 * auto scan, polls for a card, takes its uuid, and then either reports a cached result or connects
 * SdkMessageQueue. readDn, onSocketDataReceived and onDecodeResultStage3 each pass APDUs between the
 * server and the card. The flags and buffers are shared between caller threads and that job, and
 * most failures end in clearPendingMessages(true), which restarts the job without scanning again.
 */
package app.reader.usb.apdu

import android.content.Context
import android.content.Intent
import android.os.SystemClock
import android.text.TextUtils
import com.vallerex.bean.RepSocketData
import com.vallerex.bean.isBusy
import com.vallerex.bean.isOutTime
import com.vallerex.bean.isTokenExpired
import com.vallerex.cache.SpManager
import com.vallerex.constants.Constant
import com.vallerex.constants.LocalCmd
import com.vallerex.constants.NFcCmd
import com.vallerex.enums.ReadCardType
import com.vallerex.enums.StatusCode
import com.vallerex.extentions.RxLifeScope
import com.vallerex.listener.InitListener
import com.vallerex.listener.ReadCardListener
import com.vallerex.local.usb.UsbHidDevice
import com.vallerex.utils.BytesUtils
import com.vallerex.utils.DevicesUtils
import com.vallerex.utils.LogUtils
import com.vallerex.utils.ReadCardUtils
import draraTra.draraTra.readcard.SdkMessageQueue
import app.card.core.ReaderState
import app.card.reader.BaseCardReader
import app.card.reader.CardReader

/**
 * USB APDU 读卡器实现
 */
class UsbApduReader : BaseCardReader() {
  @Volatile
  var moveCardEnabled = false

  init {
    // Creating this reader switches the global read type. Because moveCardEnabled starts true, the
    // first onRetry that runs with isNeedMoveCard false sends the close-move-card command.
    Constant.READCARD_TYPE = ReadCardType.USB_APDU
    moveCardEnabled = true
  }

  // 读取 DN 码并生成解码指令
  override fun onReadReady() {
    try {
      LogUtils.i(tag, "当前解码进度===========================dn===========================")
      // A cached DN is reused only when it holds exactly 64 hex characters (32 bytes); otherwise
      // it is read again from the card.
      if (TextUtils.isEmpty(dn) || dn.length != 64) {
        // Each command is tried at most twice. A second null reply ends the attempt through
        // clearPendingMessages(true), which re-runs the job for the same card without a new scan.
        UsbHidDevice.getInstance().sendAPDU(NFcCmd.CMD_SectorDN)
        if (UsbHidDevice.getInstance().readAPDUData() == null) {
          UsbHidDevice.getInstance().sendAPDU(NFcCmd.CMD_SectorDN)
          if (UsbHidDevice.getInstance().readAPDUData() == null) {
            dn = ""
            clearPendingMessages(true)
            return
          }
        }
        UsbHidDevice.getInstance().sendAPDU(NFcCmd.CMD_READ_DN)
        var dnBytes = UsbHidDevice.getInstance().readAPDUData()
        if (dnBytes == null) {
          UsbHidDevice.getInstance().sendAPDU(NFcCmd.CMD_READ_DN)
          dnBytes = UsbHidDevice.getInstance().readAPDUData()
          if (dnBytes == null) {
            dn = ""
            notifyReadState(StatusCode.READCARD_READING.code, "dn码失败，重试中")
            clearPendingMessages(true)
            return
          }
        }
        // An all-zero reply is treated the same as no reply.
        if (BytesUtils.isByteArrayAllZero(dnBytes)) {
          dn = ""
          notifyReadState(StatusCode.READCARD_READING.code, "dn码失败，重试中")
          clearPendingMessages(true)
          return
        }
        val dnHex: String = BytesUtils.bytesToHexString(dnBytes)
        // A different DN means a different card, so sector and finger data cached from the
        // previous card are dropped.
        if (dnHex != dn) {
          sector3Data = null
          sector4Data = null
          sector5Data = null
          fingerData = null
        }
        dn = dnHex
      }
      LogUtils.i(tag, "dn： $dn")
      // The DN bytes are wrapped as a type -1 socket command for decodeDn to send.
      pendingRequest = ReadCardUtils.socketCmd(-1, BytesUtils.hexStringToBytes(dn))
      processRemoteResult()
    } catch (e: Exception) {
      notifyReadState(StatusCode.READCARD_READING.code, "服务器解码失败:1，重试中")
      clearPendingMessages(true)
    }
  }

  /**
   * Does nothing without a listener, and during an upgrade it only reports. readState, the USB
   * retry counter used by the scan job, is reset before onRetry starts the cycle.
   */
  fun startReading() {
    if (listener == null) return
    if (ReaderState.isUpgrading) {
      notifyReadState(StatusCode.READCARD_READING.code, "读卡板正在升级中，请稍后...")
      return
    }
    notifyReadState(StatusCode.READCARD_READING.code, "开启读卡")
    readState = 0
    onRetry()
  }

  /**
   * Sends one APDU in an RxLifeScope coroutine and replaces listener, so later notifications go to
   * this caller. Only a null reply is reported; the two other send methods below follow the same
   * pattern and differ only in the failure text.
   */
  override fun sendApduAsync(
    byteArray: ByteArray, readCardListener: ReadCardListener, intent: Intent?
  ) {
    listener = readCardListener
    RxLifeScope().launch(
      {
        UsbHidDevice.getInstance().sendAPDU(byteArray)
        if (UsbHidDevice.getInstance().readAPDUData() == null) {
          notifyReadState(StatusCode.M1_ERROR.code, StatusCode.M1_ERROR.msg)
        }
      },
      { e ->
        notifyReadState(StatusCode.M1_ERROR.code, StatusCode.M1_ERROR.msg + e.message)
        notifyReadState(StatusCode.READCARD_FAILE.code, "读卡异常：" + e.message)
      })
  }

  override fun sendApduRaw(
    byteArray: ByteArray, readCardListener: ReadCardListener, intent: Intent?
  ) {
    listener = readCardListener
    RxLifeScope().launch(
      {
        UsbHidDevice.getInstance().sendAPDU(byteArray)
        if (UsbHidDevice.getInstance().readAPDUData() == null) {
          notifyReadState(StatusCode.M1_ERROR.code, StatusCode.M1_ERROR.msg)
        }
      },
      { e ->
        notifyReadState(StatusCode.M1_ERROR.code, StatusCode.M1_ERROR.msg + e.message)
        notifyReadState(StatusCode.READCARD_FAILE.code, "改密异常：" + e.message)
      })
  }

  override fun sendApduWithIntent(
    byteArray: ByteArray, readCardListener: ReadCardListener, intent: Intent?
  ) {
    listener = readCardListener
    RxLifeScope().launch(
      {
        UsbHidDevice.getInstance().sendAPDU(byteArray)
        if (UsbHidDevice.getInstance().readAPDUData() == null) {
          notifyReadState(StatusCode.M1_ERROR.code, StatusCode.M1_ERROR.msg)
        }
      },
      { e ->
        notifyReadState(StatusCode.M1_ERROR.code, StatusCode.M1_ERROR.msg + e.message)
        notifyReadState(StatusCode.READCARD_FAILE.code, "写卡异常：" + e.message)
      })
  }

  /**
   * A new operation is allowed only when no read cycle is running.
   */
  override fun isReaderReady(): Boolean = idle

  override fun stopReader() {
    // While the decode job is still running this returns at once. Otherwise, if reading is active
    // and a listener exists, the cycle is started again.
    decodeFuture?.let { if (!it.isDone) return }
    if (!idle && listener != null) startReading()
  }

  override fun onRetry() {
    LogUtils.i("readcard", "开启任务")
    try {
      // When idle is set, nothing is reset and no job is submitted, which is how the loop stops.
      // Otherwise the per-card state is cleared and clearPendingMessages(false) starts a fresh
      // scan.
      if (!idle) {
        pendingRequest = ""
        readStage = 0
        readState = 0
        dn = ""
        if (moveCardEnabled != Constant.isNeedMoveCard) {
          moveCardEnabled = Constant.isNeedMoveCard
          setMoveCardMode(Constant.isNeedMoveCard)
        }
        clearPendingMessages(false)
      }
    } catch (e: Exception) {
      notifyReadState(
        StatusCode.READCARD_FAILE.code, "未知异常${StatusCode.UNKONW_ERROR.code}"
      )
      LogUtils.e("readcard", "寻卡未知异常${e.message}")
      onRetry()
    }
  }

  /**
   * Acts only while USB is open. Closing drops the listener, marks the reader idle and stopped,
   * cancels the job, and sends the close-scan command followed by one 64-byte read to take its
   * reply.
   */
  override fun closeOrOpenAutoFindCard(open: Boolean) {
    if (Constant.OPEN_USB) {
      when (open) {
        true -> {
          idle = false
          keepAlive = false
          startReading()
        }

        else -> {
          listener = null
          idle = true
          keepAlive = true
          if (decodeFuture?.isDone == false) decodeFuture?.cancel(true)
          UsbHidDevice.getInstance().usbWriteMsg(LocalCmd.CMD_CloseAutoScan)
          UsbHidDevice.getInstance().usbReadMsg(64)
        }
      }
    }
  }

  /**
   * Returns null without touching the device when USB is closed.
   */
  override fun sendAPDUWithReturn(apdu: ByteArray, outTime: Int): ByteArray? =
    if (Constant.OPEN_USB) UsbHidDevice.getInstance().sendAPDUWithReturn(
      apdu, outTime
    ) else null

  /**
   * readingSectors is cleared on any failure, so once one sector read fails, the remaining calls
   * return at once. Indexes 3 to 6 fill sector3Data to fingerData; for example, index 6 stores
   * into fingerData. sectorIndex must be a valid index into CMD_USB_READ.
   */
  override fun onSectorRead(sectorIndex: Int) {
    if (!readingSectors) return
    val cmd = LocalCmd.CMD_USB_READ[sectorIndex]
    val result = ReadCardUtils.localCmdUsb(0, sectorIndex, cmd)
    when (sectorIndex) {
      3 -> sector3Data = result
      4 -> sector4Data = result
      5 -> sector5Data = result
      6 -> fingerData = result
    }
    if (result == null) {
      readingSectors = false
      notifyReadState(
        StatusCode.READCARD_READING.code,
        "本地通讯失败,重试中${StatusCode.LOCAL_DATA_ERROR.code}"
      )
      clearPendingMessages(true)
    }
  }

  override fun onReadComplete() {
    // The voice command is written a second time only when the first write returned null.
    if (Constant.OPEN_VOICE && UsbHidDevice.getInstance().usbWriteMsg(LocalCmd.Cmd_voice) == null) {
      UsbHidDevice.getInstance().usbWriteMsg(LocalCmd.Cmd_voice)
    }
  }

  /**
   * mode false performs a full restart with a new card scan. mode true keeps the current card and
   * goes straight to the cache check or socket connect. The queue and any running job are
   * cancelled first, so only one job runs at a time.
   */
  override fun clearPendingMessages(mode: Boolean) {
    readingSectors = false
    SdkMessageQueue.instance.clear()
    if (decodeFuture != null && !decodeFuture!!.isDone) decodeFuture!!.cancel(
      true
    )
    if (!Constant.OPEN_USB) {
      notifyReadState(
        StatusCode.READCARD_FAILE.code,
        "USB异常，请检查设备${StatusCode.USB_NOINTERFACE_CODE.code}"
      )
    } else {
      if (!mode) {
        dn = ""
        // startTime marks the scan start and is set again once a card is found, so distime
        // measures from card detection.
        startTime = SystemClock.elapsedRealtime()
      }
      decodeFuture = executor.submit(Runnable {
        // The job checks idle when it starts, so a job queued before a stop does nothing.
        if (!idle && !ReaderState.isUpgrading) {
          try {
            if (!mode) {
              sector3Data = null
              sector4Data = null
              sector5Data = null
              fingerData = null
              LogUtils.i("readcard", "发送寻卡指令")
              notifyReadState(
                StatusCode.FIND_CARD_START.code, StatusCode.FIND_CARD_START.msg
              )
              // Retries are counted in readState. The check fires once readState exceeds 3, so the
              // open-scan write is attempted 5 times (the first try plus 4 retries) before the job
              // reports failure, waits 400 ms and restarts.
              var sendResult =
                UsbHidDevice.getInstance().usbWriteMsg(LocalCmd.CMD_OpenAutoScan)
              while (sendResult == null) {
                if (readState > 3) {
                  notifyReadState(
                    StatusCode.FIND_CARD_FAIL.code, StatusCode.FIND_CARD_FAIL.msg
                  )
                  notifyReadState(
                    StatusCode.READCARD_FAILE.code,
                    "读卡失败1，${StatusCode.USB_SYSYTEMREEOE_CODE.code}"
                  )
                  SystemClock.sleep(400L)
                  onRetry()
                  return@Runnable
                }
                readState++
                sendResult =
                  UsbHidDevice.getInstance().usbWriteMsg(LocalCmd.CMD_OpenAutoScan)
              }
              readState = 0
              // The first reply after opening the scan gets the same 5-attempt limit, with 100 ms
              // between reads.
              var resultScan = UsbHidDevice.getInstance().usbReadFirstMsg(64)
              while (resultScan == null) {
                if (readState > 3) {
                  notifyReadState(
                    StatusCode.FIND_CARD_FAIL.code, StatusCode.FIND_CARD_FAIL.msg
                  )
                  notifyReadState(
                    StatusCode.READCARD_FAILE.code,
                    "读卡失败2，${StatusCode.USB_SYSYTEMREEOE_CODE.code}"
                  )
                  SystemClock.sleep(400L)
                  onRetry()
                  return@Runnable
                }
                SystemClock.sleep(100L)
                readState++
                resultScan = UsbHidDevice.getInstance().usbReadFirstMsg(64)
              }
              readState = 0
              // Only a reply whose first two bytes match CMD_AutoScan_OK moves on to card polling;
              // any other reply restarts the cycle.
              if (resultScan[0] == LocalCmd.CMD_AutoScan_OK[0] && resultScan[1] == LocalCmd.CMD_AutoScan_OK[1]) {
                LogUtils.i("readcard", "寻卡中")
                // Polls every 50 ms with no attempt limit. It stops only when a card answers, when
                // the reader becomes idle, or when USB closes.
                var resultId = UsbHidDevice.getInstance().usbReadFindCardMsg(64)
                while (resultId == null) {
                  if (idle) return@Runnable
                  if (!Constant.OPEN_USB) {
                    notifyReadState(
                      StatusCode.FIND_CARD_FAIL.code, StatusCode.FIND_CARD_FAIL.msg
                    )
                    onRetry()
                    return@Runnable
                  }
                  SystemClock.sleep(50L)
                  resultId = UsbHidDevice.getInstance().usbReadFindCardMsg(64)
                }
                Constant.count = 0L
                if (idle) return@Runnable
                val id = BytesUtils.bytesToHexString(resultId)
                LogUtils.i("readcard", "寻卡成功：$id")
                // When byte 1 differs from CMD_AutoScan_ID_OK[1], a UID is requested. If no UID
                // arrives, the reader reports find success with icCardSlot -1 and an empty uuid,
                // marks itself idle on the handler thread, and passes the raw resultId to the
                // listener, which ends the loop.
                val isId = resultId[1] != LocalCmd.CMD_AutoScan_ID_OK[1]
                if (isId) {
                  UsbHidDevice.getInstance().usbWriteMsg(LocalCmd.Cmd_Uid)
                  if (UsbHidDevice.getInstance().usbReadUidMsg(64) == null) {
                    this@UsbApduReader.icCardSlot = -1
                    this@UsbApduReader.uuid = ""
                    notifyReadState(
                      StatusCode.FIND_CARD_SUCCESS.code, StatusCode.FIND_CARD_SUCCESS.msg
                    )
                    handler.post {
                      idle = true
                      listener?.onAPDUFindCardSuccess(resultId)
                    }
                    return@Runnable
                  }
                }
                val sid = ByteArray(8)
                // The uuid is bytes 3 to 10 of resultId as 16 hex characters, so resultId must hold
                // at least 11 bytes.
                System.arraycopy(resultId, 3, sid, 0, sid.size)
                this@UsbApduReader.uuid = BytesUtils.bytesToHexString(sid)
                LogUtils.i("readcard", "寻卡成功")
                val startTime = SystemClock.elapsedRealtime()
                this@UsbApduReader.startTime = startTime
                notifyReadState(
                  StatusCode.FIND_CARD_SUCCESS.code, StatusCode.FIND_CARD_SUCCESS.msg
                )
                notifyReadState(StatusCode.READCARD_START.code, "读卡中...")
              } else {
                onRetry()
                return@Runnable
              }
            }
            // A local cache hit is an idCardData whose uuid equals this uuid. distime is now minus
            // startTime; for example, 10350 minus 10000 gives 350 ms. In continuous mode the cycle
            // then starts again; otherwise the reader goes idle.
            if (Constant.isOpenLocalCache && this@UsbApduReader.idCardData?.uuid == this@UsbApduReader.uuid) {
              this@UsbApduReader.idCardData?.distime =
                SystemClock.elapsedRealtime() - this@UsbApduReader.startTime
              onReadComplete()
              notifyReadState(StatusCode.READCARD_SUCCESS.code, "解码完成")
              this@UsbApduReader.handler.sendEmptyMessage(1001)
              if (!keepAlive) onRetry() else idle = true
            } else {
              this@UsbApduReader.idCardData = null
              // readStage counts server attempts for the current card and is reset only in
              // onRetry. Trace: stages 0, 1, 2 and 3 each connect and increment, and at 4 the read
              // fails, which allows 4 connects in total.
              if (readStage > 3) {
                LogUtils.i("readcard", "任务失败")
                notifyReadState(
                  StatusCode.READCARD_FAILE.code,
                  "读卡失败${StatusCode.SOCKET_SYS_CODE.code}"
                )
                if (!keepAlive) onRetry() else idle = true
              } else {
                readStage++
                LogUtils.i("readcard", "socket开启")
                // The job ends here; any later work for this card comes through SdkMessageQueue.
                SdkMessageQueue.instance.register(this@UsbApduReader)
              }
            }
          } catch (e: Exception) {
            notifyReadState(StatusCode.READCARD_FAILE.code, "未知异常${e.message}")
            LogUtils.e("readcard", "未知异常${e.message}")
            if (!keepAlive) onRetry() else idle = true
          }
        }
      })
    }
  }

  override fun notifyReadState(state: Int, msg: String) {
    super.notifyReadState(state, msg)
    // In single-read mode (keepAlive true), the first final success or failure marks the reader
    // idle, so onRetry does not loop again.
    if ((StatusCode.READCARD_FAILE.code == state || StatusCode.READCARD_SUCCESS.code == state) && keepAlive) {
      idle = true
    }
  }

  /**
   * If the reset write fails, reading is stopped, USB is released, and, when context is set, the
   * device is searched for again.
   */
  override fun disableReader() {
    try {
      LogUtils.e("readcard", "读卡板复位-------->")
      if (ReaderState.isUpgrading) {
        LogUtils.e("readcard", "读卡板正在升级中-------->")
      } else {
        val result = UsbHidDevice.getInstance().usbWriteMsg(LocalCmd.Cmd_RESET)
        if (result != null) {
          LogUtils.e("readcard", "发送完复位指令-------->")
        } else {
          LogUtils.e("readcard", "------->复位命令发送失败，主动释放USB")
          readCardStop()
          readCardReleaseDestory()
          context?.let { ctx ->
            LogUtils.e("readcard", "------->释放USB结束，重新搜索USB设备")
            UsbHidDevice.getInstance().findDevice(ctx)
          }
        }
      }
    } catch (e: Exception) {
      LogUtils.e("readcard", "读卡板复位异常：" + e.message)
    }
  }

  override fun initReaderWithIp(
    context: Context, appid: String, ip: String, port: Int, initListener: InitListener
  ) {
    // The server address is stored only when both ip and port are given; otherwise the saved
    // values stay in place.
    if (ip.isNotEmpty() && port != 0) {
      Constant.SOCKETIP = ip
      Constant.PORT = port
      SpManager.serviceIp = ip
      SpManager.servicePort = port
    }
    this.context = context.applicationContext
    SpManager.deviceId = DevicesUtils.getDeviceId(context)
    SpManager.token = ""
    SpManager.appid = appid
    UsbHidDevice.getInstance().initDevice(context, appid, initListener)
  }

  /**
   * Continuous mode: keepAlive is false, so each result leads into a new scan. A call made
   * while already reading only replaces the listener. This method and startCardRead are
   * synchronized on this reader.
   */
  @Synchronized
  override fun startCardDetect(context: Context, readCardListener: ReadCardListener) {
    CardReader.ReaderFacade.startCardDetect(context, readCardListener)
    this.context = context.applicationContext
    LogUtils.i("readcard", "开启读卡11")
    listener = readCardListener
    if (!Constant.OPEN_USB) {
      LogUtils.i("readcard", "USB未连接")
    } else if (idle) {
      idle = false
      keepAlive = false
      LogUtils.isLogToFile(SpManager.isLogSaveFile, context)
      startReading()
    }
  }

  @Synchronized
  override fun startCardRead(context: Context, readCardListener: ReadCardListener) {
    CardReader.ReaderFacade.startCardRead(context, readCardListener)
    LogUtils.i("readcard", "开启外部调用单次读卡")
    this.context = context.applicationContext
    // Single-read mode: keepAlive true makes the reader go idle after the first final result.
    keepAlive = true
    listener = readCardListener
    if (!Constant.OPEN_USB) {
      LogUtils.i("readcard", "USB未连接")
    } else if (idle) {
      idle = false
      LogUtils.isLogToFile(SpManager.isLogSaveFile, context)
      startReading()
    }
  }

  override fun readCardStop() {
    LogUtils.i("readcard", "读卡关闭")
    readingSectors = false
    // idle is set before the close command, so a job polling for a card exits at its next idle
    // check.
    idle = true
    listener = null
    UsbHidDevice.getInstance().usbWriteMsg(LocalCmd.CMD_CloseAutoScan)
    UsbHidDevice.getInstance().usbReadMsg(64)
    SdkMessageQueue.instance.clear()
    if (decodeFuture?.isDone == false) decodeFuture?.cancel(true)
  }

  override fun readCardReleaseDestory() {
    idCardData = null
    listener = null
    // With OPEN_USB false, clearPendingMessages reports a USB error instead of submitting a scan
    // job.
    Constant.OPEN_USB = false
    UsbHidDevice.getInstance().restartUsb()
    UsbHidDevice.getInstance().closeUsb()
    if (decodeFuture?.isDone == false) decodeFuture?.cancel(true)
  }

  fun setMoveCardMode(isEnable: Boolean) {
    if (isEnable == true) {
      // Each mode command is followed by one usbReadOtherMsg call to take the device's reply.
      UsbHidDevice.getInstance().usbWriteMsg(LocalCmd.CMD_MOVEN_CARD, LocalCmd.CMD_MOVEN_CARD.size)
    } else {
      UsbHidDevice.getInstance().usbWriteMsg(
        LocalCmd.CMD_Close_MOVEN_CARD, LocalCmd.CMD_Close_MOVEN_CARD.size
      )
    }
    UsbHidDevice.getInstance().usbReadOtherMsg()
  }

  override fun onSocketDataReceived(result: RepSocketData?) {
    LogUtils.i("readcard", "当前解码进度===========================2===========================")
    try {
      val dataResult = result?.data
      // The payload is taken from index 3 and is 4 bytes shorter than the reply. For example, a
      // 20-byte reply gives 16 bytes from indexes 3 to 18. A null result or a reply shorter than 4
      // bytes throws here and is caught below.
      val data = ByteArray(dataResult!!.size - 4)
      System.arraycopy(dataResult, 3, data, 0, data.size)
      UsbHidDevice.getInstance().sendAPDU(data)
      val readData = UsbHidDevice.getInstance().readAPDUData()
      if (readData == null) {
        notifyReadState(
          StatusCode.READCARD_READING.code,
          "本地通信失败1,重试中${StatusCode.LOCAL_DATA_ERROR.code}"
        )
      } else {
        UsbHidDevice.getInstance().sendAPDU(NFcCmd.CMD_InternalAuthentic)
        val internalAuth = UsbHidDevice.getInstance().readAPDUData()
        if (internalAuth == null) {
          notifyReadState(
            StatusCode.READCARD_READING.code,
            "本地通信失败2,重试中${StatusCode.LOCAL_DATA_ERROR.code}"
          )
        } else {
          // The next server request is two zero bytes, then the card's reply, then the first 8
          // bytes of the internal-auth reply. That reply must hold at least 8 bytes, or
          // copyOfRange throws.
          val inputCmd = byteArrayOf(0x00, 0x00) + readData + internalAuth.copyOfRange(
            0, 8
          )
          val socketData = ReadCardUtils.socketCmd(1, inputCmd)
          SdkMessageQueue.instance.enqueue(socketData!!)
          // Blocks waiting for the "BBB2" reply. Success moves on to stage 3. A failure other than
          // token expiry, busy or timeout is final. Expiry, busy, timeout and a missing reply fall
          // through to clearPendingMessages(true), which retries within the readStage limit.
          val res = SdkMessageQueue.instance.awaitRemoteResult("BBB2")
          if (res != null) {
            if (res.success) {
              onDecodeResultStage3(res)
              return
            }
            if (!isTokenExpired(res.msg) && !isBusy(res.msg) && !isOutTime(res.msg)) {
              SdkMessageQueue.instance.clear()
              notifyReadState(StatusCode.READCARD_FAILE.code, "读卡失败，" + res.msg)
              return
            }
          } else {
            notifyReadState(
              StatusCode.READCARD_READING.code, "服务器解码失败2，重试中"
            )
          }
        }
      }
      clearPendingMessages(true)
    } catch (e: Exception) {
      LogUtils.e("readcard", "---------------------------服务器解码异常:2")
      notifyReadState(StatusCode.READCARD_READING.code, "服务器 解码异常，重试中")
      clearPendingMessages(true)
    }
  }

  /**
   * Unwraps the payload the same way as onSocketDataReceived and sends it to the card. On a reply,
   * readingSectors is set before the sector reads start, because onSectorRead returns at once
   * while it is false.
   */
  fun onDecodeResultStage3(result: RepSocketData?) {
    LogUtils.i("readcard", "当前解码进度===========================3===========================")
    try {
      val dataResult = result?.data
      val data = ByteArray(dataResult!!.size - 4)
      System.arraycopy(dataResult, 3, data, 0, data.size)
      UsbHidDevice.getInstance().sendAPDU(data)
      val readData = UsbHidDevice.getInstance().readAPDUData()
      if (readData == null) {
        notifyReadState(
          StatusCode.READCARD_READING.code,
          "本地通信失败3,重试中${StatusCode.LOCAL_DATA_ERROR.code}"
        )
        clearPendingMessages(true)
      } else {
        readingSectors = true
        if (Constant.isOneReadAllCardData) {
          readAllSectors()
        } else {
          readSectorsSequentially()
        }
      }
    } catch (e: Exception) {
      LogUtils.e("readcard", "---------------------------服务器解码异常:3")
      notifyReadState(StatusCode.READCARD_READING.code, "服务器 解码异常，重试中")
      clearPendingMessages(true)
    }
  }
}
