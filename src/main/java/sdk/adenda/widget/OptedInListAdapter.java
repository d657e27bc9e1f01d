/*
 * Binds a list of OptIn entries to rows, each showing an app name and a toggle, and keeps the set
 * of entries whose toggle is off. getView recycles rows through a ViewHolder kept in the row's
 * tag. When the theme gives the Switch no thumb drawable, getView swaps it for a CheckBox. Each
 * fresh row gets one listener that adds or removes the row's current entry in the shared
 * optInChanges set. Callers read that set through getOptInChanges.
 */
package sdk.adenda.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import java.util.HashSet;
import java.util.List;

import sdk.adenda.data.OptIn;
import sdk.adenda.lockscreen.R;

/**
 * Lists OptIn entries, each shown checked. Unchecking a row records the entry it shows in optInChanges.
 */
public class OptedInListAdapter extends BaseAdapter {
    /**
     * The field is static, so each new adapter replaces the inflater that all instances use.
     */
    private static LayoutInflater inflater = null;

    private List<OptIn> entries;
    /**
     * Holds the entries currently toggled off. As a HashSet, it keeps one copy per equal OptIn,
     * judged by OptIn's equals and hashCode.
     */
    HashSet<OptIn> optInChanges;

    public OptedInListAdapter(Context context,
        List<OptIn> entries) {
        // Set the instance variables
        inflater = (LayoutInflater) context
            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.entries = entries;
        this.optInChanges = new HashSet<OptIn>();
    }

    /**
     * Returns the live set rather than a copy, so it keeps changing as rows are toggled.
     */
    public HashSet<OptIn> getOptInChanges() {
        return optInChanges;
    }

    @Override
    public int getCount() {
        return entries.size();
    }

    @Override
    public Object getItem(int position) {
        return entries.get(position);
    }

    @Override
    public long getItemId(int position) {
        OptIn optIn = entries.get(position);
        // A null entry gets id -1 instead of reaching getId.
        if (optIn == null) {
            return -1;
        }
        return optIn.getId();
    }

    @SuppressLint("NewApi")
    @Override
    public View getView(int position, View view, ViewGroup parent) {
        final OptIn entry = (OptIn) getItem(position);

        ViewHolder holder;
        View optedInReturnRow = view;

        // Only a fresh row gets a holder and a listener; a recycled row reuses both through its
        // tag.
        if (view == null) {
            holder = new ViewHolder();

            optedInReturnRow = inflater.inflate(
                R.layout.opted_in_row_layout,
                null);

            holder.appName = (TextView) optedInReturnRow
                .findViewById(R.id.opted_in_app_name);

            CompoundButton check = (CompoundButton) optedInReturnRow.findViewById(R.id.opted_in_check);
            ViewGroup switchWrapper = (ViewGroup) optedInReturnRow.findViewById(R.id.switch_wrapper_layout);

            // A Switch whose theme supplies no thumb drawable is replaced inside the same wrapper
            // by a CheckBox with the same layout params.
            if (switchWrapper != null && Switch.class.isInstance(check)) {

                // Check if switches are supported in the current theme
                if (((Switch)check).getThumbDrawable() == null) {

                    // Create a checkbox
                    CheckBox checkBox = new CheckBox(check.getContext());
                    checkBox.setLayoutParams(check.getLayoutParams());

                    // Replace switch with checkbox
                    switchWrapper.removeView(check);
                    switchWrapper.addView(checkBox);
                    check = checkBox;
                }
            }
            holder.checkBox = check;
            final ViewHolder rowHolder = holder;

            // The listener reads rowHolder.entry when it fires, not when it is attached, so after
            // recycling it acts on whichever entry the row now shows.
            holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                        @Override
                        public void onCheckedChanged(
                            CompoundButton buttonView,
                            boolean isChecked) {
                            if (!isChecked) {
                                optInChanges.add(rowHolder.entry);
                            } else {
                                optInChanges.remove(rowHolder.entry);
                            }
                        }
                    });

            optedInReturnRow.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        if (optedInReturnRow == null) {
            Log.e(OptedInListAdapter.this.getClass()
                .getSimpleName(),
                "Could not inflate view!");
            return null;
        }

        if (entry == null) {
            Log.e(OptedInListAdapter.this.getClass()
                .getSimpleName(),
                "Could not get opt in entry!");
            return optedInReturnRow;
        }

        holder.appName.setText(entry.getAppName());
        // Rows are always bound checked. If the box was unchecked, this fires the listener, which
        // removes the entry the row showed until now from optInChanges.
        holder.checkBox.setChecked(true);
        // Assigned after setChecked, so later taps by the user act on this entry.
        holder.entry = entry;

        return optedInReturnRow;
    }

    static class ViewHolder {
        public TextView appName;
        public CompoundButton checkBox;
        public OptIn entry;
    }
}
