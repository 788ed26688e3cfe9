// Stand-in for the vendor UART ID-card library (com.reader.idCardUartDevice, not served): one
// exchange's answer, its length and its bytes as hex.
package com.reader.idCardUartDevice;

public class JniReturnData {
    public int result;
    public String iDCardData = "";
}
