/*
 * Starts MainActivity under Robolectric and calls one method on each of two channels through
 * DartSide, checking the replies and the enter animation recorded on resume. It then destroys the
 * activity and expects both calls to return DartSide.NOT_IMPLEMENTED, so after destruction neither
 * channel answers.
 */
package com.melnetix.dispatch;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void mainActivityRegistersBothPluginsAndDetachesThemOnDestroy() {
        // setup() runs create, start, postCreate, resume and visible in that order, so the
        // activity has been resumed before any channel is called.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        DartSide dart = new DartSide(activity);

        // Arguments after the method name go in as alternating key and value; the same call with
        // no pairs is made after destruction.
        Object installed = dart.call(DartSide.APPS, "isAppInstalled", "package_name", "com.example.dispatch");
        Object singleActivity = dart.call(DartSide.BRIDGE, "isSingleActivityMode");
        System.out.println(DartSide.APPS + " isAppInstalled(com.example.dispatch) -> " + installed);
        System.out.println(DartSide.BRIDGE + " isSingleActivityMode -> " + singleActivity);
        assertEquals(true, installed);
        assertEquals(false, singleActivity);
        // Resumed with the fade transition.
        assertEquals(android.R.anim.fade_in, shadowOf(activity).getPendingTransitionEnterAnimationResourceId());

        // The activity goes through pause and stop before destroy, as in a normal shutdown, and
        // only then are the channels probed again.
        controller.pause().stop().destroy();
        assertEquals(DartSide.NOT_IMPLEMENTED, dart.call(DartSide.APPS, "isAppInstalled"));
        assertEquals(DartSide.NOT_IMPLEMENTED, dart.call(DartSide.BRIDGE, "isSingleActivityMode"));
    }
}
