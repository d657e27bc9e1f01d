package sdk.adenda.lockscreen;

import android.content.res.Resources;
import android.view.GestureDetector;
import android.view.MotionEvent;

import sdk.adenda.widget.AdendaUnlockInterface;

/**
 * Gesture unlock (type 3): a horizontal swipe over a third of the screen width unlocks when it
 * goes right and unlocks and engages when it goes left, as the slider's two ends do.
 */
public class TouchCallback extends GestureDetector.SimpleOnGestureListener {

	private final AdendaUnlockInterface unlockInterface;
	private float downX;
	private float downY;

	public TouchCallback(AdendaUnlockInterface unlockInterface) {
		this.unlockInterface = unlockInterface;
	}

	@Override
	public boolean onDown(MotionEvent e) {
		downX = e.getX();
		downY = e.getY();
		return true;
	}

	public void onTouchRelease(MotionEvent e) {
		float dx = e.getX() - downX;
		float dy = e.getY() - downY;
		if (Math.abs(dx) < Resources.getSystem().getDisplayMetrics().widthPixels / 3f
				|| Math.abs(dx) < Math.abs(dy)) {
			return;
		}
		if (dx > 0) {
			unlockInterface.simpleUnlock();
		} else {
			unlockInterface.unlockAndEngage();
		}
	}
}
