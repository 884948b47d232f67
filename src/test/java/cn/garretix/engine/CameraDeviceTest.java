/*
 * Checks CameraDevice against the two cameras from Phone.installCameras, once with type 0 and once
 * with type 1, the value passed as the last argument of open. The constructor clears Engine.frames
 * so each test sees only its own frames.
 */
package cn.garretix.engine;

import static org.junit.Assert.*;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;

import java.util.List;

@RunWith(ParameterizedRobolectricTestRunner.class)
public class CameraDeviceTest {
    @ParameterizedRobolectricTestRunner.Parameters
    public static List<Object[]> types() {
        return List.of(new Object[] {0}, new Object[] {1});
    }

    private final int type;
    private final Context context = RuntimeEnvironment.getApplication();
    private final CameraDevice device = new CameraDevice();

    public CameraDeviceTest(int type) {
        this.type = type;
        Phone.installCameras(context);
        Engine.frames.clear();
    }

    @Test
    public void opensByFacingOrIndexAndTellsTheCamera() {
        assertTrue(device.open(context, CameraDevice.Device.Front, false, type));
        // Camera 1 is the front one, installed with orientation 270.
        assertEquals(1, device.getIndex());
        assertTrue(device.isFrontFacing());
        assertEquals(270, device.getCameraOrientation());
        // Only indices 0 and 1 exist.
        assertFalse(device.open(context, 2, true, type));
        assertTrue(device.open(context, 0, true, 1 - type));
        assertFalse(device.isFrontFacing());
    }

    @Test
    public void sizesAndFrameRateRanges() {
        device.open(context, 0, true, type);
        assertEquals(2, device.getNumSupportedSize());
        // 300x200 is nearest 320x240, the first size (distance 60 against 620).
        assertTrue(device.setSize(300, 200));
        assertEquals(device.getSupportedSizeWidth(0), device.getSizeWidth());
        assertEquals(240, device.getSizeHeight());
        assertEquals(2, device.getNumSupportedFrameRateRange());
        assertEquals(10f, device.getSupportedFrameRateRangeLower(1), 0);
        assertEquals(30f, device.getSupportedFrameRateRangeUpper(1), 0);
        assertTrue(device.setFrameRateRange(1));
        assertEquals(1, device.getFrameRateRange());
    }

    @Test
    public void torchFocusAndFramesOnceStarted() {
        assertFalse(device.setFlashTorchMode(true));
        device.open(context, 0, true, type);
        assertTrue(device.start());
        assertTrue(device.setFlashTorchMode(false));
        assertTrue(device.setFocusMode(CameraDevice.FocusMode.Normal));
        assertTrue(device.autoFocus());
        // This frame arrives before any pointer is set and is dropped, so only the next one is
        // recorded: pointer 42, the default 640x480 and 460800 bytes.
        Phone.frame(device);
        Engine.setPointer(device, 42);
        Phone.frame(device);
        assertEquals(List.of("42 640x480 " + 640 * 480 * 3 / 2), Engine.frames);
        assertTrue(device.stopAndClose());
        device.open(context, 1, true, type);
        // Camera 1 has no torch.
        assertFalse(device.setFlashTorchMode(true));
    }
}
