package sdk.adenda.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.Button;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import sdk.adenda.TestHost;
import sdk.adenda.data.AdendaDatabase;
import sdk.adenda.data.OptIn;
import sdk.adenda.example.ExampleHostActivity;
import sdk.adenda.example.R;
import sdk.adenda.lockscreen.AdendaAgent;
import sdk.adenda.lockscreen.LockscreenService;

@RunWith(RobolectricTestRunner.class)
public class OptInTest {

	private Application app;

	@Before
	public void setUp() {
		app = TestHost.device();
	}

	@Test
	public void confirmingTheButtonOptsInAndStartsTheService() {
		ExampleHostActivity host = Robolectric.buildActivity(ExampleHostActivity.class).setup().get();
		AdendaButton button = host.findViewById(R.id.adenda_button);
		assertEquals("Opt in", button.getText().toString());

		button.performClick();
		TestHost.idle();
		AdendaConfirmDialogSupport dialog = (AdendaConfirmDialogSupport) host.getSupportFragmentManager().findFragmentByTag("dialog");
		assertNotNull(dialog);
		((Button) dialog.getView().findViewById(sdk.adenda.lockscreen.R.id.confirm_button)).performClick();
		TestHost.idle();

		assertTrue(AdendaAgent.isOptedIn(host));
		assertEquals("Opt out", button.getText().toString());
		OptIn optIn = (OptIn) AdendaDatabase.getInstance(host).optInsDao.f().c().get(0);
		assertEquals(ExampleHostActivity.USER_ID, optIn.getUserId());
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(LockscreenService.class.getName(), started.getComponent().getClassName());
	}
}
