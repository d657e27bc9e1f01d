/*
 * Shows the current hour, minute and a written date, restyled once per minute. Text alignment,
 * colour, size and shadow come from XML attributes in onInflate or from arguments in onCreate, and
 * missing values get defaults there. onCreateView maps the alignment to gravity. onResume starts a
 * MinuteTicker that calls updateClock and reposts itself for the next minute boundary;
 * onDestroyView removes pending ticks.
 */
package sdk.adenda.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Calendar;

import sdk.adenda.lockscreen.R;

public class DateTimeFragment extends Fragment {

    // 0 = left, 1 = center, 2 = right
    private Integer justify;
    /**
     * The default of -1 is the int value of Color.WHITE.
     */
    private Integer textColor;
    /**
     * Size of the hour and minute text; the date is drawn at about 27% of it.
     */
    private float textSize;

    private boolean shadow;

    public static final String TXT_CENTER_JUSTIFY = "center";
    public static final String TXT_LEFT_JUSTIFY = "left";
    public static final String TXT_RIGHT_JUSTIFY = "right";

    public static final String TXT_SIZE_ARG = "txt_size_arg";
    public static final String TXT_COLOR_ARG = "txt_color_arg";
    public static final String TXT_DIRECTION_ARG = "txt_direction_arg";
    public static final String TXT_SHADOW_ARG = "txt_shadow_arg";

    /**
     * Every tick is posted here, so clearing its queue stops the clock.
     */
    final Handler handler = new Handler();

    // helper class for ticking time
    class MinuteTicker implements Runnable {
        /**
         * Example: a tick at 12:05:42 gets 42 back and posts the next tick 18000 ms later, on the
         * minute.
         */
        public void run() {

            // update clock
            int sec = updateClock();

            // posts next time for ticker
            handler.postDelayed( new MinuteTicker(), ( 60 - sec ) * 1000);
        }
    }

    /**
     * No size argument is stored, so fragments built here always get the default size of 60.
     */
    public static DateTimeFragment newInstance( String justify, Integer color, boolean shadow ) {
        DateTimeFragment f = new DateTimeFragment();
        Bundle b = new Bundle();

        if ( null != justify )
            b.putString( TXT_DIRECTION_ARG, justify );
        if ( null != color )
            b.putInt( TXT_COLOR_ARG, color );
        b.putBoolean( TXT_SHADOW_ARG, shadow );
        f.setArguments( b );
        return f;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Cleared before posting so repeated resumes do not start parallel tickers.
        handler.removeCallbacksAndMessages(null);
        handler.post(new MinuteTicker());
    }

    private int updateClock() {
        Calendar c = Calendar.getInstance();
        TextView clock = null;

        // Needs the fragment's view; the ticker runs only between onResume and onDestroyView, when
        // that view exists.
        clock = (TextView) getView().findViewById( R.id.hour );
        if ( null != clock )
        {
            // The hour is in 24-hour form with no padding, so 9 o'clock shows as "9:".
            clock.setText( c.get( c.HOUR_OF_DAY ) + ":" );
            clock.setTextColor( textColor );
            clock.setTextSize( textSize );
            
            applyShadow( clock );
        }

        clock = (TextView) getView().findViewById( R.id.minute );
        String minute = String.valueOf( c.get( c.MINUTE ));
        // Pads single-digit minutes, so 7 becomes "07".
        if ( c.get( c.MINUTE ) < 10 )
            minute = "0" + minute;
        if ( null != clock )
        {
            clock.setText( minute );
            clock.setTextColor( textColor );
            clock.setTextSize( textSize );

            applyShadow( clock );
        }

        clock = (TextView) getView().findViewById( R.id.date );
        // Calendar numbers days of the week from Sunday = 1 to Saturday = 7.
        String day = c.get( c.DAY_OF_WEEK) == 2 ? "Monday" :
                    ( c.get( c.DAY_OF_WEEK) == 3 ? "Tuesday" :
                     ( c.get( c.DAY_OF_WEEK) == 4 ? "Wednesday" :
                       ( c.get( c.DAY_OF_WEEK) == 5 ? "Thursday" :
                         ( c.get( c.DAY_OF_WEEK) == 6 ? "Friday" :
                           ( c.get( c.DAY_OF_WEEK) == 7 ? "Saturday" :
                             ( c.get( c.DAY_OF_WEEK) == 1 ? "Sunday" : "WTF" ))))));
        // Calendar months are zero-based, so January is 0 and December is 11.
        String month = c.get( c.MONTH) == 0 ? "January" :
                    ( c.get( c.MONTH) == 1 ? "February" :
                      ( c.get( c.MONTH) == 2 ? "March" :
                        ( c.get( c.MONTH) == 3 ? "April" :
                          ( c.get( c.MONTH) == 4 ? "May" :
                            ( c.get( c.MONTH) == 5 ? "June" :
                              ( c.get( c.MONTH) == 6 ? "July" :
                                ( c.get( c.MONTH) == 7 ? "August" :
                                  ( c.get( c.MONTH) == 8 ? "September" :
                                    ( c.get( c.MONTH) == 9 ? "October" :
                                      ( c.get( c.MONTH) == 10 ? "November" :
                                        ( c.get( c.MONTH) == 11 ? "December" : "WTF" )))))))))));
        String date = String.valueOf( c.get( c.DAY_OF_MONTH ));

        if ( null != clock )
        {
            clock.setText( day + ", " + month + " " + date );
            clock.setTextColor( textColor );
            // With the default size of 60 the date is drawn at about 16.
            clock.setTextSize( textSize * 0.2667f );

            applyShadow( clock );
        }
        // The current second tells MinuteTicker how long to wait for the next minute.
        return c.get( c.SECOND );
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate( savedInstanceState );
        Bundle b = getArguments();
        if ( null != b )
        {
            String direction = b.getString( TXT_DIRECTION_ARG );
            if ( null != direction )
                justify = parseJustify( direction );

            // When arguments exist they replace any colour, size and shadow read in onInflate.
            textColor = b.getInt( TXT_COLOR_ARG, -1 );
            textSize = b.getFloat( TXT_SIZE_ARG, 60 );
            shadow = b.getBoolean( TXT_SHADOW_ARG, false );
        }

        // make sure we have all params
        if ( null == justify )
            justify = 1;
        if ( null == textColor )
            textColor = -1;
        // Covers fragments that got neither arguments nor XML attributes, where textSize is still
        // 0.
        if ( 0 == textSize )
            textSize = 60;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate( R.layout.date_time_fragment, container, false );
        LinearLayout ll = (LinearLayout) v.findViewById( R.id.timelayout );
        TextView date = (TextView) v.findViewById( R.id.date );

        int gravity;

        // 0 is left and 2 is right; 1 and any other value centre the text.
        if ( justify == 0 )
            gravity = Gravity.LEFT;
        else if ( justify == 2 )
            gravity = Gravity.RIGHT;
        else
            gravity = Gravity.CENTER;

        if ( null != ll )
            ll.setGravity( gravity );

        if ( null != date )
            date.setGravity( gravity );

        return v;
    }

    @Override
    public void onInflate(Context context, AttributeSet attrs, Bundle savedInstanceState) {
        super.onInflate( context, attrs, savedInstanceState );
        // Runs for fragments declared in XML, before onCreate.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.sdk_adenda_date_time );

        if ( null != a ) {
            CharSequence justify = a.getText(R.styleable.sdk_adenda_date_time_date_time_txt_align);
            if ( null != justify )
                this.justify = parseJustify(justify.toString());

            textColor = a.getInteger(R.styleable.sdk_adenda_date_time_date_time_txt_color, -1);
            textSize = a.getFloat(R.styleable.sdk_adenda_date_time_date_time_txt_size, 60 );
            shadow = a.getBoolean( R.styleable.sdk_adenda_date_time_date_time_txt_shadow, false );

            a.recycle();
        }
    }

    private int parseJustify( String justify )
    {
        // An unknown string falls back to centre.
        int gravity = 1;                   // default center
        if ( justify.contentEquals( TXT_LEFT_JUSTIFY ))
            gravity = 0;
        else if ( justify.contentEquals( TXT_RIGHT_JUSTIFY ))
            gravity = 2;
        else if ( justify.contentEquals( TXT_CENTER_JUSTIFY ) )
            gravity = 1;
        return gravity;
    }

    private void applyShadow( TextView tv ) {
        if ( shadow ) {
            // Picks whichever of black or white the int colour is numerically nearer to; for white
            // (-1) the second term is 0, so it is not dark and gets a black shadow.
            boolean dark = Math.abs( textColor - Color.BLACK) < Math.abs( textColor + 1 );
            if ( dark )
                tv.setShadowLayer(6, 0, 0, Color.WHITE );
            else
                tv.setShadowLayer(6, 0, 0, Color.BLACK);
        }
    }

    @Override
    public void onDestroyView() {
        // Removes pending ticks so none call updateClock after the view is gone.
        super.onDestroyView();

        // clean up message queue
        handler.removeCallbacksAndMessages(null);
    }
}
