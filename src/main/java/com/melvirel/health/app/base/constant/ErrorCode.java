/*
 * Defines global numeric error codes as static ints. 9999 and 6000 cover failures outside the
 * header flag, and 6001 to 6006 cover upgrade, missing user agent or push id, interrupted
 * requests, callback and crash-record failures.
 */
package com.melvirel.health.app.base.constant;

/**
 * 常量类 <br>
 * 用于定义全局错误码
 * 
 * 
 */
public class ErrorCode {

    // ----------Header Flag之外的异常信息-----------------
    /**
     * OkHttp网络异常
     */
    public static int ERROR_CODE_9999 = 9999;

    /**
     * response 为空
     */
    public static int ERROR_CODE_6000 = 6000;

    // ----------Header Flag之外的异常信息-----------------

    /**
     * 版本更新异常
     */
    public static int ERROR_CODE_6001 = 6001;
    /**
     * user_agent为空
     */
    public static int ERROR_CODE_6002 = 6002;

    /**
     * push_id为空
     */
    public static int ERROR_CODE_6003 = 6003;
    
    /**
     * request请求被快速打断（间隔时间小于2秒）
     */
    public static int ERROR_CODE_6004 = 6004;

    /**
     * 接口回调 onResume() 异常
     */
    public static int ERROR_CODE_6005 = 6005;
    
    /**
     * BuglyData 记录崩溃数据失败
     */
    public static int ERROR_CODE_6006 = 6006;

    /**
     * Private constructor stops instantiation; the codes are read only as static fields.
     */
    private ErrorCode() {
    }

}
