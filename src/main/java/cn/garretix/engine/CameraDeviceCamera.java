/*
 * Drives a camera through the older android.hardware.Camera API for the engine. open() walks the
 * cameras and opens the first one that isWanted accepts. The getters and setters each read, and
 * the setters write back, a fresh Parameters copy. start() begins a preview whose callback passes
 * every NV21 frame, with the size read at start, to the native onFrame under the pointer set by
 * setCameraDeviceRawPointer. Order matters: open before anything that touches mCamera, size and
 * frame-rate settings before start, and stopAndClose to release; isWanted, nearestSize and onFrame
 * are shared with the camera2 backend.
 */
package cn.garretix.engine;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.Camera.Parameters;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

class CameraDeviceCamera implements CameraDeviceI, Camera.PreviewCallback {
    // The camera's focus mode for each CameraDevice.FocusMode, by its value.
    private static final String[] FOCUS_MODES = {Parameters.FOCUS_MODE_AUTO, null, Parameters.FOCUS_MODE_CONTINUOUS_VIDEO,
            Parameters.FOCUS_MODE_INFINITY, Parameters.FOCUS_MODE_MACRO, Parameters.FOCUS_MODE_FIXED};

    /**
     * Package-visible; null before open and after stopAndClose, and every accessor except the
     * CameraInfo ones dereferences it.
     */
    Camera mCamera = null;
    private final Camera.CameraInfo mInfo = new Camera.CameraInfo();
    /**
     * After open this is the index of the opened camera, or Camera.getNumberOfCameras() when none
     * matched.
     */
    private int mIndex;
    private Camera.Size mSize;
    /**
     * Volatile because setCameraDeviceRawPointer writes it while the preview callback, which may
     * run on another thread, reads it; 0 means frames are dropped.
     */
    private volatile long mPtr = 0;

    public boolean isCamera2() {
        return false;
    }

    public boolean open(Context context, int id, boolean isIndex) {
        // getCameraInfo fills mInfo before isWanted runs, because isFrontFacing reads it; the
        // first match wins, and a failing Camera.open returns false without trying later cameras.
        for (mIndex = 0; mIndex < Camera.getNumberOfCameras(); mIndex++) {
            Camera.getCameraInfo(mIndex, mInfo);
            if (isWanted(id, isIndex, mIndex, isFrontFacing())) {
                try {
                    mCamera = Camera.open(mIndex);
                    return true;
                } catch (RuntimeException e) {
                    return false;
                }
            }
        }
        return false;
    }

    // Whether camera index is the one asked for: by index, or by facing (a CameraDevice.Device).
    static boolean isWanted(int id, boolean isIndex, int index, boolean front) {
        // With isIndex false and id Unknown, every camera matches, so the first one is taken; id
        // Front accepts only a camera whose info says front-facing.
        return isIndex ? index == id : (id == CameraDevice.Device.Unknown || id == (front ? CameraDevice.Device.Front : CameraDevice.Device.Back));
    }

    // The supported size nearest to width x height; -1 when there is none.
    static int nearestSize(CameraDeviceI camera, int width, int height) {
        int best = -1;
        // Distance is |dw| + |dh|, and the strict < keeps the earlier index on ties; e.g. 300x200
        // against 320x240 and 640x480 gives 60 and 620, so index 0. An empty list returns -1.
        for (int i = 0, distance = Integer.MAX_VALUE; i < camera.getNumSupportedSize(); i++) {
            int d = Math.abs(camera.getSupportedSizeWidth(i) - width) + Math.abs(camera.getSupportedSizeHeight(i) - height);
            if (d < distance) {
                distance = d;
                best = i;
            }
        }
        return best;
    }

    public boolean start() {
        // Read once here and used as the width and height of every frame in onPreviewFrame.
        mSize = parameters().getPreviewSize();
        try {
            // startPreview needs a preview target; a SurfaceTexture that nothing draws serves, so
            // frames still reach the callback.
            mCamera.setPreviewTexture(new SurfaceTexture(0));
            mCamera.setPreviewCallback(this);
            mCamera.startPreview();
            return true;
        } catch (IOException | RuntimeException e) {
            return false;
        }
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // Copied to a local so the zero check and the call use the same value even if the pointer
        // changes meanwhile.
        long ptr = mPtr;
        if (ptr != 0) {
            onFrame(ptr, data, mSize.width, mSize.height);
        }
    }

    // Hands either backend's frame (NV21) to the engine object behind ptr.
    static native void onFrame(long ptr, byte[] data, int width, int height);

    public boolean stopAndClose() {
        if (mCamera == null) {
            return false;
        }
        // release also stops the preview; once mCamera is null, later calls just return false.
        mCamera.release();
        mCamera = null;
        return true;
    }

    public void setCameraDeviceRawPointer(long ptr) {
        mPtr = ptr;
    }

    public int getIndex() {
        return mIndex;
    }

    public boolean isFrontFacing() {
        return mInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
    }

    public int getCameraOrientation() {
        return mInfo.orientation;
    }

    /**
     * getParameters hands out a new Parameters object each call, so a setter edits one object and
     * writes it back with setParameters; edits that are not written back change nothing.
     */
    private Parameters parameters() {
        return mCamera.getParameters();
    }

    public int getSizeWidth() {
        return parameters().getPreviewSize().width;
    }

    public int getSizeHeight() {
        return parameters().getPreviewSize().height;
    }

    public int getNumSupportedSize() {
        return parameters().getSupportedPreviewSizes().size();
    }

    public int getSupportedSizeWidth(int idx) {
        return parameters().getSupportedPreviewSizes().get(idx).width;
    }

    public int getSupportedSizeHeight(int idx) {
        return parameters().getSupportedPreviewSizes().get(idx).height;
    }

    public boolean setSize(int width, int height) {
        int idx = nearestSize(this, width, height);
        Parameters parameters = parameters();
        if (idx < 0) {
            return false;
        }
        parameters.setPreviewSize(getSupportedSizeWidth(idx), getSupportedSizeHeight(idx));
        mCamera.setParameters(parameters);
        return true;
    }

    private List<int[]> ranges() {
        return parameters().getSupportedPreviewFpsRange();
    }

    public int getNumSupportedFrameRateRange() {
        return ranges().size();
    }

    // The camera gives frame rates times 1000.
    public float getSupportedFrameRateRangeLower(int index) {
        // e.g. a minimum of 15000 gives 15.0.
        return ranges().get(index)[Parameters.PREVIEW_FPS_MIN_INDEX] / 1000f;
    }

    public float getSupportedFrameRateRangeUpper(int index) {
        return ranges().get(index)[Parameters.PREVIEW_FPS_MAX_INDEX] / 1000f;
    }

    public int getFrameRateRange() {
        int[] current = new int[2];
        parameters().getPreviewFpsRange(current);
        List<int[]> ranges = ranges();
        // Arrays.equals compares the current min and max pair with each supported pair; -1 when
        // the current range is not in the list.
        for (int i = 0; i < ranges.size(); i++) {
            if (Arrays.equals(ranges.get(i), current)) {
                return i;
            }
        }
        return -1;
    }

    public boolean setFrameRateRange(int index) {
        List<int[]> ranges = ranges();
        Parameters parameters = parameters();
        if (index < 0 || index >= ranges.size()) {
            return false;
        }
        parameters.setPreviewFpsRange(ranges.get(index)[Parameters.PREVIEW_FPS_MIN_INDEX], ranges.get(index)[Parameters.PREVIEW_FPS_MAX_INDEX]);
        mCamera.setParameters(parameters);
        return true;
    }

    public boolean setFlashTorchMode(boolean on) {
        Parameters parameters = parameters();
        List<String> modes = parameters.getSupportedFlashModes();
        // A null list or one without torch gives false for both on and off.
        if (modes == null || !modes.contains(Parameters.FLASH_MODE_TORCH)) {
            return false;
        }
        parameters.setFlashMode(on ? Parameters.FLASH_MODE_TORCH : Parameters.FLASH_MODE_OFF);
        mCamera.setParameters(parameters);
        return true;
    }

    public boolean setFocusMode(int focusMode) {
        Parameters parameters = parameters();
        // Values outside the table, value 1 whose entry is null, and modes the camera does not
        // list are all refused.
        String mode = (focusMode >= 0 && focusMode < FOCUS_MODES.length) ? FOCUS_MODES[focusMode] : null;
        if (mode == null || !parameters.getSupportedFocusModes().contains(mode)) {
            return false;
        }
        parameters.setFocusMode(mode);
        mCamera.setParameters(parameters);
        return true;
    }

    public boolean autoFocus() {
        try {
            // No callback is passed, so the focus outcome is not reported; an exception from the
            // camera gives false.
            mCamera.autoFocus(null);
            return true;
        } catch (RuntimeException e) {
            return false;
        }
    }
}
