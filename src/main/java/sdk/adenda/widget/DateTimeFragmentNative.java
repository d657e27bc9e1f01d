/*
 * Shows the current hour, zero-padded minutes and an English "weekday, month day" line, and
 * restyles those views on every tick. Alignment, color, size and shadow come from layout
 * attributes read in onInflate or from arguments built by newInstance, and onCreate fills any gap
 * with center, white (-1) and 60. onResume starts a chain of ClockTicker runs on the shared
 * handler. Each run calls updateClock, which also returns the current second, and reposts itself
 * for the next minute boundary. onDestroyView clears the handler so no ticker reaches a view that
 * is gone.
 */
package sdk.adenda.widget;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Calendar;

import sdk.adenda.lockscreen.R;

@SuppressLint("NewApi")
public class DateTimeFragmentNative extends Fragment {
    private float textSize;
    /**
     * Alignment code from parseAlignment: 0 left, 1 center, 2 right. It stays null until onInflate
     * or onCreate sets it.
     */
    private Integer textAlign;
    /**
     * ARGB color as an int, where -1 is opaque white; onCreate replaces null with -1.
     */
    private Integer textColor;
    private boolean textShadow;
    public static final String TXT_COLOR_ARG = "txt_color_arg";
    public static final String TXT_SIZE_ARG = "txt_size_arg";
    public static final String TXT_LEFT_JUSTIFY = "left";
    public static final String TXT_CENTER_JUSTIFY = "center";
    public static final String TXT_RIGHT_JUSTIFY = "right";
    public static final String TXT_SHADOW_ARG = "txt_shadow_arg";
    public static final String TXT_DIRECTION_ARG = "txt_direction_arg";
    /**
     * Handler() binds to the Looper of the thread that constructs the fragment, so ticker runs and
     * their view updates happen on that thread. onResume, onDestroyView and every ClockTicker
     * share this handler.
     */
    final Handler handler = new Handler( );

    /**
     * Only a non-null alignment and color are stored, so onCreate falls back to its defaults for
     * the rest. No size key is ever stored, so fragments built here get 60.
     */
    public static DateTimeFragmentNative newInstance(String textAlign, Integer textColor, boolean textShadow) {
        DateTimeFragmentNative f = new DateTimeFragmentNative();
        Bundle args = new Bundle();
        if (textAlign != null) {
            args.putString(TXT_DIRECTION_ARG, textAlign);
        }
        if (textColor != null) {
            args.putInt(TXT_COLOR_ARG, textColor);
        }
        args.putBoolean(TXT_SHADOW_ARG, textShadow);

        f.setArguments(args);
        return f;
    }

	@Override
	public void onResume() {
		super.onResume();

    	// Drops any ticker still pending from an earlier resume, so only one chain posts at a
    	// time, and the clock is redrawn at once.
    	handler.removeCallbacksAndMessages( null );
        handler.post(new ClockTicker());
	}

    /**
     * Reads its views through getView(), so it must only run between onCreateView and
     * onDestroyView. Returns the current second (0 to 59), which ClockTicker turns into its delay.
     */
    private int updateClock() {
		Calendar calendar = Calendar.getInstance();
		String dayOfMonth = "";
		String month = "";
		String dayOfWeek = "";
		
        TextView hour = (TextView) getView().findViewById(R.id.hour);
        if (hour != null) {
        	// The hour is 24-hour and not padded: 9:05 shows "9:" followed by "05".
        	hour.setText((calendar.get(Calendar.HOUR_OF_DAY)) + ":");
        	hour.setTextColor(this.textColor);
        	hour.setTextSize(this.textSize);
        	this.applyShadow(hour);
        }

        TextView minutes = (TextView) getView().findViewById(R.id.minute);
		int minutesInt = calendar.get(Calendar.MINUTE);
		String minutesString = String.valueOf(minutesInt);
		// Pads single-digit minutes, so 7 becomes "07".
		if (minutesInt < 10)
			minutesString = "0" + minutesString;
        if (minutes != null) {
        	minutes.setText(minutesString);
        	minutes.setTextColor(this.textColor);
       		minutes.setTextSize(this.textSize);
           	this.applyShadow(minutes);
        }
		
		// Day and month names are fixed English strings that do not depend on the device locale.
		if (calendar.get(Calendar.DAY_OF_WEEK) == Calendar.MONDAY) {
			dayOfWeek = "Monday";
		} else if (calendar.get(Calendar.DAY_OF_WEEK) == Calendar.TUESDAY) {
			dayOfWeek = "Tuesday";
		} else if (calendar.get(Calendar.DAY_OF_WEEK) == Calendar.WEDNESDAY) {
			dayOfWeek = "Wednesday";
		} else if (calendar.get(Calendar.DAY_OF_WEEK) == Calendar.THURSDAY) {
			dayOfWeek = "Thursday";
		} else if (calendar.get(Calendar.DAY_OF_WEEK) == Calendar.FRIDAY) {
			dayOfWeek = "Friday";
		} else if (calendar.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY) {
			dayOfWeek = "Saturday";
		} else if (calendar.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) {
			dayOfWeek = "Sunday";
		} else {
			dayOfWeek = "WTF";
		}
		
		if (calendar.get(Calendar.MONTH) == Calendar.JANUARY) {
			month = "January";
		} else if (calendar.get(Calendar.MONTH) == Calendar.FEBRUARY) {
			month = "February";
		} else if (calendar.get(Calendar.MONTH) == Calendar.MARCH) {
			month = "March";
		} else if (calendar.get(Calendar.MONTH) == Calendar.APRIL) {
			month = "April";
		} else if (calendar.get(Calendar.MONTH) == Calendar.MAY) {
			month = "May";
		} else if (calendar.get(Calendar.MONTH) == Calendar.JUNE) {
			month = "June";	
		} else if (calendar.get(Calendar.MONTH) == Calendar.JULY) {
			month = "July";	
		} else if (calendar.get(Calendar.MONTH) == Calendar.AUGUST) {
			month = "August";	
		} else if (calendar.get(Calendar.MONTH) == Calendar.SEPTEMBER) {
			month = "September";
		} else if (calendar.get(Calendar.MONTH) == Calendar.OCTOBER) {
			month = "October";	
		} else if (calendar.get(Calendar.MONTH) == Calendar.NOVEMBER) {
			month = "November";	
		} else if (calendar.get(Calendar.MONTH) == Calendar.DECEMBER) {
			month = "December";
		} else {
			month = "WTF";
		}
		dayOfMonth = String.valueOf(calendar.get(Calendar.DAY_OF_MONTH));

		
        TextView date = (TextView) getView().findViewById(R.id.date);
        if (date != null) {
        	date.setText(dayOfWeek + ", " + month + " " + dayOfMonth);
        	date.setTextColor(this.textColor);
        	// The date line is scaled from the clock size: at the default 60 it gets 60 * 0.2667,
        	// about 16.
        	date.setTextSize(this.textSize * 0.2667f);
        	this.applyShadow(date);
        }
        
		return calendar.get(Calendar.SECOND);
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // For a fragment declared in a layout, onInflate runs first. When there are no arguments,
        // its values are kept and only the gaps below are filled.
        Bundle args = getArguments();

        if (args != null) {
            String txtAlignment = args.getString(TXT_DIRECTION_ARG);
            if (txtAlignment != null) {
                this.textAlign = parseAlignment(txtAlignment);
            }

            // With arguments present, these reads overwrite whatever onInflate set, and a missing
            // key falls back to the same default.
            this.textColor = args.getInt(TXT_COLOR_ARG, -1);
            this.textSize = args.getFloat(TXT_SIZE_ARG, 60f);
            this.textShadow = args.getBoolean(TXT_SHADOW_ARG, false);
        }

        if (this.textAlign == null) {
            this.textAlign = 1;
        }

        if (this.textColor == null) {
            this.textColor = -1;
        }

        // Zero means no size was ever set, since a float field starts at 0.
        if (this.textSize == 0) {
            this.textSize = 60;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.date_time_fragment, container, false);

        LinearLayout layout = (LinearLayout) v.findViewById(R.id.timelayout);
        TextView date = (TextView) v.findViewById(R.id.date);

        // 0 = left, 1 = center, 2 = right
        int alignment;
        // Any code other than 0 or 2 centers the text, which matches parseAlignment's fallback.
        if (this.textAlign == 0) {
            alignment = Gravity.LEFT;
        } else if (this.textAlign == 2) {
            alignment = Gravity.RIGHT;
        } else {
            alignment = Gravity.CENTER;
        }

        if (layout != null) {
            layout.setGravity(alignment);
        }
        if (date != null) {
            date.setGravity(alignment);
        }

        return v;
    }

    @Override
    public void onInflate(Context context, AttributeSet attrs, Bundle savedInstanceState) {
        super.onInflate(context, attrs, savedInstanceState);

        // Reads attributes from the fragment's XML tag, and missing ones get the same defaults
        // that onCreate uses.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.sdk_adenda_date_time);

        if (a != null) {
            // 0 = left, 1 = center, 2 = right
            CharSequence arg = a.getText(R.styleable.sdk_adenda_date_time_date_time_txt_align);
            if (arg != null) {
                this.textAlign = parseAlignment(arg.toString());
            }

            this.textColor = a.getInteger(R.styleable.sdk_adenda_date_time_date_time_txt_color, -1);
            this.textSize = a.getFloat(R.styleable.sdk_adenda_date_time_date_time_txt_size, 60);
            this.textShadow = a.getBoolean(R.styleable.sdk_adenda_date_time_date_time_txt_shadow, false);

            // Returns the TypedArray to its pool, so it must not be read after this line.
            a.recycle();
        }
    }

    /**
     * Matching is exact and case-sensitive: "right" gives 2 and "left" gives 0. Anything else
     * gives 1, including "center".
     */
    private int parseAlignment(String txtAlignment) {
        if (txtAlignment.contentEquals(TXT_RIGHT_JUSTIFY)) {
            return 2;
        } else if (txtAlignment.contentEquals(TXT_LEFT_JUSTIFY)) {
            return 0;
        } else {
            return 1;
        }
    }

    private void applyShadow(TextView tv) {
    	if (this.textShadow) {
	    	// Compares the color's signed int distance to black (0xFF000000) with its distance to
	    	// white (-1) to pick a contrasting glow. For white text (-1) the distances are
	    	// 16777215 and 0, which gives a black shadow. For black text they are 0 and 16777215,
	    	// which gives a white shadow.
	    	boolean isBlackCloser = (Math.abs(this.textColor - Color.BLACK)
	                < Math.abs(this.textColor + 1));
	        if (isBlackCloser)
	    		tv.setShadowLayer(6.0f, 0.0f, 0.0f, Color.WHITE);
	        else
	        	tv.setShadowLayer(6.0f, 0.0f, 0.0f, Color.BLACK);
    	}
    }
    
	@Override
	public void onDestroyView() {
		super.onDestroyView();

    	// After this point getView() returns null, so a pending ticker would fail inside
    	// updateClock. Clearing all callbacks ends the chain.
    	handler.removeCallbacksAndMessages( null );
	}

	class ClockTicker implements Runnable {
		@Override
		public void run() {
			// Waits for the next whole minute: at second 42 the delay is (60 - 42) * 1000 = 18000
			// ms. Each run posts a fresh ticker, which continues the chain that onResume started.
			int recommendedDelay = (60 - updateClock()) * 1000;
			handler.postDelayed(new ClockTicker(), recommendedDelay);
		}
		
	}
}
