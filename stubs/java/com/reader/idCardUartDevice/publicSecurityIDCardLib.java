// Stand-in for the vendor UART ID-card library: passes one SAM frame to the module on the serial
// device (115200 baud, raw) and reads its answer frame ("AA AA AA 96 69", 2-byte length, body).
package com.reader.idCardUartDevice;

import java.io.RandomAccessFile;

public class publicSecurityIDCardLib {
    public JniReturnData idSamDataExchange(JniReturnData out, String devPath, byte[] cmd) {
        try {
            Process stty = new ProcessBuilder("stty", "-F", devPath, "115200", "raw", "-echo").redirectErrorStream(true).start();
            if (stty.waitFor() != 0) return out;
            try (RandomAccessFile port = new RandomAccessFile(devPath, "rw")) {
                port.write(cmd);
                byte[] head = new byte[7];
                port.readFully(head);
                int len = ((head[5] & 0xFF) << 8) | (head[6] & 0xFF);
                byte[] frame = new byte[7 + len];
                System.arraycopy(head, 0, frame, 0, 7);
                port.readFully(frame, 7, len);
                StringBuilder hex = new StringBuilder();
                for (byte b : frame) hex.append(String.format("%02X", b));
                out.result = frame.length;
                out.iDCardData = hex.toString();
            }
        } catch (Exception e) {
            out.result = 0;
        }
        return out;
    }
}
