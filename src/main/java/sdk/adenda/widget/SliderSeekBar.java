/*
 * A SeekBar that handles drags itself: a move only takes effect once the finger is within 7
 * progress units of the current value. From then on, progress follows the finger until release or
 * cancel. The listener is kept here, so every start, change and stop callback comes from this
 * class. Drags report fromUser true, and setProgress reports false.
 */
package sdk.adenda.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

public class SliderSeekBar extends SeekBar {

    public SliderSeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public SliderSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SliderSeekBar(Context context) {
        super(context);
    }

    /**
     * Held here and never passed to SeekBar, so the base class sends no callbacks of its own.
     */
    protected SeekBar.OnSeekBarChangeListener listener;
    @Override
    public void setOnSeekBarChangeListener(SeekBar.OnSeekBarChangeListener l){
        listener = l;
    }

    /**
     * True once a drag has caught the thumb; up and cancel clear it.
     */
    private boolean tracking;
    /**
     * The last progress applied by a drag or by setProgress, which is the value a drag must start
     * near.
     */
    private int lastProgress = 0;
    @Override
    public boolean onTouchEvent (MotionEvent event) {
        if (isEnabled()) {
            switch(event.getAction()) {
                // Down alone changes no progress, so a tap away from the thumb leaves the value as
                // it is.
                case MotionEvent.ACTION_DOWN:
                    if (listener!=null)listener.onStartTrackingTouch(this);
                    setPressed(true);
                    setSelected(true);
                    break;
                case MotionEvent.ACTION_UP:
                    tracking = false;
                    if (listener!=null)listener.onStopTrackingTouch(this);
                    setPressed(false);
                    setSelected(false);
                    break;
                case MotionEvent.ACTION_MOVE:
                    // Maps the touch x to progress: with max 100 and width 500, x = 250 gives 50.
                    int cur = (int) (this.getMax() * event.getX() / this.getWidth());
                    // Until tracking starts, moves more than 7 away are consumed and ignored. With
                    // progress at 50, a touch mapping to 60 does nothing, while one mapping to 55
                    // catches the thumb.
                    if (Math.abs(cur - lastProgress) > 7 && !tracking) {
                        return true;
                    }
                    tracking = true;
                    lastProgress = cur;
                    if (lastProgress > getMax()) lastProgress = getMax();
                    if (lastProgress < 0) lastProgress = 0;
                    // Calls super to bypass this class's setProgress, which would report fromUser
                    // false; the next line reports true instead.
                    super.setProgress(lastProgress);
                    if (listener!=null)listener.onProgressChanged(this, lastProgress, true);
                    setPressed(true);
                    setSelected(true);
                    break;
                case MotionEvent.ACTION_CANCEL:
                    tracking = false;
                    super.onTouchEvent(event);
                    if (listener!=null)listener.onStopTrackingTouch(this);
                    setPressed(false);
                    setSelected(false);
                    break;
            }
            return true;
        }
        return false;
    }

    @Override
    public synchronized void setProgress(int progress) {
        // Keeps lastProgress in step, so a value set in code also moves the point drags must start
        // near. The listener is told fromUser is false; drags tell it true themselves.
        lastProgress = progress;
        super.setProgress(progress);
        if (listener!=null)
            listener.onProgressChanged(this, progress, false);
    }
}
