/*
 * Provides a slide-to-unlock bar whose thumb rests in the middle and unlocks when dragged far
 * enough to either side. The constructors inflate the slider layout into this view. After XML
 * inflation, onFinishInflate reads the display density and attaches the seek bar listener. While
 * the thumb moves, the listener turns the positions of the right and left icons into percentage
 * thresholds. Crossing the right threshold calls simpleUnlock, and crossing the left one calls
 * unlockAndEngage, on the interface set through setAdendaUnlockInterface.
 */
package sdk.adenda.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import sdk.adenda.lockscreen.R;

/**
 * This class provides a slide to unlock widget
 */
public class AdendaSlideToUnlock extends RelativeLayout implements AdendaUnlockWidget {

    /**
     * Receives unlock events; while it is null, dragging moves the thumb but never unlocks.
     */
    private AdendaUnlockInterface unlockListener;
    /**
     * Filled in onFinishInflate before setupSlider attaches the listener, because
     * onProgressChanged reads the density from it.
     */
    private DisplayMetrics displayMetrics;
    /**
     * Set when the first unlock fires and never reset here, so each instance delivers at most one
     * unlock callback.
     */
    private boolean unlocked;

    public AdendaSlideToUnlock(Context context) {
        super(context);
        inflateLayout();
    }

    public AdendaSlideToUnlock(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        inflateLayout();
    }

    public AdendaSlideToUnlock(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflateLayout();
    }

    /**
     * Inflates with this view as parent, so the seek bar and both icons become children that
     * findViewById can reach.
     */
    private void inflateLayout() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.adenda_slider, this);
    }

    /**
     * Runs only when this view itself comes from XML; the constructors inflate the children but do
     * not attach the seek bar listener.
     */
    protected void onFinishInflate() {
        super.onFinishInflate();
        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        displayMetrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(displayMetrics);
        setupSlider();
    }

    public void setAdendaUnlockInterface (AdendaUnlockInterface callback) {
        this.unlockListener = callback;
    }

    private void setupSlider() {

        SliderSeekBar s = (SliderSeekBar) findViewById(R.id.unlock_bar);
        // The thumb starts at 50, the centre of the 0–100 scale that the percentage thresholds
        // below assume.
        s.setProgress(50);

        s.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Releasing the thumb anywhere from 5 to 95 springs it back to the centre;
                // releases at the far ends leave it in place.
                if (seekBar.getProgress() < 96 && seekBar.getProgress() > 4)
                    seekBar.setProgress(50);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {
                if (!unlocked && unlockListener != null) {

                    int extent = seekBar.getWidth();
                    int thumbSize = seekBar.getThumbOffset();
                    float density = displayMetrics.density;

                    ImageView rightUnlock = (ImageView) findViewById(R.id.right_unlock_view);
                    int rightUnlockLeft = rightUnlock.getLeft();

                    int rightUnlockRight = rightUnlock.getRight();
                    if (rightUnlockRight > extent)
                        rightUnlockRight = extent;

                    int centerUnlockWidth = rightUnlockRight - rightUnlockLeft;
                    int centerUnlockStart = rightUnlockLeft + centerUnlockWidth / 2;

                    ImageView leftUnlock = (ImageView) findViewById(R.id.left_action_view);

                    int leftUnlockRight = leftUnlock.getRight();
                    int leftUnlockLeft = leftUnlock.getLeft();
                    if (leftUnlockLeft < seekBar.getLeft())
                        leftUnlockLeft = seekBar.getLeft();

                    int leftUnlockWidth = leftUnlockRight - leftUnlockLeft;
                    int leftUnlockStart = leftUnlockRight - leftUnlockWidth / 2;

                    // thresholds and snap positions as a percentage of the bar width
                    int startPosition = Math.round((centerUnlockStart + 56 * density / 2 - thumbSize) * 100 / (float) extent);
                    // Example: a bar 1000 px wide, density 2, thumb offset 20, right icon at
                    // 900–1000 and left icon at 0–100 give start position round(98.6)=99, right
                    // threshold 90, left snap round(1.4)=1 and left lower threshold 10.
                    int rightUnlockThreshold = Math.round(rightUnlockLeft * 100 / (float) extent);
                    int leftUnlockThreshold = Math.round((leftUnlockStart - 56 * density / 2 + thumbSize) * 100 / (float) extent);
                    int leftUnlockLowerThreshold = Math.round(leftUnlockRight * 100 / (float) extent);

                    // right unlock
                    if (progress >= rightUnlockThreshold) {
                        // The flag is set before setProgress because setProgress calls
                        // onProgressChanged again, and the flag makes that nested call do nothing.
                        unlocked = true;
                        seekBar.setProgress(startPosition);
                        // Disabling keeps the thumb at its snapped position so it cannot be
                        // dragged back after unlocking.
                        seekBar.setEnabled(false);
                        seekBar.setClickable(false);
                        unlockListener.simpleUnlock();
                    }
                    // left action unlock
                    else if (progress <= leftUnlockLowerThreshold) {
                        unlocked = true;
                        seekBar.setProgress(leftUnlockThreshold);
                        seekBar.setEnabled(false);
                        unlockListener.unlockAndEngage();
                    }
                }
            }
        });
    }
}
