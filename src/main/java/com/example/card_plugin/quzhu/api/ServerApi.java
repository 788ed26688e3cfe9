package com.example.card_plugin.quzhu.api;

import com.example.card_plugin.quzhu.api.entity.BuildingEntity;
import com.example.card_plugin.quzhu.api.entity.CardDataEntity;
import com.example.card_plugin.quzhu.api.entity.CardPasswordEntity;
import com.example.card_plugin.quzhu.api.entity.FloorEntity;
import com.example.card_plugin.quzhu.api.entity.LoginEntity;
import com.example.card_plugin.quzhu.api.entity.RoomEntity;
import com.example.card_plugin.quzhu.api.resp.BaseListRespEntity;
import com.example.card_plugin.quzhu.api.resp.BaseObjRespEntity;
import com.example.card_plugin.quzhu.api.resp.BasePageRespEntity;
import com.example.card_plugin.quzhu.api.resp.BaseRespEntity;

import io.reactivex.Observable;

import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;

// 从服务端获取信息的api.

public interface ServerApi {

    @POST("/api/client/hotel/developer/get_access_token")
    @FormUrlEncoded
    Observable<BaseObjRespEntity<LoginEntity>> login(
            @Field("appKey") String appKey,
            @Field("appSecret") String appSecret);


    @POST("/api/client/hotel/building/inquire")
    Observable<BaseListRespEntity<BuildingEntity>> buildingList();


    /**
     * The building id is sent as text, and a null id omits the field.
     */
    @POST("/api/client/hotel/floor/inquire")
    @FormUrlEncoded
    Observable<BaseListRespEntity<FloorEntity>> floorList(@Field("buildingId") String buildingId);


    /**
     * Paged call. Page and size are not range-checked here, so the server decides what a zero or
     * negative value means.
     */
    @POST("/api/client/hotel/room/inquire")
    @FormUrlEncoded
    Observable<BasePageRespEntity<RoomEntity>> roomList(
            @Field("floorId") String floorId,
            @Field("page") int page,
            @Field("size") int size
    );


    /*
     *
     * 以下为制卡相关.
     *
     * */

    /**
     * 获取加密密码等.
     */
    @GET("/api/client/device/card/get_hotel_card_info")
    Observable<BaseObjRespEntity<CardPasswordEntity>> getCardPassword();


    /**
     * 解密读到的卡数据.
     *
     * @param isNFC     是否是nfc卡.
     * @param action    操作是什么.
     * @param cardNo    卡号
     * @param cardInfo  读到的卡信息.
     */
    @POST("/api/client/device/card/decrypt_card")
    @FormUrlEncoded
    Observable<BaseObjRespEntity<CardDataEntity>> decryptCardData(
            @Field("isNFC") boolean isNFC,
            @Field("action") int action,
            @Field("cardNo") String cardNo,
            @Field("data") String cardInfo
    );

    /**
     * 制作成功之后的回调.
     *
     * @param isNFC     是否是nfc卡.
     * @param cardNo    卡号
     */
    @POST("/api/client/device/card/card_making_result")
    @FormUrlEncoded
    Observable<BaseRespEntity> createCardSuccessResult(
            @Field("isNFC") boolean isNFC,
            @Field("cardNo") String cardNo
    );

    /**
     * 创建总卡-制得的明文.
     *
     * @param isNFC         是否是nfc卡.
     * @param cardNo        卡号
     * @param replaceFlag   是否补办卡.
     * @param useName       使用人姓名.
     * @param startTime     开始时间.
     * @param endTime       结束时间.
     */
    @POST("/api/client/device/card/manage_card")
    @FormUrlEncoded
    Observable<BaseObjRespEntity<String>> createAdminCard(
            @Field("isNFC") boolean isNFC,
            @Field("cardNo") String cardNo,
            @Field("replaceFlag") int replaceFlag,
            @Field("useName") String useName,
            @Field("startTime") Long startTime,
            @Field("endTime") Long endTime
            );

    /**
     * 创建楼宇卡, 制得的明文.
     *
     * @param isNFC         是否是nfc卡.
     * @param cardNo        卡号
     * @param replaceFlag   是否补办卡.
     * @param useName       使用人姓名.
     * @param buildings     楼宇授权列表.
     * @param startTime     开始时间.
     * @param endTime       结束时间.
     */
    @POST("/api/client/device/card/building_card")
    @FormUrlEncoded
    Observable<BaseObjRespEntity<String>> createBuildingCard(
            @Field("isNFC") boolean isNFC,
            @Field("cardNo") String cardNo,
            @Field("replaceFlag") int replaceFlag,
            @Field("useName") String useName,
            @Field("buildings") String buildings,
            @Field("startTime") Long startTime,
            @Field("endTime") Long endTime
    );


    /**
     * 创建楼层卡, 制得的明文.
     *
     * @param isNFC         是否是nfc卡.
     * @param cardNo        卡号
     * @param replaceFlag   是否补办卡.
     * @param useName       使用人姓名.
     * @param buildingId    楼宇id.
     * @param floors        楼层列表.
     * @param startTime     开始时间.
     * @param endTime       结束时间.
     */
    @POST("/api/client/device/card/floor_card")
    @FormUrlEncoded
    Observable<BaseObjRespEntity<String>> createFloorCard(
            @Field("isNFC") boolean isNFC,
            @Field("cardNo") String cardNo,
            @Field("replaceFlag") int replaceFlag,
            @Field("useName") String useName,
            @Field("buildingId") String buildingId,
            @Field("floors") String floors,
            @Field("startTime") Long startTime,
            @Field("endTime") Long endTime
    );

    /**
     * 创建宾客卡, 制得的明文.
     *
     * @param isNFC         是否是nfc卡.
     * @param cardNo        卡号
     * @param roomId        房间id.
     * @param replaceFlag   是否补办卡.
     * @param useName       使用人姓名.
     * @param startTime     开始时间.
     * @param endTime       结束时间.
     */
    @POST("/api/client/device/card/guest_card")
    @FormUrlEncoded
    Observable<BaseObjRespEntity<String>> createGuestCard(
            @Field("isNFC") boolean isNFC,
            @Field("cardNo") String cardNo,
            @Field("roomId") String roomId,
            @Field("replaceFlag") int replaceFlag,
            @Field("useName") String useName,
            @Field("startTime") Long startTime,
            @Field("endTime") Long endTime
    );


    /**
     * 创建清除卡, 制得的明文.
     *
     * @param isNFC         是否是nfc卡.
     * @param cardNo        卡号
     */
    @POST("/api/client/device/card/clear_card")
    @FormUrlEncoded
    Observable<BaseObjRespEntity<String>> createClearCard(
            @Field("isNFC") boolean isNFC,
            @Field("cardNo") String cardNo
    );
}
