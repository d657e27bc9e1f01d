package sdk.adenda.lockscreen.fragments;

import android.content.Intent;
import android.util.Pair;

/**
 * Hooks a host's lockscreen fragment (custom content of type 5) may implement; the lockscreen
 * activities call them while showing the fragment and when the user engages.
 */
public interface AdendaFragmentInterface {
	/** True to let the lockscreen rotate with the device. */
	public boolean expandOnRotation();

	/** True to remove the date and time so the fragment covers the whole screen. */
	public boolean coverEntireScreen();

	/** Glow pad handle and target resources, or null to keep the current ones. */
	public Pair<Integer, Integer> getGlowpadResources();

	/** True to open the action for a result and be told once it is followed. */
	public boolean getStartHelperForResult();

	/** The intent opened on engage, or null for the content's target. */
	public Intent getActionIntent();

	/** Called after the action started for a result has been followed. */
	public void onActionFollowedAndLockScreenDismissed();
}
