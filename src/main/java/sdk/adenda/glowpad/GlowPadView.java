/*
 * Draws a handle and a ring of targets taken from resources, and turns touch gestures into
 * listener callbacks. onTouchEvent writes the grabbed flag and handleX and handleY, and onDraw
 * reads them. ping sets pinging and a delayed task clears it, and each change calls invalidate so
 * the view redraws. Angles run counter-clockwise from the positive x axis, with y flipped from
 * screen coordinates in both drawing and hit testing.
 */
package sdk.adenda.glowpad;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import sdk.adenda.lockscreen.R;

/**
 * Glow pad unlock: a handle at the centre and targets on a ring around it, the first to the
 * right and the rest counter-clockwise. Dragging the handle out to the ring and lifting it there
 * triggers the target whose direction is nearest; lifting it before the ring only releases it.
 */
public class GlowPadView extends View {

	/**
	 * On a grab the view calls onGrabbed, then onGrabbedStateChange with CENTER_HANDLE. On release
	 * it calls onTrigger if a target was hit, then onReleased, then onGrabbedStateChange with
	 * NO_HANDLE, and after a hit onFinishFinalAnimation.
	 */
	public interface OnTriggerListener {
		public void onGrabbed(View v, int handle);

		public void onReleased(View v, int handle);

		public void onTrigger(View v, int target);

		public void onGrabbedStateChange(View v, int handle);

		public void onFinishFinalAnimation();
	}

	private static final int NO_HANDLE = 0;
	private static final int CENTER_HANDLE = 1;

	private OnTriggerListener listener;
	private Drawable handle;
	private Drawable[] targets;
	private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private boolean grabbed;
	private boolean pinging;
	private float handleX;
	private float handleY;

	public GlowPadView(Context context, AttributeSet attrs) {
		super(context, attrs);
		ringPaint.setStyle(Paint.Style.STROKE);
		ringPaint.setStrokeWidth(3 * getResources().getDisplayMetrics().density);
		ringPaint.setColor(0x80FFFFFF);
		setHandleResources(context, R.drawable.glowpad_handle);
		setTargetResources(R.array.glowpad_targets);
	}

	public void setOnTriggerListener(OnTriggerListener listener) {
		this.listener = listener;
	}

	public void setHandleResources(Context context, int resourceId) {
		handle = context.getResources().getDrawable(resourceId);
		invalidate();
	}

	public void setTargetResources(int arrayResourceId) {
		TypedArray array = getResources().obtainTypedArray(arrayResourceId);
		targets = new Drawable[array.length()];
		for (int i = 0; i < targets.length; i++) {
			targets[i] = array.getDrawable(i);
		}
		array.recycle();
		invalidate();
	}

	/** Draws a ring around the handle for a moment, to show where to start. */
	public void ping() {
		pinging = true;
		invalidate();
		// Each call posts its own reset after 500 milliseconds.
		postDelayed(new Runnable() {
			@Override
			public void run() {
				pinging = false;
				invalidate();
			}
		}, 500);
	}

	private float centerX() {
		return getWidth() / 2f;
	}

	private float centerY() {
		return getHeight() / 2f;
	}

	private float ringRadius() {
		int targetSize = targets.length > 0 ? targets[0].getIntrinsicWidth() : 0;
		// Keeps whole targets inside the view: a 400 by 600 view with 80-pixel targets gives a
		// radius of (400 - 80) / 2 = 160.
		return (Math.min(getWidth(), getHeight()) - targetSize) / 2f;
	}

	private double targetAngle(int index) {
		// With 4 targets, index 1 gives pi / 2, which onDraw places straight above the centre.
		return 2 * Math.PI * index / targets.length;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float radius = ringRadius();
		for (int i = 0; i < targets.length; i++) {
			drawCentered(canvas, targets[i],
					centerX() + (float) (radius * Math.cos(targetAngle(i))),
					centerY() - (float) (radius * Math.sin(targetAngle(i))));
		}
		if (grabbed || pinging) {
			canvas.drawCircle(centerX(), centerY(), radius, ringPaint);
		}
		drawCentered(canvas, handle, grabbed ? handleX : centerX(), grabbed ? handleY : centerY());
	}

	private static void drawCentered(Canvas canvas, Drawable drawable, float x, float y) {
		int halfWidth = drawable.getIntrinsicWidth() / 2;
		int halfHeight = drawable.getIntrinsicHeight() / 2;
		drawable.setBounds((int) x - halfWidth, (int) y - halfHeight, (int) x + halfWidth, (int) y + halfHeight);
		drawable.draw(canvas);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float dx = event.getX() - centerX();
		float dy = centerY() - event.getY();
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			// A press outside the handle's half width returns false, so the view gets no further
			// events of that gesture.
			if (Math.hypot(dx, dy) > handle.getIntrinsicWidth() / 2f) {
				return false;
			}
			grabbed = true;
			if (listener != null) {
				listener.onGrabbed(this, CENTER_HANDLE);
				listener.onGrabbedStateChange(this, CENTER_HANDLE);
			}
			// fall through: the handle follows the finger
		case MotionEvent.ACTION_MOVE:
			handleX = event.getX();
			handleY = event.getY();
			invalidate();
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (!grabbed) {
				return false;
			}
			grabbed = false;
			invalidate();
			int target = -1;
			// Only a lift can trigger, never a cancel, and only at or beyond the inner edge of the
			// targets; with radius 160 and 80-pixel targets, that means a distance of 120 or more.
			if (event.getActionMasked() == MotionEvent.ACTION_UP && targets.length > 0
					&& Math.hypot(dx, dy) >= ringRadius() - targets[0].getIntrinsicWidth() / 2f) {
				double angle = Math.atan2(dy, dx);
				// Adding targets.length keeps the value positive before the modulo. With 4
				// targets, an angle of -pi / 2 gives -1 + 4 = 3, and an angle of pi gives 2 + 4 =
				// 6, so target 2.
				target = (int) Math.round(angle / (2 * Math.PI) * targets.length + targets.length) % targets.length;
			}
			if (listener != null) {
				if (target >= 0) {
					listener.onTrigger(this, target);
				}
				listener.onReleased(this, CENTER_HANDLE);
				listener.onGrabbedStateChange(this, NO_HANDLE);
				if (target >= 0) {
					listener.onFinishFinalAnimation();
				}
			}
			return true;
		default:
			return super.onTouchEvent(event);
		}
	}
}
