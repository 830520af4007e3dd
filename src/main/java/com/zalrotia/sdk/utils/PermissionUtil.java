/*
 * Checks runtime permissions and asks for the missing ones through a fluent request object. with
 * creates the object, and request, onAnyDenied and onAllGranted fill it in. ask compares the list
 * with what is already granted. It then either runs the success callback at once or sends a system
 * request tagged with REQUEST_CODE. The later result is sorted into exactly one of the two
 * callbacks.
 */
package com.zalrotia.sdk.utils;

import android.content.Context;
import android.content.pm.PackageManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * Runtime permissions: a check, and a request whose outcome goes to one of two callbacks. The
 * activity must forward its onRequestPermissionsResult to the returned PermissionRequestObject.
 */
public class PermissionUtil {

    /**
     * Marks results as belonging to this utility; onRequestPermissionsResult ignores results that
     * carry any other code.
     */
    private static final int REQUEST_CODE = 0x5157;

    public static boolean checkPermissions(Context context, String[] permissions) {
        // An empty array has nothing denied, so it gives true.
        return denied(context, permissions).isEmpty();
    }

    public static PermissionRequestObject with() {
        return new PermissionRequestObject();
    }

    /**
     * Collects the permissions that are not granted, in input order.
     */
    private static List<String> denied(Context context, String[] permissions) {
        List<String> denied = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                denied.add(permission);
            }
        }
        return denied;
    }

    public interface OnAnyDenied {
        void onDenied(List<String> denied);
    }

    /** Builder and pending request in one. */
    public static class PermissionRequestObject {
        /**
         * Empty by default, so ask with no request finds nothing missing and goes straight to
         * onAllGranted.
         */
        private String[] permissions = new String[0];
        private OnAnyDenied onAnyDenied;
        private Runnable onAllGranted;

        public PermissionRequestObject request(String... permissions) {
            this.permissions = permissions;
            return this;
        }

        public PermissionRequestObject onAnyDenied(OnAnyDenied onAnyDenied) {
            this.onAnyDenied = onAnyDenied;
            return this;
        }

        public PermissionRequestObject onAllGranted(Runnable onAllGranted) {
            this.onAllGranted = onAllGranted;
            return this;
        }

        /** Asks for the missing permissions; with none missing, onAllGranted runs at once. */
        public PermissionRequestObject ask(AppCompatActivity activity) {
            List<String> missing = denied(activity, permissions);
            if (missing.isEmpty()) {
                // Runs synchronously on the caller's thread, before ask returns.
                onAllGranted.run();
            } else {
                // Only the missing permissions are requested. The answer arrives later through the
                // activity's onRequestPermissionsResult.
                ActivityCompat.requestPermissions(activity, missing.toArray(new String[0]), REQUEST_CODE);
            }
            return this;
        }

        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            if (requestCode != REQUEST_CODE) {
                return;
            }
            List<String> denied = new ArrayList<>();
            // grantResults runs in step with permissions, so each result belongs to the name at
            // the same index.
            for (int i = 0; i < permissions.length; i++) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    denied.add(permissions[i]);
                }
            }
            // An interrupted request comes back with empty arrays and counts as denied.
            if (denied.isEmpty() && permissions.length > 0) {
                onAllGranted.run();
            } else {
                // Example: asking for camera and audio with audio refused gives onDenied with
                // [audio]; an interrupted request gives onDenied with an empty list.
                onAnyDenied.onDenied(denied);
            }
        }
    }
}
