package com.vallerex.bean;

/**
 * The BLE reader's data cache, made when a BLE reader is created; it holds nothing yet.
 */
public class BLEDataCacheBean {
}
