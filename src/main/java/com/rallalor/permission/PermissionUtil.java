/*
 * Requests runtime permissions through a Fragment with no interface that is added to the activity.
 * requestPermissions drops permissions already granted and calls onGranted at once if none remain.
 * Otherwise the fragment asks for the rest in onStart. When the result arrives, it sorts refusals
 * by whether a rationale should be shown, reports them and removes itself.
 */
package com.rallalor.permission;

import android.content.pm.PackageManager;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * 通过一个无界面的 Fragment 申请权限并分拣结果
 */
public class PermissionUtil {
    private static final String TAG = "PermissionUtil";
    private static final int REQUEST_CODE = 1;

    private final FragmentActivity activity;

    public PermissionUtil(FragmentActivity activity) {
        this.activity = activity;
    }

    public void requestPermissions(String[] permissions, PermissionListener listener) {
        List<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            listener.onGranted();
            return;
        }
        PermissionFragment fragment = new PermissionFragment();
        fragment.listener = listener;
        fragment.permissions = missing.toArray(new String[0]);
        // commitNow attaches the fragment right away, so its onStart runs as soon as the activity
        // is started; it throws if the activity has already saved its state.
        activity.getSupportFragmentManager().beginTransaction().add(fragment, TAG).commitNow();
    }

    public static class PermissionFragment extends Fragment {
        PermissionListener listener;
        String[] permissions;

        @Override
        public void onStart() {
            super.onStart();
            if (permissions != null) {
                requestPermissions(permissions, REQUEST_CODE);
                // onStart runs again on every return to the foreground, so clearing the array
                // makes the fragment ask only once.
                permissions = null;
            }
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
            if (requestCode != REQUEST_CODE || listener == null) {
                return;
            }
            List<String> denied = new ArrayList<>();
            List<String> rationale = new ArrayList<>();
            for (int i = 0; i < permissions.length; i++) {
                if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    continue;
                }
                // A refusal with a rationale is one the user can still be asked about again; any
                // other refusal counts as denied.
                if (shouldShowRequestPermissionRationale(permissions[i])) {
                    rationale.add(permissions[i]);
                } else {
                    denied.add(permissions[i]);
                }
            }
            // onGranted is called only when no permission in the result was refused.
            if (denied.isEmpty() && rationale.isEmpty()) {
                listener.onGranted();
            }
            if (!denied.isEmpty()) {
                listener.onDenied(denied);
            }
            if (!rationale.isEmpty()) {
                listener.onShouldShowRationale(rationale);
            }
            // commitAllowingStateLoss lets the removal go through even after the activity has
            // saved its state.
            getParentFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
        }
    }
}
