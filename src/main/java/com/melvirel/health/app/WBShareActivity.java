/*
 * Empty subclass of the Umeng Weibo share callback activity, giving it a class inside this app's
 * package.
 */
package com.melvirel.health.app;

import com.umeng.socialize.media.WBShareCallBackActivity;

public class WBShareActivity extends WBShareCallBackActivity {

}
