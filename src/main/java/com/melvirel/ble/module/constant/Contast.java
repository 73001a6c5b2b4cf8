/*
 * Holds the fixed command strings and GATT UUIDs the module sends to and subscribes on.
 * ZBleManager.destroy reads GATT_SERVICE_PRIMARY and CHARACTERISTIC_READABLE to undo the
 * subscription. The UUID fields are not final, so any caller can reassign them at runtime.
 */
package com.melvirel.ble.module.constant;

public class Contast {
    public static final String SENDSTR00 = "5A0A001005020F213BE8";//自检
    public static final String SENDSTR01 = "5A0A011005020F213BE9";//查询体温
    public static final String SENDSTR02 = "5A0A021005020F213BEA";//切换℃
    public static final String SENDSTR03 = "5A0A031005020F213BEB";//切换℉
    public static final String SENDSTR05="5A0A051005020F213BED";//短测试模式
    public static final String SENDSTR05_v1="5A0B050E0B080C12A90000";//短测试模式

    public static String GATT_SERVICE_PRIMARY = "00001000-0000-1000-8000-00805f9b34fb";
    public static String CHARACTERISTIC_WRITEABLE = "00001001-0000-1000-8000-00805f9b34fb";
    public static String CHARACTERISTIC_READABLE = "00001002-0000-1000-8000-00805f9b34fb";
}
