// Stand-in for XXPermissions' OnPermissionCallback (library not served by any registry): receives a request's outcome.
package com.hjq.permissions;

import com.hjq.permissions.permission.base.IPermission;

import java.util.List;

/** Called once per request, on the main thread; deniedList is empty when everything was granted. */
public interface OnPermissionCallback {

    void onPermissionResult(List<IPermission> grantedList, List<IPermission> deniedList);
}
