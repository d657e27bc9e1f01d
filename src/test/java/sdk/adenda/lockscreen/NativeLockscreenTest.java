/*
 * Checks the lockscreen that appears when a host registers native fragment content, using a
 * subclass whose setup hooks record that they ran. The shared helper registers that content, runs
 * one ad retrieval, simulates screen off and builds the activity from the intent screen off
 * launched. Each test then probes unlocking, the number of retrievals started, closing on stop, or
 * teardown of the clock fragment. Native activity behaviour comes from the ShadowNativeActivity
 * shadow named in the class config.
 */
package sdk.adenda.lockscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import nativehost.ShadowNativeActivity;
import sdk.adenda.TestHost;
import sdk.adenda.widget.DateTimeFragmentNative;
import sdk.adenda.widget.SliderSeekBar;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowNativeActivity.class)
public class NativeLockscreenTest {

	/** A native host's lockscreen, as an engine plug-in subclasses it. */
	public static class EngineLockscreen extends NativeLockScreenAppActivity {
		/**
		 * Set when the window hook runs; the first test requires both flags to be true after
		 * setup.
		 */
		boolean windowSetUp;
		boolean contentSetUp;

		@Override
		public void setupWindow() {
			windowSetUp = true;
		}

		@Override
		public void setupContent() {
			// True only if the content holder view already exists when this hook runs, so the flag
			// shows the layout was in place before setupContent was called.
			contentSetUp = findViewById(R.id.custom_content_holder) != null;
		}
	}

	/** Retrieves the host's native content and shows it at screen off. */
	private static ActivityController<EngineLockscreen> showNativeContent(Application app) {
		AdendaAgent.setUnlockType(app, AdendaAgent.ADENDA_UNLOCK_TYPE_SLIDE);
		// Registration comes first, then one retrieval runs and the main looper idles; the
		// assertion below then requires screen off to launch this subclass.
		AdendaAgent.addCustomFragmentContent(app, null, "engine", EngineLockscreen.class.getName(), null, "native", false,
				AdendaAgent.TYPE_NATIVE_FRAGMENT);
		Robolectric.buildIntentService(RetrieveAdService.class, new Intent(app, RetrieveAdService.class)).create().handleIntent().destroy();
		TestHost.idle();

		Intent launched = TestHost.screenOff(app);
		assertEquals(EngineLockscreen.class.getName(), launched.getComponent().getClassName());
		return Robolectric.buildActivity(EngineLockscreen.class, launched).setup();
	}

	@Test
	public void nativeContentLaunchesTheNativeLockscreen() {
		Application app = TestHost.lockscreenDevice();
		EngineLockscreen lockscreen = showNativeContent(app).get();
		assertTrue(lockscreen.windowSetUp);
		assertTrue(lockscreen.contentSetUp);
		assertTrue(lockscreen.getFragmentManager().findFragmentById(R.id.date_time_fragment_holder) instanceof DateTimeFragmentNative);

		((SliderSeekBar) lockscreen.findViewById(R.id.unlock_bar)).setProgress(100);
		// Progress 100 is the right end of the slider, and the helper intent must carry
		// follow_action_param false, a plain unlock without engagement.
		assertFalse(TestHost.helper(app).getBooleanExtra("follow_action_param", true));
	}

	@Test
	public void theNativeLockscreenStartsOneRetrieval() {
		Application app = TestHost.device();
		TestHost.optIn(app);
		LockscreenService service = TestHost.startLockscreenService(app);
		showNativeContent(app);

		List<Intent> keepalives = new ArrayList<Intent>();
		Intent started;
		// Drains every service start queued so far and keeps only keep-alive requests; the queue
		// is empty afterwards, so the second drain sees only starts caused by replaying them.
		while ((started = shadowOf(app).getNextStartedService()) != null) {
			if (started.hasExtra("keep_alive_param")) {
				keepalives.add(started);
			}
		}
		for (Intent keepalive : keepalives) {
			// Each keep-alive is fed to the running service by hand with start id 2; exactly one
			// RetrieveAdService start must follow across all of them.
			service.onStartCommand(keepalive, 0, 2);
		}
		int retrievals = 0;
		while ((started = shadowOf(app).getNextStartedService()) != null) {
			if (started.getComponent().getClassName().equals(RetrieveAdService.class.getName())) {
				retrievals++;
			}
		}
		assertEquals(1, retrievals);
	}

	@Test
	public void turningTheScreenOffClosesTheNativeLockscreen() {
		ActivityController<EngineLockscreen> controller = showNativeContent(TestHost.lockscreenDevice());
		// Pausing and stopping mimics the screen turning off; once the looper idles, the activity
		// must be finishing.
		controller.pause().stop();
		TestHost.idle();
		assertTrue(controller.get().isFinishing());
	}

	@Test
	public void theClockStopsTickingOnceItsViewIsGone() {
		EngineLockscreen lockscreen = showNativeContent(TestHost.lockscreenDevice()).get();
		lockscreen.getFragmentManager().beginTransaction()
				.replace(R.id.date_time_fragment_holder, new android.app.Fragment()).addToBackStack(null).commit();
		lockscreen.getFragmentManager().executePendingTransactions();
		// Advancing the main looper 61 seconds lets any minute tick queued by the replaced clock
		// fragment come due; the test only requires that nothing throws.
		ShadowLooper.idleMainLooper(61, TimeUnit.SECONDS);
	}
}
