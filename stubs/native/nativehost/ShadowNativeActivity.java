/*
 * Stand-in for a native host engine (Unity and the like), which cannot be had here. Android's
 * NativeActivity loads the engine's native library in onCreate; under Robolectric this shadow
 * skips that load and runs Activity.onCreate, so the rest of NativeLockScreenAppActivity (its
 * layout, fragments, unlock widget and setupWindow/setupContent hooks) runs as on a device.
 * Register it with @Config(shadows = ShadowNativeActivity.class).
 */
package nativehost;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.NativeActivity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@Implements(NativeActivity.class)
public class ShadowNativeActivity extends ShadowActivity {

	@RealObject
	private NativeActivity realActivity;

	@Implementation
	protected void onCreate(Bundle savedInstanceState) {
		reflector(ActivityReflector.class, realActivity).onCreate(savedInstanceState);
	}

	@ForType(Activity.class)
	interface ActivityReflector {
		@Direct
		void onCreate(Bundle savedInstanceState);
	}
}
