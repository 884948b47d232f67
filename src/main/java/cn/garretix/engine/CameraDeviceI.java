/*
 * Operations shared by the Camera and camera2 backends: open chooses a camera by index or by
 * facing, setters return false when the camera lacks the option, and sizes and frame-rate ranges
 * are chosen by index into their supported lists.
 */
package cn.garretix.engine;

import android.content.Context;

interface CameraDeviceI {
    boolean isCamera2();

    boolean open(Context context, int id, boolean isIndex);

    boolean start();

    boolean stopAndClose();

    void setCameraDeviceRawPointer(long ptr);

    int getIndex();

    boolean isFrontFacing();

    int getCameraOrientation();

    int getSizeWidth();

    int getSizeHeight();

    int getNumSupportedSize();

    int getSupportedSizeWidth(int idx);

    int getSupportedSizeHeight(int idx);

    boolean setSize(int width, int height);

    int getNumSupportedFrameRateRange();

    float getSupportedFrameRateRangeLower(int index);

    float getSupportedFrameRateRangeUpper(int index);

    /**
     * Index in the supported list, or -1.
     */
    int getFrameRateRange();

    boolean setFrameRateRange(int index);

    boolean setFlashTorchMode(boolean on);

    boolean setFocusMode(int focusMode);

    boolean autoFocus();
}
