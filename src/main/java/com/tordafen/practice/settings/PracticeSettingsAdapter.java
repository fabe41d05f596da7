/*
 * Feeds a list of setting labels to a ListView, one row per string, and puts a check mark on the
 * row whose index matches the saved "practice_song_position" preference. The last row stands for a
 * custom sound: when it is the saved choice and "practice_song_name" is not empty, that name is
 * shown under it. Preferences are read on every getView call, so rows show the saved state
 * whenever the list redraws.
 */
package com.tordafen.practice.settings;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.tordafen.PreferencesManager;
import com.tordafen.R;
import com.tordafen.Utils;

public class PracticeSettingsAdapter extends BaseAdapter {

    private String[] settingTexts;
    private Context context;


    /**
     * ViewHolder pattern.
     */
    public class ViewHolder {
        public TextView settingsText;
        public View checkMark;
        public TextView customSoundText;
        /**
         * Finds the three child views once per inflated row. getView stores the holder as the
         * row's tag so that recycled rows skip these lookups.
         */
        public ViewHolder (View row) {
            settingsText = row.findViewById(R.id.lv_practice_settings_text);
            checkMark = row.findViewById(R.id.lv_practice_settings_checked);
            customSoundText = row.findViewById(R.id.lv_practice_settings_custom_sound);
        }
    }

    /**
     * Constructor for adapter class.
     */
    public PracticeSettingsAdapter(Context context, String[] settingTexts) {
        this.settingTexts = settingTexts;
        this.context = context;
    }

    @Override
    public int getCount() {
        return settingTexts.length;
    }

    @Override
    public Object getItem(int position) {
        return settingTexts[position];
    }

    @Override
    public long getItemId(int position) {
        // Ids are just positions, since the labels carry no id of their own.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        // A null convertView means no recycled row is available, so a new one is inflated.
        // Otherwise the existing holder is taken back from the tag.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.lv_practice_settings_row, parent, false);
            viewHolder = new ViewHolder(convertView);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        viewHolder.settingsText.setTypeface(Utils.getContentRegularFont(viewHolder.settingsText.getContext()));
        viewHolder.settingsText.setText(settingTexts[position]);

        /* Show the check mark on the saved selection. */
        if (position == PreferencesManager.get("practice_song_position", 0)) {
            viewHolder.checkMark.setVisibility(View.VISIBLE);
        } else {
            // A recycled row may still show the check mark of the row it was before.
            viewHolder.checkMark.setVisibility(View.INVISIBLE);
        }

        viewHolder.customSoundText.setTypeface(Utils.getContentRegularFont(viewHolder.settingsText.getContext()));


        /* If a custom sound is selected, its name is shown on the last row. */
        if (position == getCount() - 1 && PreferencesManager.get("practice_song_position", 0) == getCount() - 1 && !PreferencesManager.get("practice_song_name").isEmpty()) {
            viewHolder.customSoundText.setVisibility(View.VISIBLE);
            viewHolder.customSoundText.setText(PreferencesManager.get("practice_song_name"));
        } else {
            // GONE rather than INVISIBLE, so the extra line takes no space on rows without a
            // custom name.
            viewHolder.customSoundText.setVisibility(View.GONE);
        }





        return convertView;
    }

}
