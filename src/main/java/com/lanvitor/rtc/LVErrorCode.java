/*
 * Integer result codes, where 0 means success and -1 means invalid. The rest are grouped by range:
 * the 1000s for API call errors, the 2000s for login and room errors, 3000 and 3001 for signal and
 * media disconnects, the 4000s for network requests, and 10000 for unknown.
 */
package com.lanvitor.rtc;

public class LVErrorCode {
    public static final int ERROR_INVALID = -1;
    public static final int SUCCESS = 0;

    // 调用api出错
    public static final int ERROR_PARAMS            = 1000; // 参数错误
    public static final int ERROR_NOT_INIT          = 1001; // SDK 没有初始化
    public static final int ERROR_NOT_AUTH          = 1002; // SDK 没有授权
    public static final int ERROR_INIT_FAILED       = 1003;
    public static final int ERROR_UNSUPPORT_FORMAT  = 1004; // 不支持的格式

    // 登录、房间出错
    public static final int ERROR_LOGIN_FAILED      = 2001; // 登录失败
    /**
     * Auth failure is 2000 and login failure is 2001, even though they are declared in the reverse
     * order.
     */
    public static final int ERROR_AUTH_FAILED       = 2000; // 认证失败
    public static final int ERROR_ROOM_ENTER_FAILED = 2002; // 进房失败

    public static final int ERROR_UNKNOWN           = 10000; // 未知

    /** 信令&媒体错误 */
    // 信令
    public static final int ERROR_DISCONNECT_BY_SIGNAL  = 3000;// 信令错误
    // 媒体
    public static final int ERROR_DISCONNECT_BY_MEDIA   = 3001;// 媒体错误

    /** 网络请求 */
    public static final int   ERROR_NO_EDGE            =  4000; // 获取edge失败
    public static final int   ERROR_REQUEST_ERROR      =  4001; // 请求失败
    public static final int   ERROR_NO_RESPONSE        =  4002; // 请求未响应
    public static final int   ERROR_RESPONSE_ERROR     =  4003; // 响应错误
    public static final int   ERROR_INVALID_TOKEN      =  4004; // token无效
}
