/*
 * Denies and then grants a request and checks that both answers reach the engine as "instanceId
 * status msg" and that no fragment is left behind.
 */
package cn.garretix.engine;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PermissionTest {
    @Test
    public void reportsTheAnswerToTheEngine() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        GarreTix.initialize(activity);
        CameraDevice.requestPermissions(7);
        // -1 is PERMISSION_DENIED, giving status 1; 0 is PERMISSION_GRANTED, giving 0 and an empty
        // message.
        Phone.answerPrompt(activity, -1);
        CameraDevice.requestPermissions(7);
        Phone.answerPrompt(activity, 0);
        assertEquals(0, activity.getFragmentManager().getFragments().size());
        assertEquals(List.of("7 1 PermissionDenied", "7 0 "), Engine.answers);
    }
}
