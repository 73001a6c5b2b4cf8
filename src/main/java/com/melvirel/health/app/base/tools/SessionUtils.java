package com.melvirel.health.app.base.tools;

public class SessionUtils {

    private static final String USER_ACCOUNT = "userAccount";

    private SessionUtils() {

    }

    /**
     * 存入用户账户
     *
     * @param inputStrPsw
     */
    public static void putUserAccount(String inputStrPsw) {
        PreferUtils.put(USER_ACCOUNT, inputStrPsw);
    }

    /**
     * 获取用户账户
     *
     * @return
     */
    public static String getUserAccount() {
        return PreferUtils.getString(USER_ACCOUNT, "");
    }

}
