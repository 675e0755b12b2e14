// Stand-in for XXPermissions (library not served by any registry): requests permissions through Android's own API and a headless androidx Fragment.
package com.hjq.permissions;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.hjq.permissions.permission.base.IPermission;

import java.util.ArrayList;
import java.util.List;

/**
 * Runtime permissions are asked with requestPermissions; all-files access (MANAGE_EXTERNAL_STORAGE)
 * opens its settings page. The outcome is read back from the system when the user returns.
 */
public final class XXPermissions {

    private final Context context;
    private final List<IPermission> permissions = new ArrayList<>();

    private XXPermissions(Context context) {
        this.context = context;
    }

    public static XXPermissions with(Context context) {
        return new XXPermissions(context);
    }

    public XXPermissions permission(IPermission permission) {
        permissions.add(permission);
        return this;
    }

    /** Reports at once when everything is already granted; otherwise asks through the FragmentActivity. */
    public void request(OnPermissionCallback callback) {
        List<IPermission> granted = new ArrayList<>();
        List<IPermission> denied = new ArrayList<>();
        split(context, permissions, granted, denied);
        if (denied.isEmpty()) {
            callback.onPermissionResult(granted, denied);
            return;
        }
        RequestFragment fragment = new RequestFragment();
        fragment.permissions = new ArrayList<>(permissions);
        fragment.callback = callback;
        findActivity(context).getSupportFragmentManager()
                .beginTransaction()
                .add(fragment, RequestFragment.class.getName())
                .commitAllowingStateLoss();
    }

    public static boolean isGrantedPermission(Context context, IPermission permission) {
        if (isAllFiles(permission)) {
            return Environment.isExternalStorageManager();
        }
        return ContextCompat.checkSelfPermission(context, permission.getPermissionName())
                == PackageManager.PERMISSION_GRANTED;
    }

    /** True when a denied runtime permission in the list can no longer be asked for (denied and no rationale). */
    public static boolean isDoNotAskAgainPermissions(Activity activity, List<IPermission> permissions) {
        for (IPermission permission : permissions) {
            if (!isAllFiles(permission)
                    && !isGrantedPermission(activity, permission)
                    && !ActivityCompat.shouldShowRequestPermissionRationale(activity, permission.getPermissionName())) {
                return true;
            }
        }
        return false;
    }

    /** Opens this app's details page in Settings. */
    public static void startPermissionActivity(Activity activity) {
        startPermissionActivity(activity, new ArrayList<>());
    }

    /** Opens the all-files page when that permission is in the list, otherwise the app's details page. */
    public static void startPermissionActivity(Activity activity, List<IPermission> permissions) {
        for (IPermission permission : permissions) {
            if (isAllFiles(permission)) {
                try {
                    activity.startActivity(allFilesIntent(activity));
                    return;
                } catch (ActivityNotFoundException ignored) {
                    break;
                }
            }
        }
        activity.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageUri(activity)));
    }

    private static boolean isAllFiles(IPermission permission) {
        return Manifest.permission.MANAGE_EXTERNAL_STORAGE.equals(permission.getPermissionName());
    }

    private static Intent allFilesIntent(Context context) {
        return new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, packageUri(context));
    }

    private static Uri packageUri(Context context) {
        return Uri.parse("package:" + context.getPackageName());
    }

    private static void split(Context context, List<IPermission> all, List<IPermission> granted, List<IPermission> denied) {
        for (IPermission permission : all) {
            (isGrantedPermission(context, permission) ? granted : denied).add(permission);
        }
    }

    private static FragmentActivity findActivity(Context context) {
        while (context instanceof ContextWrapper) {
            if (context instanceof FragmentActivity) {
                return (FragmentActivity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        throw new IllegalArgumentException("XXPermissions needs a FragmentActivity to request permissions");
    }

    /**
     * Headless fragment that runs one request: runtime permissions first, then the all-files settings
     * page if still needed, then reports and removes itself. Public only so FragmentManager can
     * re-create it; a re-created instance has no callback and just removes itself.
     */
    public static final class RequestFragment extends Fragment {

        private static final int CODE_RUNTIME = 1;
        private static final int CODE_ALL_FILES = 2;

        List<IPermission> permissions;
        OnPermissionCallback callback;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            if (callback == null) {
                remove();
                return;
            }
            // Keeps the callback across configuration changes while the system dialog is up.
            setRetainInstance(true);
            List<String> runtime = new ArrayList<>();
            for (IPermission permission : permissions) {
                if (!isAllFiles(permission) && !isGrantedPermission(requireContext(), permission)) {
                    runtime.add(permission.getPermissionName());
                }
            }
            if (runtime.isEmpty()) {
                requestAllFilesOrFinish();
            } else {
                requestPermissions(runtime.toArray(new String[0]), CODE_RUNTIME);
            }
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] names, int[] grantResults) {
            if (requestCode == CODE_RUNTIME) {
                requestAllFilesOrFinish();
            }
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            if (requestCode == CODE_ALL_FILES) {
                finish();
            }
        }

        private void requestAllFilesOrFinish() {
            for (IPermission permission : permissions) {
                if (isAllFiles(permission) && !isGrantedPermission(requireContext(), permission)) {
                    try {
                        startActivityForResult(allFilesIntent(requireContext()), CODE_ALL_FILES);
                        return;
                    } catch (ActivityNotFoundException ignored) {
                        break;
                    }
                }
            }
            finish();
        }

        private void finish() {
            List<IPermission> granted = new ArrayList<>();
            List<IPermission> denied = new ArrayList<>();
            split(requireContext(), permissions, granted, denied);
            OnPermissionCallback result = callback;
            callback = null;
            remove();
            if (result != null) {
                result.onPermissionResult(granted, denied);
            }
        }

        private void remove() {
            getParentFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
        }
    }
}
