/*
 * Checks and requests the two grants the app relies on: whether ProtectorService.KernelService is
 * an enabled accessibility service, and whether the app may draw overlays. The accessibility check
 * reads the secure settings directly. The overlay helpers branch on API 23, where the runtime
 * overlay grant begins. gotoPermission only opens the settings screen and reports nothing back.
 */
package cn.galrator.clipboardplus.util;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import cn.galrator.clipboardplus.service.ProtectorService;

public class PermissionUtil {

    /**
     * True when accessibility is on and KernelService is among the enabled services.
     */
    public static boolean isAccessibilitySettingsOn(Context context) {
        // ACCESSIBILITY_ENABLED defaults to 0 when unset, so a missing setting counts as off.
        if (Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.ACCESSIBILITY_ENABLED, 0) != 1) {
            return false;
        }
        String services = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
        if (TextUtils.isEmpty(services)) {
            return false;
        }
        ComponentName kernel = new ComponentName(context, ProtectorService.KernelService.class);
        // The setting joins flattened component names with colons, e.g. "pkg/.A:pkg/.B". Each
        // entry is unflattened before ComponentName equality, so short and full class forms both
        // match, and an unparsable entry gives null, which never matches.
        for (String service : services.split(":")) {
            if (kernel.equals(ComponentName.unflattenFromString(service))) {
                return true;
            }
        }
        return false;
    }

    /**
     * 悬浮窗权限: granted by default below API 23.
     */
    public static boolean checkSystemAlterWindow(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.canDrawOverlays(context);
        }
        return true;
    }

    /**
     * Opens this app's overlay permission page; the caller rereads the state in onResume.
     */
    public static void gotoPermission(Activity activity) {
        // Below API 23 nothing is launched, in line with checkSystemAlterWindow treating the
        // overlay as granted there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + activity.getPackageName()));
            activity.startActivity(intent);
        }
    }
}
