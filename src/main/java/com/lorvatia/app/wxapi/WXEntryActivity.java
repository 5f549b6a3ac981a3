package com.lorvatia.app.wxapi;

import io.dcloud.feature.oauth.weixin.AbsWXCallbackActivity;

/**
 * 微信登录回调入口。
 */
public class WXEntryActivity extends AbsWXCallbackActivity {
    // 功能逻辑由 AbsWXCallbackActivity 托管，无需在此实现。
}
