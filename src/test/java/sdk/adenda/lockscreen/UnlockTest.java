/*
 * Exercises how a user leaves LockScreenAppActivity under each unlock type: slider, swipe gesture
 * and a control supplied by the host. Each test stores the unlock type, simulates screen off and
 * builds the activity, then drives the control and reads the helper intent. A follow_action_param
 * of false means a plain unlock; true, together with an action_uri_param targeting
 * ExampleHostActivity, means unlock and engage. Further tests cover immersive mode, closing on
 * stop, teardown of the clock fragment and the SliderSeekBar listener events.
 */
package sdk.adenda.lockscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import sdk.adenda.TestHost;
import sdk.adenda.example.ExampleHostActivity;
import sdk.adenda.widget.AdendaUnlockInterface;
import sdk.adenda.widget.AdendaUnlockWidget;
import sdk.adenda.widget.SliderSeekBar;

@RunWith(RobolectricTestRunner.class)
public class UnlockTest {

	private Application app;

	@Before
	public void setUp() {
		app = TestHost.lockscreenDevice();
	}

	private ActivityController<LockScreenAppActivity> lockscreen(int unlockType) {
		// The type is stored before the activity is built, so its setup reads the chosen type.
		AdendaAgent.setUnlockType(app, unlockType);
		return Robolectric.buildActivity(LockScreenAppActivity.class, TestHost.screenOff(app)).setup();
	}

	private static void assertEngagedWithTheHostApp(Intent helper) {
		// The engage action must target ExampleHostActivity, the host app's own screen.
		assertTrue(helper.getBooleanExtra("follow_action_param", false));
		Intent action = helper.getParcelableExtra("action_uri_param");
		assertEquals(ExampleHostActivity.class.getName(), action.getComponent().getClassName());
	}

	@Test
	public void slidingToTheRightUnlocks() {
		SliderSeekBar bar = lockscreen(AdendaAgent.ADENDA_UNLOCK_TYPE_SLIDE).get().findViewById(R.id.unlock_bar);
		// Progress 100, the right end, unlocks without engaging.
		bar.setProgress(100);
		assertFalse(TestHost.helper(app).getBooleanExtra("follow_action_param", true));
	}

	@Test
	public void slidingToTheLeftUnlocksAndEngages() {
		SliderSeekBar bar = lockscreen(AdendaAgent.ADENDA_UNLOCK_TYPE_SLIDE).get().findViewById(R.id.unlock_bar);
		// Progress 0, the left end, unlocks and engages.
		bar.setProgress(0);
		assertEngagedWithTheHostApp(TestHost.helper(app));
	}

	@Test
	public void engagingAnIntentActionTargetOpensIt() {
		// Adds an image entry whose action is the Wi-Fi settings intent action; the retrieval
		// stores it so the lockscreen engages with that entry.
		AdendaAgent.addImageResource(app, R.drawable.glowpad_target_engage, "Wi-Fi", "android.settings.WIFI_SETTINGS", "wifi", false);
		Robolectric.buildIntentService(RetrieveAdService.class).create().get().onHandleIntent(new Intent(app, RetrieveAdService.class));
		TestHost.idle();
		SliderSeekBar bar = lockscreen(AdendaAgent.ADENDA_UNLOCK_TYPE_SLIDE).get().findViewById(R.id.unlock_bar);
		bar.setProgress(0);
		// Building the helper activity from its intent opens the engaged target, which must be the
		// Wi-Fi settings action.
		Robolectric.buildActivity(LockScreenHelperActivity.class, TestHost.helper(app)).setup();
		TestHost.idle();

		assertEquals("android.settings.WIFI_SETTINGS", shadowOf(app).getNextStartedActivity().getAction());
	}

	/**
	 * Sends down, a midpoint move and up at y 200, 50 ms apart, so the activity sees one
	 * horizontal swipe from fromX to toX.
	 */
	private static void swipe(LockScreenAppActivity activity, float fromX, float toX) {
		activity.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, fromX, 200, 0));
		activity.onTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 200, 0));
		activity.onTouchEvent(MotionEvent.obtain(0, 100, MotionEvent.ACTION_UP, toX, 200, 0));
	}

	@Test
	public void aLongSwipeToTheRightUnlocks() {
		LockScreenAppActivity activity = lockscreen(AdendaAgent.ADENDA_UNLOCK_TYPE_GESTURE).get();
		// A 30-pixel swipe from 100 to 130 must start nothing, while a 280-pixel swipe from 20 to
		// 300 unlocks.
		swipe(activity, 100, 130);
		TestHost.idle();
		assertNull(shadowOf(app).getNextStartedActivity());
		swipe(activity, 20, 300);
		assertFalse(TestHost.helper(app).getBooleanExtra("follow_action_param", true));
	}

	@Test
	public void aLongSwipeToTheLeftUnlocksAndEngages() {
		// A right-to-left swipe over 280 pixels unlocks and engages.
		swipe(lockscreen(AdendaAgent.ADENDA_UNLOCK_TYPE_GESTURE).get(), 300, 20);
		assertEngagedWithTheHostApp(TestHost.helper(app));
	}

	/** A host's own unlock control, as a host puts one in the type -1 layout. */
	static class HostUnlockWidget extends View implements AdendaUnlockWidget {
		/**
		 * Keeps the callback the lockscreen binds, so the test can trigger an unlock through it.
		 */
		AdendaUnlockInterface unlockInterface;

		HostUnlockWidget(Application app) {
			super(app);
		}

		@Override
		public void setAdendaUnlockInterface(AdendaUnlockInterface callback) {
			unlockInterface = callback;
		}
	}

	@Test
	public void withoutAWidgetTheHostsOwnControlIsBoundOnResume() {
		ActivityController<LockScreenAppActivity> controller = lockscreen(AdendaAgent.ADENDA_UNLOCK_TYPE_NONE);
		LockScreenAppActivity activity = controller.get();
		HostUnlockWidget widget = new HostUnlockWidget(app);
		// The id is resolved by name at run time so the widget, added after setup, carries the
		// adenda_unlock_widget id; pausing and resuming then binds it.
		widget.setId(activity.getResources().getIdentifier("adenda_unlock_widget", "id", activity.getPackageName()));
		((ViewGroup) activity.findViewById(R.id.main_background)).addView(widget);
		controller.pause().resume();

		widget.unlockInterface.simpleUnlock();
		assertFalse(TestHost.helper(app).getBooleanExtra("follow_action_param", true));
	}

	@Test
	public void anImmersiveThemeHidesTheSystemBars() {
		LockScreenAppActivity activity = lockscreen(AdendaAgent.ADENDA_UNLOCK_TYPE_SLIDE).get();
		// Gaining window focus applies the system UI flags, and the sticky immersive bit must be
		// set.
		activity.onWindowFocusChanged(true);

		int flags = activity.getWindow().getDecorView().getSystemUiVisibility();
		assertEquals(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY, flags & View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
	}

	@Test
	public void turningTheScreenOffClosesTheLockscreen() {
		ActivityController<LockScreenAppActivity> controller = lockscreen(AdendaAgent.ADENDA_UNLOCK_TYPE_SLIDE);
		// Pausing and stopping mimics screen off; the activity must be finishing once the looper
		// idles.
		controller.pause().stop();
		TestHost.idle();
		assertTrue(controller.get().isFinishing());
	}

	@Test
	public void theClockStopsTickingOnceItsViewIsGone() {
		LockScreenAppActivity activity = lockscreen(AdendaAgent.ADENDA_UNLOCK_TYPE_SLIDE).get();
		activity.getSupportFragmentManager().beginTransaction()
				.replace(R.id.date_time_fragment_holder, new android.support.v4.app.Fragment()).addToBackStack(null).commit();
		activity.getSupportFragmentManager().executePendingTransactions();
		// Advancing 61 seconds lets any minute tick queued by the replaced clock fragment run; the
		// test only requires that nothing throws.
		ShadowLooper.idleMainLooper(61, TimeUnit.SECONDS);
	}

	@Test
	public void theSliderTellsUserDragsFromCodeAndEndsACancelledDrag() {
		SliderSeekBar bar = new SliderSeekBar(app);
		// With a 100-pixel width, the asserted events show x 2 giving progress 2 and x -20
		// clamping to 0.
		bar.layout(0, 0, 100, 20);
		final List<String> heard = new ArrayList<String>();
		bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) { heard.add(progress + (fromUser ? " user" : " code")); }
			@Override public void onStartTrackingTouch(SeekBar seekBar) { heard.add("start"); }
			@Override public void onStopTrackingTouch(SeekBar seekBar) { heard.add("stop"); }
		});
		bar.setProgress(5);
		bar.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 10, 0));
		bar.onTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 2, 10, 0));
		bar.onTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_MOVE, -20, 10, 0));
		// ACTION_CANCEL must still end the drag with onStopTrackingTouch, and the earlier
		// setProgress call reports fromUser false.
		bar.onTouchEvent(MotionEvent.obtain(0, 30, MotionEvent.ACTION_CANCEL, -20, 10, 0));

		assertEquals("[5 code, start, 2 user, 0 user, stop]", heard.toString());
	}
}
