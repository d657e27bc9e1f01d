package sdk.adenda.lockscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import nativehost.ShadowNativeActivity;
import sdk.adenda.TestHost;
import sdk.adenda.widget.DateTimeFragmentNative;
import sdk.adenda.widget.SliderSeekBar;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowNativeActivity.class)
public class NativeLockscreenTest {

	/** A native host's lockscreen, as an engine plug-in subclasses it. */
	public static class EngineLockscreen extends NativeLockScreenAppActivity {
		boolean windowSetUp;
		boolean contentSetUp;

		@Override
		public void setupWindow() {
			windowSetUp = true;
		}

		@Override
		public void setupContent() {
			contentSetUp = findViewById(R.id.custom_content_holder) != null;
		}
	}

	@Test
	public void nativeContentLaunchesTheNativeLockscreen() {
		Application app = TestHost.lockscreenDevice();
		AdendaAgent.setUnlockType(app, AdendaAgent.ADENDA_UNLOCK_TYPE_SLIDE);
		AdendaAgent.addCustomFragmentContent(app, null, "engine", EngineLockscreen.class.getName(), null, "native", false,
				AdendaAgent.TYPE_NATIVE_FRAGMENT);
		Robolectric.buildIntentService(RetrieveAdService.class).create().get().onHandleIntent(new Intent(app, RetrieveAdService.class));
		TestHost.idle();

		Intent launched = TestHost.screenOff(app);
		assertEquals(EngineLockscreen.class.getName(), launched.getComponent().getClassName());
		EngineLockscreen lockscreen = Robolectric.buildActivity(EngineLockscreen.class, launched).setup().get();
		assertTrue(lockscreen.windowSetUp);
		assertTrue(lockscreen.contentSetUp);
		assertTrue(lockscreen.getFragmentManager().findFragmentById(R.id.date_time_fragment_holder) instanceof DateTimeFragmentNative);

		((SliderSeekBar) lockscreen.findViewById(R.id.unlock_bar)).setProgress(100);
		assertFalse(TestHost.helper(app).getBooleanExtra("follow_action_param", true));
	}
}
