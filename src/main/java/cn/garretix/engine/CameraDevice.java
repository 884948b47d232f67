/*
 * Presents one camera behind a single facade that delegates to one of two backend implementations.
 * open() picks the backend by type and reuses the current object only when it is already of the
 * requested API kind. Most getters and setters forward to it, returning 0, false or -1 when no
 * backend exists yet. Torch and focus requests made before any open() are stored and replayed once
 * the next start() succeeds. A static helper asks for the camera permission at runtime and reports
 * the result to native code under the caller's instance id.
 */
package cn.garretix.engine;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import java.util.ArrayList;

class CameraDevice {
    private static final String TAG = "GarreTix";

    /**
     * Null only until the first open(); nothing here resets it, so the deferred torch and focus
     * handling below only matters before that first open.
     */
    private CameraDeviceI mCamera = null;

    /**
     * Pending settings that start() consumes; each flag is cleared once it has been applied.
     */
    private boolean setTorchOnWhenStart = false;
    private boolean setFocusWhenStart = false;
    private int setFocusValue;

    /**
     * When no backend exists the pointer is dropped, not stored.
     */
    private void setCameraDeviceRawPointer(long ptr) {
        if (mCamera != null) {
            mCamera.setCameraDeviceRawPointer(ptr);
        }
    }

    public boolean open(Context context, int id, boolean isIndex, int type) {
        // The previous device is closed before the backend may be reused or replaced, so at most
        // one device is held open.
        if (mCamera != null) {
            mCamera.stopAndClose();
        }

        switch (type) {
            case 1:
                Log.d(TAG, "Camera2 selected");
                // Type 1 after an earlier type 1 keeps the same object, while type 1 after type 0
                // builds a new Camera2 backend.
                if (mCamera == null || !mCamera.isCamera2()) {
                    mCamera = new CameraDeviceCamera2();
                }
                break;
            case 0:
            // Any type other than 1, for example 7, falls through to the Camera1 backend.
            default:
                Log.d(TAG, "Camera1 selected");
                if (mCamera == null || mCamera.isCamera2()) {
                    mCamera = new CameraDeviceCamera();
                }
                break;
        }

        return mCamera.open(context, id, isIndex);
    }

    public boolean start() {
        if (mCamera != null) {
            boolean status = mCamera.start();
            // A failed start leaves the pending flags set, so the next successful start still
            // applies them; focus is applied before torch.
            if (status) {
                if (setFocusWhenStart) {
                    mCamera.setFocusMode(setFocusValue);
                    setFocusWhenStart = false;
                }
                if (setTorchOnWhenStart) {
                    mCamera.setFlashTorchMode(true);
                    setTorchOnWhenStart = false;
                }
            }
            return status;
        } else {
            return false;
        }
    }

    public boolean stopAndClose() {
        return (mCamera != null) ? mCamera.stopAndClose() : false;
    }

    public int getIndex() {
        return (mCamera != null) ? mCamera.getIndex() : 0;
    }

    public boolean isFrontFacing() {
        return (mCamera != null) ? mCamera.isFrontFacing() : false;
    }

    public int getCameraOrientation() {
        return (mCamera != null) ? mCamera.getCameraOrientation() : 0;
    }

    public int getSizeWidth() {
        return (mCamera != null) ? mCamera.getSizeWidth() : 0;
    }

    public int getSizeHeight() {
        return (mCamera != null) ? mCamera.getSizeHeight() : 0;
    }

    public int getNumSupportedSize() {
        return (mCamera != null) ? mCamera.getNumSupportedSize() : 0;
    }

    public int getSupportedSizeWidth(int idx) {
        return (mCamera != null) ? mCamera.getSupportedSizeWidth(idx) : 0;
    }

    public int getSupportedSizeHeight(int idx) {
        return (mCamera != null) ? mCamera.getSupportedSizeHeight(idx) : 0;
    }

    public boolean setSize(int width, int height) {
        return (mCamera != null) ? mCamera.setSize(width, height) : false;
    }

    public int getNumSupportedFrameRateRange() {
        return (mCamera != null) ? mCamera.getNumSupportedFrameRateRange() : 0;
    }

    public float getSupportedFrameRateRangeLower(int index) {
        return (mCamera != null) ? mCamera.getSupportedFrameRateRangeLower(index) : 0;
    }

    public float getSupportedFrameRateRangeUpper(int index) {
        return (mCamera != null) ? mCamera.getSupportedFrameRateRangeUpper(index) : 0;
    }

    public int getFrameRateRange() {
        // -1 separates "no backend" from a valid range index of 0.
        return (mCamera != null) ? mCamera.getFrameRateRange() : -1;
    }

    public boolean setFrameRateRange(int index) {
        return (mCamera != null) ? mCamera.setFrameRateRange(index) : false;
    }

    public boolean setFlashTorchMode(boolean on) {
        if (mCamera != null) {
            return mCamera.setFlashTorchMode(on);
        } else {
            // remembered and applied in start()
            setTorchOnWhenStart = on ;
            // Returns false even though the request was stored; passing false cancels an earlier
            // pending torch-on.
            return false;
        }
    }

    public boolean setFocusMode(int focusMode) {
        if (mCamera != null) {
            return mCamera.setFocusMode(focusMode);
        } else {
            // remembered and applied in start()
            setFocusWhenStart = true;
            setFocusValue = focusMode;
            return false;
        }
    }

    public boolean autoFocus() {
        return (mCamera != null) ? mCamera.autoFocus() : false;
    }

    @TargetApi(Build.VERSION_CODES.M)
    public static void requestPermissions(final long instanceId) {
        // Before Android M, permissions are granted at install, so success (status 0) is reported
        // at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            final Activity context = GarreTix.getInitializeActivity().get();
            // Status 2 with "ContextMiss" is reported when no activity is available to ask from.
            if (null == context) {
                onPermissionCallback(instanceId, 2, "ContextMiss");
                return;
            }

            ArrayList<String> permission = new ArrayList<String>();
            boolean camera = (context.checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED);
            if (!camera) {
                permission.add(Manifest.permission.CAMERA);
            }
            // If the camera permission is already held, no fragment is created and status 0 is
            // reported directly.
            if (permission.size() == 0) {
                onPermissionCallback(instanceId, 0, "");
                return;
            }

            String[] permissions = new String[permission.size()];
            permission.toArray(permissions);

            FragmentManager fragmentManager = context.getFragmentManager();
            PermissionFragment.PermissionCallback callback = new PermissionFragment.PermissionCallback()
            {
                @Override
                public void callback(long instanceId, int status, String msg) {
                    onPermissionCallback(instanceId, status, msg);
                }
            };

            Fragment request = PermissionFragment.newInstance(instanceId, permissions, callback, fragmentManager);
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            // Container id 0 adds the fragment without attaching it to any view; it exists only to
            // run the permission request.
            fragmentTransaction.add(0, request);
            fragmentTransaction.commit();
        }
        else {
            onPermissionCallback(instanceId, 0, "");
        }
    }

    /**
     * Status 0 is sent for a grant or on pre-M devices and 2 for a missing activity; any other
     * value comes from the fragment's callback.
     */
    private static native void onPermissionCallback(long instanceId, int status, String msg);

    /**
     * Integer codes for which way the camera faces.
     */
    public class Device {
        public static final int Unknown = 0;
        public static final int Back = 1;
        public static final int Front = 2;
    }

    /**
     * Codes for setFocusMode; the value 1 is not defined here.
     */
    public class FocusMode {
        public static final int Normal = 0;
        public static final int Continousauto = 2;
        public static final int Infinity = 3;
        public static final int Macro = 4;
        public static final int Medium = 5;
        public static final int None = -1;
    }
}
