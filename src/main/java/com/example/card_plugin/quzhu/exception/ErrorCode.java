/*
 * Holds the integer error codes that the card helpers throw inside M1CardException, and turns a
 * code into its Chinese message. Codes run from 1001 to 1014, and each has its own description.
 * getDescription switches on the constants, so each one must stay a distinct compile-time
 * constant. Any other number, including zero or a negative value, falls through to the
 * unknown-error text.
 */
package com.example.card_plugin.quzhu.exception;

public class ErrorCode {
    public static final int INVALID_TAG = 1001;              // 无效的标签
    public static final int INVALID_KEY_A_LENGTH = 1002;      // A密钥长度错误
    public static final int UNSUPPORTED_CARD = 1003;         // 非M1卡或不支持
    public static final int INVALID_SECTOR = 1004;           // 扇区号无效
    public static final int AUTH_FAILED = 1005;              // 密钥认证失败
    public static final int READ_BLOCK_FAILED = 1006;        // 读取块失败
    public static final int CONNECT_OR_READ_FAILED = 1007;   // 连接或读取失败
    public static final int SECTOR_PROCESS_FAILED = 1008;   // 扇区处理失败
    public static final int CONNECT_CARD_FAILED = 1009;     // 连接卡片失败
    public static final int INVALID_DATA_LENGTH_48 = 1010;   // 数据长度错误(48字节)
    public static final int INSUFFICIENT_BLOCKS = 1011;      // 扇区块数不足
    public static final int WRITE_BLOCK_FAILED = 1012;       // 写入块失败
    public static final int WRITE_FAILED = 1013;             // 写入失败
    public static final int INVALID_DATA_LENGTH_16 = 1014;   // 数据长度错误(16字节)

    /**
     * Case order does not affect the result: 1014 is listed before 1011, yet each maps to its own
     * text. A new code needs both a constant and a case here; otherwise getDescription returns the
     * unknown-error text.
     */
    public static String getDescription(final int errorCode) {
        switch (errorCode) {
            case INVALID_TAG:
                return "无效的标签";
            case INVALID_KEY_A_LENGTH:
                return "A密钥长度错误";
            case UNSUPPORTED_CARD:
                return "非M1卡或不支持";
            case INVALID_SECTOR:
                return "扇区号无效";
            case AUTH_FAILED:
                return "密钥认证失败";
            case READ_BLOCK_FAILED:
                return "读取块失败";
            case CONNECT_OR_READ_FAILED:
                return "连接或读取失败";
            case SECTOR_PROCESS_FAILED:
                return "扇区处理失败";
            case CONNECT_CARD_FAILED:
                return "连接卡片失败";
            case INVALID_DATA_LENGTH_48:
                return "数据长度错误(48字节)";
            case INVALID_DATA_LENGTH_16:
                return "数据长度错误(16字节)";
            case INSUFFICIENT_BLOCKS:
                return "扇区块数不足";
            case WRITE_BLOCK_FAILED:
                return "写入块失败";
            case WRITE_FAILED:
                return "写入失败";
            default:
                return "未知错误";
        }
    }
}
