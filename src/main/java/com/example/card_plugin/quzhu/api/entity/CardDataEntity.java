/*
 * Holds one card record with the card's scope (buildings, floors, room), holder, validity window
 * and replace flag. Beside plain accessors, it derives two display strings. getStrCardType turns
 * the numeric type into a label. getDesc joins the scope fields that matter for that type.
 */
package com.example.card_plugin.quzhu.api.entity;

public class CardDataEntity {

    public String recordId;
    public String hotelId;

    public String cardNo;         // 卡号
    /**
     * Boxed and may be null; getStrCardType and getDesc both check for null before branching on
     * it.
     */
    public Integer type;          // 卡类型 0为空卡无意义
    public String buildings;      // 授权楼宇
    public String floors;         // 楼层
    public String roomNo;         // 房号
    public String useName;        // 使用人姓名
    public String idCardNum;      // 身份证号

    /**
     * The validity bounds are boxed Longs, so either may be null; nothing here checks that start
     * comes before end.
     */
    public Long startTime;          // 卡有效期开始时间
    public Long endTime;            // 卡有效期结束时间

    public boolean replaceFlag;     // 是否为补办卡
    public Long createTime;       // 创建日期时间


    /**
     * Assigns all thirteen fields in parameter order with no validation or defaulting.
     */
    public CardDataEntity(String recordId, String hotelId, String cardNo, Integer type, String buildings, String floors, String roomNo, String useName, String idCardNum, Long startTime, Long endTime, boolean replaceFlag, Long createTime) {
        this.recordId = recordId;
        this.hotelId = hotelId;
        this.cardNo = cardNo;
        this.type = type;
        this.buildings = buildings;
        this.floors = floors;
        this.roomNo = roomNo;
        this.useName = useName;
        this.idCardNum = idCardNum;
        this.startTime = startTime;
        this.endTime = endTime;
        this.replaceFlag = replaceFlag;
        this.createTime = createTime;
    }

    public String getRecordId() {
        return recordId;
    }

    public void setRecordId(String recordId) {
        this.recordId = recordId;
    }

    public String getHotelId() {
        return hotelId;
    }

    public void setHotelId(String hotelId) {
        this.hotelId = hotelId;
    }

    public String getCardNo() {
        return cardNo;
    }

    public void setCardNo(String cardNo) {
        this.cardNo = cardNo;
    }

    public Integer getType() {
        return type;
    }

    public void setType(Integer type) {
        this.type = type;
    }

    public String getBuildings() {
        return buildings;
    }

    public void setBuildings(String buildings) {
        this.buildings = buildings;
    }

    public String getFloors() {
        return floors;
    }

    public void setFloors(String floors) {
        this.floors = floors;
    }

    public String getRoomNo() {
        return roomNo;
    }

    public void setRoomNo(String roomNo) {
        this.roomNo = roomNo;
    }

    public String getUseName() {
        return useName;
    }

    public void setUseName(String useName) {
        this.useName = useName;
    }

    public String getIdCardNum() {
        return idCardNum;
    }

    public void setIdCardNum(String idCardNum) {
        this.idCardNum = idCardNum;
    }

    public Long getStartTime() {
        return startTime;
    }

    public void setStartTime(Long startTime) {
        this.startTime = startTime;
    }

    public Long getEndTime() {
        return endTime;
    }

    public void setEndTime(Long endTime) {
        this.endTime = endTime;
    }

    public boolean isReplaceFlag() {
        return replaceFlag;
    }

    public void setReplaceFlag(boolean replaceFlag) {
        this.replaceFlag = replaceFlag;
    }

    public Long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Long createTime) {
        this.createTime = createTime;
    }

    /**
     * Maps type codes 1 to 10 to their labels; null, 0 and any code outside 1 to 10 fall back to
     * the blank-card label. The null check must stay before the switch, because switching on a
     * null Integer unboxes it and throws NullPointerException. For example, type 7 gives the
     * floor-card label and type 11 the blank one.
     */
    public String getStrCardType() {
        String res = "空白卡";
        //0:空卡，1:总卡 2：设置房号卡 3:挂失卡 4:应急卡 5:员工卡 6:楼栋卡 7:楼层卡 8:校时卡 9:宾客卡 10:清除房号卡
        if (type == null) {
            return res;
        }

        switch (type) {
            case 1:
                return "总卡";
            case 2:
                return "设置房号卡";
            case 3:
                return "挂失卡";
            case 4:
                return "应急卡";
            case 5:
                return "员工卡";
            case 6:
                return "楼栋卡";
            case 7:
                return "楼层卡";
            case 8:
                return "校时卡";
            case 9:
                return "宾客卡";
            case 10:
                return "清除房号卡";
            default:
                return res;
        }
    }


    /**
     * Builds a location summary only for building (6), floor (7) and guest (9) cards, adding a
     * field with " - " as the scope narrows. For example, buildings "A", floors "3" and roomNo
     * "301" with type 9 give "A - 3 - 301". Null and every other type give an empty string.
     */
    public String getDesc() {
        if (type == null) {
            return "";
        } else if (type == 6) {
            return buildings;
        } else if (type == 7) {
            // String concatenation turns a null floors or roomNo into the text "null". Type 6
            // returns buildings unchanged, which may itself be null.
            return buildings + " - " + floors;
        } else if (type == 9) {
            return buildings + " - " + floors + " - " + roomNo;
        } else {
            return "";
        }
    }

    @Override
    public String toString() {
        // Omits recordId, hotelId and idCardNum, so only the card contents and validity appear.
        return
                "cardNo='" + cardNo + '\'' +
                        ", type=" + type +
                        ", buildings='" + buildings + '\'' +
                        ", floors='" + floors + '\'' +
                        ", roomNo='" + roomNo + '\'' +
                        ", useName='" + useName + '\'' +
                        ", startTime=" + startTime +
                        ", endTime=" + endTime +
                        ", replaceFlag=" + replaceFlag +
                        ", createTime=" + createTime;
    }
}
