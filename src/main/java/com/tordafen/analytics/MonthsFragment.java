/*
 * Shows a month header. The start timestamp passed to newInstance is saved in the arguments
 * bundle, read back in onCreate, and turned in onCreateView into a title of the full month name
 * and the year, set in the app's regular content font. Bindings are released in onDestroyView.
 */
package com.tordafen.analytics;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.tordafen.R;
import com.tordafen.Utils;

import java.util.Calendar;
import java.util.Locale;

public class MonthsFragment extends Fragment {
    private static final String START_DATE = "startDate";

    @BindView(R.id.time_header_title)
    public TextView title;

    private Unbinder unbinder;
    private long startDate;

    public static MonthsFragment newInstance(long date) {
        MonthsFragment f = new MonthsFragment();

        Bundle args = new Bundle();
        args.putLong(START_DATE, date);
        f.setArguments(args);

        return f;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getArguments();
        if (bundle != null) {
            // Without arguments startDate stays 0, the epoch, and the title shows that moment's
            // month in the device time zone.
            startDate = bundle.getLong(START_DATE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_time_header, container, false);
        unbinder = ButterKnife.bind(this, view);

        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(startDate);

        Typeface font = Utils.getContentRegularFont(getContext());
        title.setTypeface(font);

        // Locale.ENGLISH keeps the month name in English whatever the device language;
        // Calendar.LONG asks for the full name rather than an abbreviation.
        title.setText(cal.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.ENGLISH) + " " + cal.get(Calendar.YEAR));

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        unbinder.unbind();
    }
}
