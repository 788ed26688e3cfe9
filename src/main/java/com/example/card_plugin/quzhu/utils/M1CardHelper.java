/*
 * Reads and writes MIFARE Classic sectors through Android's MifareClassic, and converts between
 * hex strings, byte arrays and decimal strings. The read and write methods connect, check the
 * sector number against the card, authenticate with key A and handle the first three blocks of the
 * sector; a finally block then closes the connection if it is open. verifySectorKeyA only
 * connects, authenticates and closes. Failures leave as M1CardException with an ErrorCode
 * constant. The conversion helpers never touch the card, and they shape hex input into a 16-byte
 * block or a 6-byte key.
 */
package com.example.card_plugin.quzhu.utils;

import android.nfc.Tag;
import android.nfc.tech.MifareClassic;
import android.util.Log;

import com.example.card_plugin.quzhu.HexString;
import com.example.card_plugin.quzhu.exception.ErrorCode;
import com.example.card_plugin.quzhu.exception.M1CardException;

import java.io.IOException;
import java.math.BigInteger;
import java.util.Arrays;

public class M1CardHelper {

    private static final String TAG = "M1CardHelper";

    /**
     * 使用A密钥验证扇区
     *
     * @param tag 卡片标签
     * @param sector 扇区号
     * @param keyAStr A密钥字符串 (16进制格式, 长度6字节)
     * @return true 认证成功，认证失败返回false；出错时抛出异常
     * @throws M1CardException 当验证过程出错时抛出
     */
    public static boolean verifySectorKeyA(Tag tag, int sector, String keyAStr) throws M1CardException {
        // A wrong key returns false instead of throwing; only an IOException from connect,
        // authentication or close becomes CONNECT_OR_READ_FAILED.
        try {
            byte[] keyA = HexString.toByteArray(keyAStr);
            MifareClassic mfc = MifareClassic.get(tag);
            if (mfc == null) {
                throw new M1CardException(ErrorCode.UNSUPPORTED_CARD, "非M1卡或不支持MifareClassic");
            }

            mfc.connect();
            // The inner finally closes the card whether authentication returns or throws, so a
            // successful connect never leaves the connection open.
            try {
                return mfc.authenticateSectorWithKeyA(sector, keyA);
            } finally {
                mfc.close();
            }
        } catch (IOException e) {
            throw new M1CardException(ErrorCode.CONNECT_OR_READ_FAILED, "连接或读取失败: " + e.getMessage());
        }
    }


    /**
     * 读取M1卡扇区数据（使用A密钥）
     *
     * @param tag 卡片标签
     * @param sector 扇区号
     * @param keyAStr A密钥 (16进制格式, 如: "FFFFFFFFFFFF")
     * @return 扇区前3个块的数据(16进制格式，按块排序)
     * @throws M1CardException 当操作失败时抛出异常
     */
    public static String readM1CardSectorWithKeyA(Tag tag, int sector, String keyAStr) throws M1CardException {
        // 参数验证
        if (tag == null) {
            throw new M1CardException(ErrorCode.INVALID_TAG, "无效的标签");
        }

        // Only the length is checked here; whether the twelve characters are valid hex is left to
        // HexString.toByteArray.
        if (keyAStr == null || keyAStr.length() != 12) {  // 6字节 = 12个16进制字符
            throw new M1CardException(ErrorCode.INVALID_KEY_A_LENGTH, "A密钥长度必须为6字节");
        }

        // 将16进制字符串转换为字节数组
        byte[] keyA = HexString.toByteArray(keyAStr);

        // 获取M1卡实例
        MifareClassic mfc = MifareClassic.get(tag);
        if (mfc == null) {
            throw new M1CardException(ErrorCode.UNSUPPORTED_CARD, "非M1卡或不支持MifareClassic");
        }

        StringBuilder result = new StringBuilder();

        // Connecting inside the try maps a connect IOException to CONNECT_OR_READ_FAILED and puts
        // every later step under the closing finally.
        try {
            // 连接M1卡
            mfc.connect();

            // 检查扇区号是否有效
            int sectorCount = mfc.getSectorCount();
            // The range comes from the card itself: a 1K card reports 16 sectors, so only 0 to 15
            // pass.
            if (sector < 0 || sector >= sectorCount) {
                throw new M1CardException(ErrorCode.INVALID_SECTOR,
                        "扇区号无效,有效范围: 0-" + (sectorCount - 1));
            }

            // 使用A密钥认证该扇区
            if (!mfc.authenticateSectorWithKeyA(sector, keyA)) {
                throw new M1CardException(ErrorCode.AUTH_FAILED, "A密钥认证失败");
            }

            // 获取扇区的第一个块号
            int firstBlock = mfc.sectorToBlock(sector);

            // 读取扇区的3个数据块（每个块16字节）
            for (int i = 0; i < 3; i++) {
                // Reading stops at the third block, so the sector trailer holding the keys and
                // access bits is never returned. For sector 2 on a 1K card, sectorToBlock gives 8,
                // and blocks 8, 9 and 10 are read.
                int blockIndex = firstBlock + i;

                try {
                    // 读取块数据
                    byte[] blockData = mfc.readBlock(blockIndex);

                    // 将字节数组转换为16进制字符串
                    String hexString = HexString.bytesToString(blockData);

                    // 添加到结果中，不添加块号标识
                    result.append(hexString);

                } catch (IOException e) {
                    // The message carries the absolute block number. Blocks already appended are
                    // lost, because the exception replaces the return value.
                    throw new M1CardException(ErrorCode.READ_BLOCK_FAILED,
                            "读取块 " + blockIndex + " 失败: " + e.getMessage());
                }
            }

        } catch (IOException e) {
            throw new M1CardException(ErrorCode.CONNECT_OR_READ_FAILED,
                    "连接或读取失败: " + e.getMessage());
        } finally {
            try {
                // Close runs only when connect succeeded. A close IOException is only logged, so
                // it cannot replace the result or an exception already in flight.
                if (mfc != null && mfc.isConnected()) {
                    mfc.close();
                }
            } catch (IOException e) {
                Log.e(TAG, "关闭M1卡连接失败", e);
            }
        }

        return result.toString();
    }

    /**
     * 使用A密钥向M1卡的指定扇区写入48字节数据（每个扇区3个数据块）
     *
     * @param tag     卡片标签
     * @param sector  扇区号
     * @param data    要写入的数据，必须为48字节
     * @param keyA    A密钥，必须为6字节
     * @return 写入结果信息
     * @throws M1CardException 当操作失败时抛出异常
     */
    public static String writeM1CardWithKeyA(Tag tag, int sector, byte[] data, byte[] keyA) throws M1CardException {
        // 参数验证
        if (tag == null) {
            throw new M1CardException(ErrorCode.INVALID_TAG, "无效的标签");
        }

        // 48 bytes is exactly three 16-byte data blocks; shorter or longer data is rejected, not
        // padded.
        if (data == null || data.length != 48) {
            throw new M1CardException(ErrorCode.INVALID_DATA_LENGTH_48, "数据长度必须为48字节");
        }

        if (keyA == null || keyA.length != 6) {
            throw new M1CardException(ErrorCode.INVALID_KEY_A_LENGTH, "A密钥长度必须为6字节");
        }

        // 获取M1卡实例
        MifareClassic mfc = MifareClassic.get(tag);
        if (mfc == null) {
            throw new M1CardException(ErrorCode.UNSUPPORTED_CARD, "非M1卡或不支持MifareClassic");
        }

        StringBuilder result = new StringBuilder();
        // Set only after connect returns, so the IOException handler can tell a failed connect
        // from a later failure.
        boolean connected = false;

        try {
            // 连接M1卡
            mfc.connect();
            connected = true;

            // 检查扇区号是否有效
            int sectorCount = mfc.getSectorCount();
            if (sector < 0 || sector >= sectorCount) {
                throw new M1CardException(ErrorCode.INVALID_SECTOR,
                        "扇区号无效,有效范围: 0-" + (sectorCount - 1));
            }

            // 获取该扇区的块数量
            int blocksPerSector = mfc.getBlockCountInSector(sector);
            if (blocksPerSector < 3) {
                throw new M1CardException(ErrorCode.INSUFFICIENT_BLOCKS,
                        "扇区块数不足,此扇区只有 " + blocksPerSector + " 个块,需要至少3个块");
            }

            // 使用A密钥认证该扇区
            if (!mfc.authenticateSectorWithKeyA(sector, keyA)) {
                throw new M1CardException(ErrorCode.AUTH_FAILED, "A密钥认证失败");
            }

            // 获取扇区的第一个块号（绝对块号）
            int firstBlockInSector = mfc.sectorToBlock(sector);

            // 向扇区的3个数据块写入数据（每个块16字节）
            for (int i = 0; i < 3; i++) {
                // 准备要写入的数据（每个块16字节）
                byte[] blockData = Arrays.copyOfRange(data, i * 16, (i + 1) * 16);

                // 计算绝对块号
                int absoluteBlockNumber = firstBlockInSector + i;

                try {
                    // 写入块数据
                    mfc.writeBlock(absoluteBlockNumber, blockData);
                    result.append("块 ").append(i).append(" (绝对块号: ").append(absoluteBlockNumber).append(") 写入成功\n");

                } catch (IOException e) {
                    // Blocks written earlier in the loop keep their new contents; only the failing
                    // block and the ones after it stay unwritten.
                    throw new M1CardException(ErrorCode.WRITE_BLOCK_FAILED,
                            "写入块 " + i + " (绝对块号: " + absoluteBlockNumber + ") 失败: " + e.getMessage());
                }
            }

            result.append("\n48字节数据写入成功!\n");
            result.append("扇区: ").append(sector).append("\n");
            result.append("数据: ").append(HexString.bytesToString(data));

        } catch (IOException e) {
            Log.e(TAG, "写入M1卡失败", e);
            // 连接阶段出错视为连接问题，否则视为写入失败
            boolean isConnectionIssue = !connected;

            String errorMessage = isConnectionIssue ? "连接卡片失败" : "写入失败: " + e.getMessage();
            int errorCode = isConnectionIssue ? ErrorCode.CONNECT_CARD_FAILED : ErrorCode.WRITE_FAILED;

            throw new M1CardException(errorCode, errorMessage);
        } finally {
            try {
                // Same close rule as the read path: only an open connection is closed, and close
                // errors are logged, not thrown.
                if (mfc != null && mfc.isConnected()) {
                    mfc.close();
                }
            } catch (IOException e) {
                Log.e(TAG, "关闭M1卡连接失败", e);
            }
        }

        // Multi-line report: one line per block, then the sector number and all 48 bytes as hex.
        return result.toString();
    }

    /**
     * 将字节数组(大端序)转换为十进制字符串
     * @param data 字节数组(大端序)
     * @return 十进制字符串
     */
    public static String bytesToDecimalString(byte[] data) {
        if (data == null || data.length == 0) {
            return "";
        }

        // 使用BigInteger处理任意长度的大整数
        BigInteger bigInt = new BigInteger(1, data); // 参数1表示无符号大整数
        return bigInt.toString(10); // 10表示十进制
    }

    /**
     * 将十六进制字符串转换为字节数组(大端序)
     * @param hexString 十六进制字符串(不区分大小写)
     * @return 字节数组(大端序)，不足16字节时补零
     */
    public static byte[] hexStringToBytes(String hexString) {
        if (hexString == null || hexString.isEmpty()) {
            return new byte[16]; // 返回16字节全零数组
        }

        // 移除可能存在的空格
        hexString = hexString.replace(" ", "");

        // 确保字符串长度为偶数
        if (hexString.length() % 2 != 0) {
            // The zero goes in front, so "ABC" becomes "0ABC" and decodes to 0x0A, 0xBC.
            hexString = "0" + hexString;
        }

        int length = hexString.length() / 2;
        byte[] result = new byte[length];

        for (int i = 0; i < length; i++) {
            int index = i * 2;
            String byteValue = hexString.substring(index, index + 2);
            // parseInt yields 0 to 255 and the cast keeps the low 8 bits, so "FF" is stored as -1.
            result[i] = (byte) Integer.parseInt(byteValue, 16);
        }

        // 不足16字节时补零
        if (length < 16) {
            byte[] padded = new byte[16];
            System.arraycopy(result, 0, padded, 0, length);
            return padded;
        }

        return result;
    }

    /**
     * 将十六进制字符串转换为6字节密钥(大端序)
     * @param hexString 十六进制密钥字符串
     * @return 6字节密钥数组(大端序)
     */
    public static byte[] hexStringToKeyBytes(String hexString) {
        if (hexString == null || hexString.isEmpty()) {
            return new byte[6]; // 返回全零密钥
        }

        // 移除可能存在的空格
        hexString = hexString.replace(" ", "");

        // 确保字符串长度为偶数
        if (hexString.length() % 2 != 0) {
            hexString = "0" + hexString;
        }

        // 只取前6字节(12个16进制字符)
        int length = Math.min(hexString.length() / 2, 6);
        byte[] result = new byte[6]; // 固定6字节长度

        for (int i = 0; i < length; i++) {
            int index = i * 2;
            String byteValue = hexString.substring(index, index + 2);
            result[i] = (byte) Integer.parseInt(byteValue, 16);
        }

        return result;
    }


}
