/*
 * Runs one permission request round for a fragment. requestPermissions calls onGranted at once if
 * every permission is held. Otherwise it keeps the callback in a static field and asks the system.
 * The fragment's answer returns through onRequestPermissionsResult, which clears the field and
 * calls onGranted or onDenied. One callback is held at a time, and a new request replaces it.
 */
package common.library.app.utils;

import android.Manifest;
import android.app.Fragment;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Process;
import android.widget.Toast;

public final class PermissionUtils {

    public static final String[] LOCATION_PERMISSIONS = {
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

    /**
     * The only request code this class uses; answers that carry any other code are ignored.
     */
    private static final int REQUEST_CODE = 1001;
    /** The callback of the request that the user has yet to answer. */
    private static OnPermissionCallback pending;

    public interface OnPermissionCallback {
        void onGranted();

        void onDenied();
    }

    private PermissionUtils() {
    }

    public static boolean hasPermission(Context context, String permission) {
        // Passing this process's pid and uid makes checkPermission check this app itself.
        return context.checkPermission(permission, Process.myPid(), Process.myUid()) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Calls onGranted at once when all are granted; otherwise shows the tip and asks through the
     * fragment, whose answer reaches onRequestPermissionsResult.
     */
    public static void requestPermissions(Fragment fragment, String[] permissions, String tip, OnPermissionCallback callback) {
        for (String permission : permissions) {
            // The first missing permission triggers a request for the whole array, including
            // permissions already held.
            if (!hasPermission(fragment.getActivity(), permission)) {
                Toast.makeText(fragment.getActivity(), tip, Toast.LENGTH_SHORT).show();
                pending = callback;
                fragment.requestPermissions(permissions, REQUEST_CODE);
                return;
            }
        }
        callback.onGranted();
    }

    public static void onRequestPermissionsResult(int requestCode, int[] grantResults) {
        OnPermissionCallback callback = pending;
        if (requestCode != REQUEST_CODE || callback == null) {
            return;
        }
        pending = null;
        // An empty result array, which the system gives when the request is interrupted, counts as
        // denied, as does any single denial.
        boolean granted = grantResults.length > 0;
        for (int result : grantResults) {
            granted &= result == PackageManager.PERMISSION_GRANTED;
        }
        if (granted) {
            callback.onGranted();
        } else {
            callback.onDenied();
        }
    }
}
