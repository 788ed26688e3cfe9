package com.vallerex.bean;

import java.util.List;

/**
 * One message of the decode server's passport relay: its type (MsgTypeEnums), the exchange id,
 * the APDU(s) for the chip, or the result text.
 */
public class SDKMsgBean {
    private String type;
    private String uid;
    private byte[] data;
    private List<byte[]> dataMulti;
    private String msg;

    public String getType() { return type; }

    public String getUid() { return uid; }

    public byte[] getData() { return data; }

    public List<byte[]> getDataMulti() { return dataMulti; }

    public String getMsg() { return msg; }
}
