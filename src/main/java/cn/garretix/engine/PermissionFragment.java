/*
 * Requests the given permissions as soon as it is created, reports the outcome through
 * PermissionCallback tagged with its instanceId, and then removes itself through the
 * FragmentManager passed to newInstance.
 */
package cn.garretix.engine;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.pm.PackageManager;
import android.os.Bundle;

public class PermissionFragment extends Fragment {
    public interface PermissionCallback {
        void callback(long instanceId, int status, String msg);
    }

    private long mInstanceId;
    private String[] mPermissions;
    private PermissionCallback mCallback;
    private FragmentManager mFragmentManager;

    public static PermissionFragment newInstance(long instanceId, String[] permissions, PermissionCallback callback, FragmentManager fragmentManager) {
        PermissionFragment fragment = new PermissionFragment();
        fragment.mInstanceId = instanceId;
        fragment.mPermissions = permissions;
        fragment.mCallback = callback;
        fragment.mFragmentManager = fragmentManager;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onRequestPermissionsResult does not check request code 1.
        requestPermissions(mPermissions, 1);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Empty when the request was cancelled.
        boolean granted = grantResults.length > 0;
        for (int result : grantResults) {
            granted &= (result == PackageManager.PERMISSION_GRANTED);
        }
        // Status 0 with an empty message only when every result is granted; any denial, e.g.
        // {GRANTED, DENIED}, or an empty array gives 1 and "PermissionDenied".
        mCallback.callback(mInstanceId, granted ? 0 : 1, granted ? "" : "PermissionDenied");
        // Each request therefore adds and then drops its own fragment.
        mFragmentManager.beginTransaction().remove(this).commit();
    }
}
