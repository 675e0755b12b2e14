// Stand-in for XXPermissions' IPermission (library not served by any registry): a permission identified by its Android name.
package com.hjq.permissions.permission.base;

/** One permission the app can ask for. */
public interface IPermission {

    /** The android.Manifest.permission name. */
    String getPermissionName();
}
