/*
 * Makes checkbox preference titles span several lines instead of one, by changing the title view
 * after the normal binding.
 */
package com.Meldetra.djlealealemilo.viral;

import android.content.Context;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Wrap long titles for checkboxes.
 */
public class CustomCheckboxPreference extends CheckBoxPreference {

    public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomCheckboxPreference(Context context) {
        super(context);
    }

    @Override
    public final void onBindViewHolder(PreferenceViewHolder viewHolder) {
        // The superclass binds the row first; the title line setting is changed afterwards.
        super.onBindViewHolder(viewHolder);
        TextView titleView = (TextView) viewHolder.findViewById(android.R.id.title);
        if (titleView != null) {
            // Turning off single-line mode lets a long title wrap instead of being cut off. The
            // null check covers row layouts that have no standard title view.
            titleView.setSingleLine(false);
        }
    }

}
