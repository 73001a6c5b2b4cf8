/*
 * Stores and reads the user account string in preferences under the key "userAccount" via
 * PreferUtils; getUserAccount passes an empty string as the default when nothing is stored.
 */
package com.melvirel.health.app.base.tools;

public class SessionUtils {

    private static final String USER_ACCOUNT = "userAccount";

    private SessionUtils() {

    }

    /**
     * 存入用户账户
     *
     * @param userAccount
     */
    public static void putUserAccount(String userAccount) {
        PreferUtils.put(USER_ACCOUNT, userAccount);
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
