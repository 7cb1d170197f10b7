/*
 * Starts other apps with text. openTaobao opens a taobao search URI built from the key.
 * sendShareIntent sends plain text through ACTION_SEND to the first share target whose lowercased
 * package or activity name contains a given fragment, and the fragment constants decide which
 * activity is finally started. Both methods call startActivity on the given context directly.
 */
package cn.galrator.clipboardplus.model;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import java.util.List;

public class SharedIntent {
    // QQ
    public static final String QQ = "tencent.mobileqq";
    // 微信
    public static final String WECHAT = "com.tencent.mm";
    // 微博
    public static final String WEIBO = "com.sina.weibo";
    // 邮件
    public static final String MAIL = "mail";
    // 词典
    public static final String DIC = "dic";


    // 淘宝搜索协议
    public static final String TAOBAO = "taobao://s.taobao.com/search?q=";
    /**
     * 打开淘宝并搜索关键词
     * @param context
     * @param key
     */
    public static void openTaobao(Context context,String key){
        Intent intent = new Intent();
        intent.setAction("android.intent.action.VIEW");
        // Uri.encode percent-escapes the key so spaces or & cannot break the query, e.g. "a b"
        // becomes q=a%20b.
        Uri content_url = Uri.parse(TAOBAO+Uri.encode(key));
        intent.setData(content_url);
        context.startActivity(intent);
    }

    /**
     * Returns false when no text/plain share target matches; otherwise it starts an activity and
     * returns true.
     */
    public static boolean sendShareIntent(Context context,String content,String name) {
        boolean hasShare = false;
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        List<ResolveInfo> resInfo = context.getPackageManager().queryIntentActivities(share, 0);
        if (!resInfo.isEmpty()) {
            //通过名称检索目标应用程序
            for (ResolveInfo info : resInfo) {
                // The match is a substring test of the lowercased names against name as given,
                // e.g. QQ "tencent.mobileqq" matches package com.tencent.mobileqq; the first match
                // wins.
                if (info.activityInfo.packageName.toLowerCase().contains(name) || info.activityInfo.name.toLowerCase().contains(name)) {
                    share.putExtra(Intent.EXTRA_TEXT, content);
                    share.setPackage(info.activityInfo.packageName);
                    hasShare = true;
                    break;
                }
            }
            if(!hasShare)
                return false;
            // The three app constants get an explicit activity; other names, such as MAIL or DIC,
            // open a chooser limited to the matched package.
            switch(name){
                case QQ:
                    ComponentName comp = new ComponentName("com.tencent.mobileqq", "com.tencent.mobileqq.activity.JumpActivity");
                    share.setComponent(comp);
                    context.startActivity(share);
                    break;
                case WECHAT:
                    share.setClassName("com.tencent.mm", "com.tencent.mm.ui.tools.ShareImgUI");
                    context.startActivity(share);
                    break;
                case WEIBO:
                    share.setClassName("com.sina.weibo", "com.sina.weibo.composerinde.ComposerDispatchActivity");
                    context.startActivity(share);
                    break;
                default:
                    context.startActivity(Intent.createChooser(share, "请选择"));
            }
        }
        return hasShare;
    }
}
