/*
 * Answers whether this app holds one permission, by delegating to PermissionUtils.hasPermission.
 */
package common.framework.permission;

import android.content.Context;

import common.library.app.utils.PermissionUtils;

public final class PermissionHelper {

    private PermissionHelper() {
    }

    public static boolean isGranted(Context context, String permission) {
        return PermissionUtils.hasPermission(context, permission);
    }
}
