/*
 * Forwards every finger-lift touch to the callback's onTouchRelease, then lets normal gesture
 * detection handle the event through that same callback.
 */
package sdk.adenda.lockscreen;

import android.content.Context;
import android.support.v4.view.GestureDetectorCompat;
import android.view.MotionEvent;

public class TouchReleaseDetector extends GestureDetectorCompat{

	TouchCallback listener;

	public TouchReleaseDetector(Context context, TouchCallback listener){
		super(context, listener);
		this.listener = listener;
	}

	@Override
	public boolean onTouchEvent(MotionEvent me){

		if(me != null && me.getAction() == MotionEvent.ACTION_UP){
			listener.onTouchRelease(me);
		}
		// The release callback runs first; the event still reaches gesture detection, whose result
		// is returned.
		return super.onTouchEvent(me);
	}

}
