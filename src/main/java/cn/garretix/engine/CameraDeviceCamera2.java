/*
 * Drives a camera through the camera2 API behind the same interface as the Camera backend. open()
 * finds the camera by its position in the id list, opens it on a dedicated HandlerThread and
 * blocks up to 5 seconds for the answer. It then builds one preview CaptureRequest.Builder that
 * holds every setting and picks the size nearest 640x480. start() creates a YUV_420_888
 * ImageReader of that size and a capture session, then sends the builder as a repeating request;
 * each image is repacked into NV21 and handed to the native onFrame under the pointer from
 * setCameraDeviceRawPointer. Setters called before start only change the builder; after start they
 * resend it.
 */
package cn.garretix.engine;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Range;
import android.util.Size;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

class CameraDeviceCamera2 implements CameraDeviceI {
    // The CONTROL_AF_MODE of each CameraDevice.FocusMode, by its value.
    private static final int[] AF_MODES = {CaptureRequest.CONTROL_AF_MODE_AUTO, -1, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO,
            CaptureRequest.CONTROL_AF_MODE_OFF, CaptureRequest.CONTROL_AF_MODE_MACRO, CaptureRequest.CONTROL_AF_MODE_OFF};

    /**
     * Device, session and image callbacks, plus captures, all run on this thread's looper; it is
     * created in open and quit in stopAndClose or when opening fails.
     */
    private HandlerThread mThread;
    Handler mHandler;
    private CameraCharacteristics mCharacteristics;
    private android.hardware.camera2.CameraDevice mDevice = null;
    private CaptureRequest.Builder mRequest;
    private CameraCaptureSession mSession = null;
    ImageReader mReader = null;
    private Size[] mSizes;
    private Size mSize;
    /**
     * Plain frames per second, unlike the Camera backend's values times 1000.
     */
    private Range<Integer>[] mRanges;
    /**
     * Position in getCameraIdList, not the id string; equals the list length when no camera
     * matched.
     */
    private int mIndex;
    private volatile long mPtr = 0;

    public boolean isCamera2() {
        return true;
    }

    public boolean open(Context context, int id, boolean isIndex) {
        CameraManager manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        // Counted down by either onOpened or onError, so open waits for whichever comes first.
        CountDownLatch answered = new CountDownLatch(1);
        try {
            String[] ids = manager.getCameraIdList();
            for (mIndex = 0; mIndex < ids.length; mIndex++) {
                mCharacteristics = manager.getCameraCharacteristics(ids[mIndex]);
                if (CameraDeviceCamera.isWanted(id, isIndex, mIndex, isFrontFacing())) {
                    break;
                }
            }
            if (mIndex == ids.length) {
                return false;
            }
            mThread = new HandlerThread("GarreTixCamera2");
            mThread.start();
            mHandler = new Handler(mThread.getLooper());
            manager.openCamera(ids[mIndex], new android.hardware.camera2.CameraDevice.StateCallback() {
                @Override
                public void onOpened(android.hardware.camera2.CameraDevice device) {
                    mDevice = device;
                    answered.countDown();
                }

                @Override
                public void onDisconnected(android.hardware.camera2.CameraDevice device) {
                    // A disconnect is handled as an error: the device is closed and mDevice stays
                    // null, so open returns false.
                    onError(device, ERROR_CAMERA_DEVICE);
                }

                @Override
                public void onError(android.hardware.camera2.CameraDevice device, int error) {
                    device.close();
                    answered.countDown();
                }
            }, mHandler);
            // The await result is ignored; the mDevice null check covers both a timeout and an
            // error.
            answered.await(5, TimeUnit.SECONDS);
            if (mDevice == null) {
                mThread.quitSafely();
                return false;
            }
            // TEMPLATE_PREVIEW supplies the defaults, and this builder then carries every later
            // setting.
            mRequest = mDevice.createCaptureRequest(android.hardware.camera2.CameraDevice.TEMPLATE_PREVIEW);
        } catch (CameraAccessException | SecurityException | InterruptedException e) {
            return false;
        }
        // Only YUV_420_888 sizes are offered, the format start() asks the reader for.
        mSizes = mCharacteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP).getOutputSizes(ImageFormat.YUV_420_888);
        mRanges = mCharacteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES);
        // Default size; with no YUV sizes nearestSize gives -1 and open returns false.
        return setSize(640, 480);
    }

    public boolean start() {
        CountDownLatch answered = new CountDownLatch(1);
        // Uses the size from open or setSize, so a setSize after start applies only at the next
        // start; maxImages is 2, and onImageAvailable closes each image so the slots free up.
        mReader = ImageReader.newInstance(mSize.getWidth(), mSize.getHeight(), ImageFormat.YUV_420_888, 2);
        mReader.setOnImageAvailableListener(this::onImageAvailable, mHandler);
        // The surface must be both a session output and a request target, or the repeating request
        // yields no images.
        mRequest.addTarget(mReader.getSurface());
        try {
            mDevice.createCaptureSession(Arrays.asList(mReader.getSurface()), new CameraCaptureSession.StateCallback() {
                @Override
                public void onConfigured(CameraCaptureSession session) {
                    mSession = session;
                    answered.countDown();
                }

                @Override
                public void onConfigureFailed(CameraCaptureSession session) {
                    answered.countDown();
                }
            }, mHandler);
            // On timeout or onConfigureFailed, mSession stays null and start returns false; on
            // success, send(true) starts the preview with every setting made so far.
            answered.await(5, TimeUnit.SECONDS);
        } catch (CameraAccessException | InterruptedException e) {
            return false;
        }
        return mSession != null && send(true);
    }

    // Sends the settings to the running preview; before start() they wait.
    private boolean send(boolean repeating) {
        try {
            // With no session nothing is sent and true is still returned, so setters succeed
            // before start and their values go out from start(). Repeating replaces the running
            // request; a single capture serves the one-off focus trigger.
            if (repeating && mSession != null) {
                mSession.setRepeatingRequest(mRequest.build(), null, mHandler);
            } else if (mSession != null) {
                mSession.capture(mRequest.build(), null, mHandler);
            }
            return true;
        } catch (CameraAccessException e) {
            return false;
        }
    }

    private void onImageAvailable(ImageReader reader) {
        long ptr = mPtr;
        // acquireLatestImage skips older queued images; try-with-resources closes the image even
        // when it is dropped for a zero pointer.
        try (Image image = reader.acquireLatestImage()) {
            if (image == null || ptr == 0) {
                return;
            }
            int width = image.getWidth();
            int height = image.getHeight();
            // NV21: the Y plane, then V and U interleaved at half resolution.
            byte[] nv21 = new byte[width * height * 3 / 2];
            Image.Plane[] planes = image.getPlanes();
            // e.g. 640x480: Y fills bytes 0 to 307199, V goes to even offsets from 307200 and U to
            // odd ones from 307201, 76800 samples each, ending at byte 460799. In YUV_420_888
            // planes 1 and 2 are U and V, so V is copied first to get NV21's V-U order.
            copyPlane(planes[0], width, height, nv21, 0, 1);
            copyPlane(planes[2], width / 2, height / 2, nv21, width * height, 2);
            copyPlane(planes[1], width / 2, height / 2, nv21, width * height + 1, 2);
            CameraDeviceCamera.onFrame(ptr, nv21, width, height);
        }
    }

    /**
     * Reads absolute positions y*rowStride + x*pixelStride, which skips row padding and
     * interleaved neighbours and leaves the buffer position alone, and writes every step-th byte
     * from offset; e.g. x=3, y=1, rowStride 640, pixelStride 2 reads byte 646.
     */
    private static void copyPlane(Image.Plane plane, int width, int height, byte[] out, int offset, int step) {
        ByteBuffer buffer = plane.getBuffer();
        int rowStride = plane.getRowStride();
        int pixelStride = plane.getPixelStride();
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                out[offset + (y * width + x) * step] = buffer.get(y * rowStride + x * pixelStride);
            }
        }
    }

    public boolean stopAndClose() {
        if (mDevice == null) {
            return false;
        }
        // Closing the device also ends its session; the reader and thread are released after it.
        mDevice.close();
        mDevice = null;
        mSession = null;
        if (mReader != null) {
            mReader.close();
        }
        mThread.quitSafely();
        return true;
    }

    public void setCameraDeviceRawPointer(long ptr) {
        mPtr = ptr;
    }

    public int getIndex() {
        return mIndex;
    }

    public boolean isFrontFacing() {
        // During open's search this reads the candidate being tested; afterwards it reads the
        // chosen camera.
        return mCharacteristics.get(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_FRONT;
    }

    public int getCameraOrientation() {
        return mCharacteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
    }

    public int getSizeWidth() {
        return mSize.getWidth();
    }

    public int getSizeHeight() {
        return mSize.getHeight();
    }

    public int getNumSupportedSize() {
        return mSizes.length;
    }

    public int getSupportedSizeWidth(int idx) {
        return mSizes[idx].getWidth();
    }

    public int getSupportedSizeHeight(int idx) {
        return mSizes[idx].getHeight();
    }

    public boolean setSize(int width, int height) {
        int idx = CameraDeviceCamera.nearestSize(this, width, height);
        // When there is no supported size, the previous one is kept and false returned; a running
        // reader is never resized here.
        mSize = (idx < 0) ? mSize : mSizes[idx];
        return idx >= 0;
    }

    public int getNumSupportedFrameRateRange() {
        return mRanges.length;
    }

    public float getSupportedFrameRateRangeLower(int index) {
        return mRanges[index].getLower();
    }

    public float getSupportedFrameRateRangeUpper(int index) {
        return mRanges[index].getUpper();
    }

    public int getFrameRateRange() {
        // Range.equals compares the request's range with each supported one; -1 when the request
        // has none set or it is not listed.
        return Arrays.asList(mRanges).indexOf(mRequest.get(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE));
    }

    public boolean setFrameRateRange(int index) {
        if (index < 0 || index >= mRanges.length) {
            return false;
        }
        mRequest.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, mRanges[index]);
        return send(true);
    }

    public boolean setFlashTorchMode(boolean on) {
        // A missing key counts as no flash.
        if (!Boolean.TRUE.equals(mCharacteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE))) {
            return false;
        }
        mRequest.set(CaptureRequest.FLASH_MODE, on ? CaptureRequest.FLASH_MODE_TORCH : CaptureRequest.FLASH_MODE_OFF);
        return send(true);
    }

    public boolean setFocusMode(int focusMode) {
        int mode = (focusMode >= 0 && focusMode < AF_MODES.length) ? AF_MODES[focusMode] : -1;
        // A mode of -1, from value 1 or an out-of-range value, never matches, so the loop falls
        // through to false.
        for (int available : mCharacteristics.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES)) {
            if (available == mode) {
                mRequest.set(CaptureRequest.CONTROL_AF_MODE, mode);
                // For AF_MODE_OFF, in diopters: 0 is infinity, 1 a metre.
                mRequest.set(CaptureRequest.LENS_FOCUS_DISTANCE, (focusMode == CameraDevice.FocusMode.Medium) ? 1f : 0f);
                return send(true);
            }
        }
        return false;
    }

    public boolean autoFocus() {
        mRequest.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_START);
        // Sent as a single capture so START fires once, and reset to IDLE afterwards so later
        // repeating requests leave it out; before start there is no session and the result is
        // false.
        boolean sent = mSession != null && send(false);
        mRequest.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_IDLE);
        return sent;
    }
}
