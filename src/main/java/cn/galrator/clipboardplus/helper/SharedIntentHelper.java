package cn.galrator.clipboardplus.helper;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import java.util.List;

/**
 * 分享: the activities that take plain text through ACTION_SEND.
 */
public class SharedIntentHelper {

    public static List<ResolveInfo> listIntents(Context context) {
        return context.getPackageManager().queryIntentActivities(newSendIntent(null), 0);
    }

    /**
     * Sends the text straight to the given activity.
     */
    public static void share(Context context, ResolveInfo resolveInfo, String text) {
        Intent intent = newSendIntent(text);
        intent.setComponent(new ComponentName(resolveInfo.activityInfo.packageName, resolveInfo.activityInfo.name));
        context.startActivity(intent);
    }

    /**
     * Lets the user pick the receiving app in the system chooser.
     */
    public static void sendShareIntent(Context context, String text) {
        Intent chooser = Intent.createChooser(newSendIntent(text), "分享到");
        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(chooser);
    }

    private static Intent newSendIntent(String text) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        if (text != null) {
            intent.putExtra(Intent.EXTRA_TEXT, text);
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }
}
