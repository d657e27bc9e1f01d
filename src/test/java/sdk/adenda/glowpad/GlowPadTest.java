package sdk.adenda.glowpad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.provider.MediaStore;
import android.view.MotionEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import sdk.adenda.TestHost;
import sdk.adenda.example.ExampleHostActivity;
import sdk.adenda.lockscreen.AdendaAgent;
import sdk.adenda.lockscreen.LockScreenAppActivity;
import sdk.adenda.lockscreen.R;

@RunWith(RobolectricTestRunner.class)
public class GlowPadTest {

	private static final String SEARCH = "com.google.android.googlequicksearchbox";

	private Application app;

	@Before
	public void setUp() {
		app = TestHost.lockscreenDevice();
		AdendaAgent.setUnlockType(app, AdendaAgent.ADENDA_UNLOCK_TYPE_GLOWPAD);
	}

	private GlowPadView glowpad() {
		LockScreenAppActivity activity = Robolectric.buildActivity(LockScreenAppActivity.class, TestHost.screenOff(app)).setup().get();
		return activity.findViewById(R.id.adenda_unlock_widget);
	}

	/** Grabs the handle at the given offset from the centre and lifts it out at the target. */
	private static void drag(GlowPadView pad, float grabOffset, int target) {
		float cx = pad.getWidth() / 2f;
		float cy = pad.getHeight() / 2f;
		double angle = Math.PI / 2 * target;
		float x = cx + (float) (110 * Math.cos(angle));
		float y = cy - (float) (110 * Math.sin(angle));
		pad.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, cx + grabOffset, cy, 0));
		pad.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_MOVE, x, y, 0));
		pad.dispatchTouchEvent(MotionEvent.obtain(0, 100, MotionEvent.ACTION_UP, x, y, 0));
	}

	private static ResolveInfo activity(String packageName) {
		ResolveInfo info = new ResolveInfo();
		info.activityInfo = new ActivityInfo();
		info.activityInfo.packageName = packageName;
		info.activityInfo.name = packageName + ".Main";
		return info;
	}

	@Test
	public void targetZeroUnlocks() {
		drag(glowpad(), 0, 0);
		assertFalse(TestHost.helper(app).getBooleanExtra("follow_action_param", true));
	}

	@Test
	public void targetOneOpensTheCamera() {
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), activity("com.example.camera"));
		drag(glowpad(), 0, 1);

		Intent action = TestHost.helper(app).getParcelableExtra("action_uri_param");
		assertEquals("com.example.camera", action.getComponent().getPackageName());
	}

	@Test
	public void targetTwoUnlocksAndEngages() {
		drag(glowpad(), 20, 2);

		Intent helper = TestHost.helper(app);
		assertTrue(helper.getBooleanExtra("follow_action_param", false));
		Intent action = helper.getParcelableExtra("action_uri_param");
		assertEquals(ExampleHostActivity.class.getName(), action.getComponent().getClassName());
	}

	@Test
	public void targetThreeOpensSearch() {
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(SEARCH), activity(SEARCH));
		drag(glowpad(), 0, 3);

		Intent action = TestHost.helper(app).getParcelableExtra("action_uri_param");
		assertEquals(SEARCH, action.getComponent().getPackageName());
	}

	@Test
	public void hostArtReplacesTheDefault() {
		AdendaAgent.setGlowPadResources(app, R.drawable.notification_icon, R.array.glowpad_targets);
		// The host's handle is smaller than the SDK's, so a grab 20px off centre now misses it.
		drag(glowpad(), 20, 2);
		TestHost.idle();
		assertNull(shadowOf(app).getNextStartedActivity());
	}
}
