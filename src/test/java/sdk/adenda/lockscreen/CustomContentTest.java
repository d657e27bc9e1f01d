package sdk.adenda.lockscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import adserver.AdServer;
import sdk.adenda.TestHost;

@RunWith(RobolectricTestRunner.class)
public class CustomContentTest {

	private Application app;

	@Before
	public void setUp() throws Exception {
		app = TestHost.lockscreenDevice();
		AdServer.start();
		AdServer.reset();
	}

	@After
	public void tearDown() {
		AdServer.stop();
	}

	/** Retrieves the next content and shows it at screen off. */
	private LockScreenAppActivity show() {
		Robolectric.buildIntentService(RetrieveAdService.class).create().get()
				.onHandleIntent(new Intent(app, RetrieveAdService.class));
		TestHost.idle();
		return Robolectric.buildActivity(LockScreenAppActivity.class, TestHost.screenOff(app)).setup().get();
	}

	private static View content(LockScreenAppActivity activity) {
		return activity.getSupportFragmentManager().findFragmentById(R.id.custom_content_holder).getView();
	}

	private static ImageView image(View content) {
		return (ImageView) ((ViewGroup) content).getChildAt(0);
	}

	@Test
	public void anImageByIdIsShownWithItsTextOnce() {
		AdendaAgent.addImageResource(app, R.drawable.glowpad_target_engage, "Hello", "first", false);
		View content = content(show());

		assertEquals(R.drawable.glowpad_target_engage, shadowOf(image(content).getDrawable()).getCreatedFromResId());
		assertEquals("Hello", ((TextView) ((ViewGroup) content).getChildAt(1)).getText().toString());
		assertEquals(0, AdendaAgent.getNumberCustomEntries(app));
	}

	@Test
	public void anImageByNameIsShownAndPersistentContentStays() {
		AdendaAgent.addImageResource(app, "glowpad_target_search", "Hi", "named", true);
		View content = content(show());

		assertEquals(R.drawable.glowpad_target_search, shadowOf(image(content).getDrawable()).getCreatedFromResId());
		assertEquals(1, AdendaAgent.getNumberCustomEntries(app));
	}

	@Test
	public void aRemoteImageIsDownloadedAndShown() {
		AdendaAgent.addRemoteImageResource(app, AdServer.BASE + "/creatives/remote.png", "Remote", "remote", false);
		View content = content(show());

		assertEquals(120, ((BitmapDrawable) image(content).getDrawable()).getBitmap().getWidth());
	}

	@Test
	public void htmlContentIsShownInAWebView() {
		AdendaAgent.addCustomHtmlContent(app, "<b>Hi</b>", "html", false);
		WebView web = (WebView) content(show());

		assertEquals("<b>Hi</b>", shadowOf(web).getLastLoadDataWithBaseURL().data);
	}

	@Test
	public void aLandscapeVideoIsPlayedAndFreesTheOrientation() {
		AdendaAgent.addCustomVideoContent(app, "https://cdn.example/clip.mp4", "video", true, false);
		LockScreenAppActivity activity = show();

		assertEquals("https://cdn.example/clip.mp4", shadowOf((VideoView) content(activity)).getVideoURIString());
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());
	}

	/** A host's lockscreen fragment, as a host app adds one. */
	public static class HostFragment extends Fragment implements sdk.adenda.lockscreen.fragments.AdendaFragmentInterface {
		static boolean actionFollowed;

		@Override
		public View onCreateView(android.view.LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			TextView text = new TextView(getActivity());
			text.setText(getArguments().getString("greeting"));
			return text;
		}

		@Override public boolean expandOnRotation() { return true; }
		@Override public boolean coverEntireScreen() { return true; }
		@Override public Pair<Integer, Integer> getGlowpadResources() { return Pair.create(R.drawable.notification_icon, R.array.glowpad_targets); }
		@Override public boolean getStartHelperForResult() { return true; }
		@Override public Intent getActionIntent() { return new Intent("com.example.HOST_ACTION"); }
		@Override public void onActionFollowedAndLockScreenDismissed() { actionFollowed = true; }
	}

	@Test
	public void aHostFragmentIsShownWithItsHooksHonoured() {
		Bundle args = new Bundle();
		args.putString("greeting", "Hi from the host");
		AdendaAgent.addCustomFragmentContent(app, "tag", HostFragment.class.getName(), args, "fragment", false);
		LockScreenAppActivity activity = show();

		assertEquals("Hi from the host", ((TextView) content(activity)).getText().toString());
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());
		assertNull(activity.findViewById(R.id.date_time_fragment_holder));
		assertEquals(Pair.create(R.drawable.notification_icon, R.array.glowpad_targets), AdendaAgent.getGlowPadResources(app));

		HostFragment.actionFollowed = false;
		activity.unlockAndEngage();
		TestHost.idle();
		Intent helper = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals("com.example.HOST_ACTION", ((Intent) helper.getParcelableExtra("action_uri_param")).getAction());
		shadowOf(activity).receiveResult(helper, Activity.RESULT_OK, null);
		assertTrue(HostFragment.actionFollowed);
	}

	@Test
	public void aHostFragmentsGlowPadArtIsOnTheGlowPadShownWithIt() {
		AdendaAgent.setUnlockType(app, AdendaAgent.ADENDA_UNLOCK_TYPE_GLOWPAD);
		Bundle args = new Bundle();
		args.putString("greeting", "Hi");
		AdendaAgent.addCustomFragmentContent(app, "tag", HostFragment.class.getName(), args, "fragment", false);
		View pad = show().findViewById(R.id.adenda_unlock_widget);

		// The host's handle is smaller than the SDK's, so a grab 20px off centre misses it.
		assertFalse(pad.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, pad.getWidth() / 2f + 20, pad.getHeight() / 2f, 0)));
	}

	@Test
	public void anAdRequestSlotShowsAServerAdOnce() {
		AdendaAgent.customContentAdRequest(app);
		LockScreenAppActivity activity = show();

		ImageView image = activity.findViewById(R.id.background_image_view);
		assertEquals(120, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
		assertEquals(0, AdendaAgent.getNumberCustomEntries(app));
	}
}
