// Stand-ins for what can't be had. Engine: the engine's native library (the JNI host), whose shadows
// answer the natives and record what it gets; example() is the start. Phone: the user and the cameras.
package cn.garretix.engine;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

import android.Manifest;
import android.app.Activity;
import android.content.*;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.hardware.camera2.*;
import android.media.*;
import android.os.*;
import android.util.*;
import android.view.Surface;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.*;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class Engine {
    // Each permission answer ("instanceId status msg") and frame ("pointer widthxheight bytes").
    public static final List<String> answers = new CopyOnWriteArrayList<>();
    public static final List<String> frames = new CopyOnWriteArrayList<>();

    // As JNI can, calls the private method.
    public static void setPointer(Object cameraDevice, long ptr) {
        ReflectionHelpers.callInstanceMethod(cameraDevice, "setCameraDeviceRawPointer", from(long.class, ptr));
    }

    @Implements(className = "cn.garretix.engine.CameraDevice")
    public static class Permission {
        @Implementation
        protected static void onPermissionCallback(long instanceId, int status, String msg) {
            answers.add(instanceId + " " + status + " " + msg);
        }
    }

    @Implements(className = "cn.garretix.engine.CameraDeviceCamera")
    public static class Frames {
        @Implementation
        protected static void onFrame(long ptr, byte[] data, int width, int height) {
            frames.add(ptr + " " + width + "x" + height + " " + data.length);
        }
    }

    @Test
    public void example() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        GarreTix.initialize(activity);
        CameraDevice.requestPermissions(1);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Phone.answerPrompt(activity, 0);
        Phone.installCameras(activity);
        for (int type = 0; type < 2; type++) {
            CameraDevice device = new CameraDevice();
            device.open(activity, CameraDevice.Device.Back, false, type);
            setPointer(device, 100 + type);
            String out = "type " + type + ", sizes:";
            for (int i = 0; i < device.getNumSupportedSize(); i++) {
                out += " " + device.getSupportedSizeWidth(i) + "x" + device.getSupportedSizeHeight(i);
            }
            for (int i = 0; i < device.getNumSupportedFrameRateRange(); i++) {
                out += ", fps " + device.getSupportedFrameRateRangeLower(i) + "-" + device.getSupportedFrameRateRangeUpper(i);
            }
            device.setSize(1280, 720);
            device.setFrameRateRange(1);
            device.setFlashTorchMode(true);
            device.setFocusMode(CameraDevice.FocusMode.Normal);
            device.start();
            System.out.println(out + ", chosen " + device.getSizeWidth() + "x" + device.getSizeHeight() + ", range " + device.getFrameRateRange());
            Phone.frame(device);
            device.stopAndClose();
        }
        System.out.println("permission: " + answers + ", frames: " + frames);
    }
}

class Phone {
    public static void answerPrompt(Activity activity, int result) {
        shadowOf(Looper.getMainLooper()).idle();
        Intent prompt = shadowOf(activity).getNextStartedActivityForResult().intent;
        Intent answer = new Intent(prompt).putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[] {result});
        shadowOf(activity).receiveResult(prompt, Activity.RESULT_OK, answer);
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Camera 0: back, 90 degrees, torch; 1: front, 270.
    public static void installCameras(Context context) {
        for (int i = 0; i < 2; i++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = i;
            info.orientation = 90 + 180 * i;
            ShadowCamera.addCameraInfo(i, info);
            shadowOf(Camera.open(i).getParameters()).setSupportedFlashModes("off", i == 0 ? "torch" : "off");

            CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
            ShadowCameraCharacteristics shadow = shadowOf(characteristics);
            shadow.set(CameraCharacteristics.LENS_FACING, 1 - i);
            shadow.set(CameraCharacteristics.SENSOR_ORIENTATION, info.orientation);
            shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
                    .addOutputSize(ImageFormat.YUV_420_888, new Size(320, 240))
                    .addOutputSize(ImageFormat.YUV_420_888, new Size(640, 480)).build());
            shadow.set(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES, new Range[] {new Range<>(15, 15), new Range<>(10, 30)});
            shadow.set(CameraCharacteristics.FLASH_INFO_AVAILABLE, i == 0);
            shadow.set(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES, new int[] {0, 1, 3});
            shadowOf(context.getSystemService(CameraManager.class)).addCamera("" + i, characteristics);
        }
    }

    public static void frame(Object cameraDevice) {
        Object backend = ReflectionHelpers.getField(cameraDevice, "mCamera");
        if (backend instanceof CameraDeviceCamera2) {
            Surface surface = ((CameraDeviceCamera2) backend).mReader.getSurface();
            surface.unlockCanvasAndPost(surface.lockCanvas(null));
            shadowOf(((CameraDeviceCamera2) backend).mHandler.getLooper()).idle();
        } else {
            Camera camera = ((CameraDeviceCamera) backend).mCamera;
            Camera.Size size = camera.getParameters().getPreviewSize();
            shadowOf(camera).invokePreviewCallback(new byte[size.width * size.height * 3 / 2]);
        }
    }

    // A camera image's planes, blank.
    @Implements(className = "android.media.ImageReader$SurfaceImage")
    public static class Planes extends ShadowImageReader.ShadowSurfaceImage {
        @Implementation
        protected Image.Plane[] getPlanes() throws ClassNotFoundException {
            // Unlike a real YUV_420_888 image, whose three planes carry separate Y, U and V data,
            // every plane here is the same zeroed buffer of width*height bytes, so frames built
            // from it are all zeros.
            Image.Plane plane = ReflectionHelpers.callConstructor(Class.forName("android.media.ImageReader$ImagePlane").asSubclass(Image.Plane.class),
                    from(int.class, getWidth()), from(int.class, 1), from(ByteBuffer.class, ByteBuffer.allocate(getWidth() * getHeight())));
            return new Image.Plane[] {plane, plane, plane};
        }
    }
}
