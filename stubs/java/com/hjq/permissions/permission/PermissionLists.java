// Stand-in for XXPermissions' PermissionLists (library not served by any registry): factories for the permissions the app asks for.
package com.hjq.permissions.permission;

import android.Manifest;
import android.os.Build;

import com.hjq.permissions.permission.base.IPermission;

/** Factories; each maps to the permission the running Android version actually grants. */
public final class PermissionLists {

    private PermissionLists() {
    }

    /** All-files access; before Android 11 that was write access to external storage. */
    public static IPermission getManageExternalStoragePermission() {
        return new Named(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                ? Manifest.permission.MANAGE_EXTERNAL_STORAGE
                : Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** Reading images; before Android 13 that was read access to external storage. */
    public static IPermission getReadMediaImagesPermission() {
        return new Named(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                ? Manifest.permission.READ_MEDIA_IMAGES
                : Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    public static IPermission getCameraPermission() {
        return new Named(Manifest.permission.CAMERA);
    }

    private static final class Named implements IPermission {
        private final String name;

        Named(String name) {
            this.name = name;
        }

        @Override
        public String getPermissionName() {
            return name;
        }

        @Override
        public String toString() {
            return name;
        }
    }
}
