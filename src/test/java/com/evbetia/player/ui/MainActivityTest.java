/*
 * Builds MainActivity through its Robolectric lifecycle and checks what starting it sets up and
 * what destroying it tears down. Start must publish the activity's AppContext, set Platform.UI,
 * register an EventsHandler in Koin and attach the presenter's root view to the content frame. The
 * report workers and serial events manager are seen running through their log lines. Destroy must
 * shut down both workers' executors, which the test reads from their fields by reflection.
 */
package com.evbetia.player.ui;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.event.EventsHandler;
import com.evbetia.player.app.store.SharedStore;
import com.evbetia.player.platform.Platform;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.koin.java.KoinJavaComponent;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.concurrent.ExecutorService;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Setup starts Koin's global context, and Koin refuses a second start while one runs, so each
     * test stops it.
     */
    @After
    public void stopKoin() {
        org.koin.core.context.GlobalContext.INSTANCE.stopKoin();
    }

    @Test
    public void startSetsThePartsGoingAndDestroyStopsThem() throws Exception {
        // Set before the activity is built, pointing the uploader at port 1 on loopback, where
        // this test starts no server.
        new SharedStore(RuntimeEnvironment.getApplication()).setReportServerUrl("http://127.0.0.1:1/reports");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();

        assertSame(activity.appContext, AppContext.getInstance());
        assertNotNull(Platform.UI);
        assertNotNull(KoinJavaComponent.get(EventsHandler.class));
        assertSame(activity.findViewById(android.R.id.content), activity.screenPresenter.getRootView().getParent());
        assertTrue(logged("ReportSaveWorker", "starting"));
        assertTrue(logged("ReportUploadWorker", "report uploader started"));
        assertTrue(logged("SerialEventsManager", "availableDrivers.isEmpty()"));

        controller.pause().stop().destroy();
        assertTrue(executor(activity.reportSaveWorker).isShutdown());
        assertTrue(executor(activity.reportUploadWorker).isShutdown());
    }

    private static boolean logged(String tag, String text) {
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(l -> l.msg.contains(text));
    }

    /**
     * Takes the first field declared in the worker's own class whose type is an ExecutorService;
     * inherited fields are not searched.
     */
    private static ExecutorService executor(Object worker) throws Exception {
        for (Field f : worker.getClass().getDeclaredFields()) {
            if (ExecutorService.class.isAssignableFrom(f.getType())) {
                f.setAccessible(true);
                return (ExecutorService) f.get(worker);
            }
        }
        throw new AssertionError("no executor");
    }
}
