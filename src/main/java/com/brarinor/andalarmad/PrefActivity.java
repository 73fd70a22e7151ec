/*
 * Preference screen kept in step with static Settings fields. onCreate and onResume copy Settings
 * into the preferences loaded from R.xml.prefs, and onPause copies them back, writes Settings and
 * calls EditEnt.update_widget. List preferences hold integer strings, converted with parseInt on
 * the way out and String.valueOf on the way in. Each list preference also gets a listener that
 * stores the chosen value and shows its entry as the summary.
 */
package com.brarinor.andalarmad;

import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;

public class PrefActivity extends PreferenceActivity
{
	private ListPreference delay_minutes;
	private ListPreference purge_days_after;
	private ListPreference font_size_time;
	private ListPreference font_size_action;
	private ListPreference widget_title_charN;
	private ListPreference font_size_widget_date;
	private ListPreference font_size_widget_title;
	private ListPreference widgetRowsN;
	private CheckBoxPreference hide_each_week;
	private CheckBoxPreference widget_hide_each_week;
	private CheckBoxPreference notify_weekly;
	private CheckBoxPreference alarmIcon;
	/**
	 * Created in onCreate; onPause uses it to write the copied values back.
	 */
	private static Settings settings;

	// set the value and show the selected entry as summary
	void set_auto_update(ListPreference lp)
	{
		lp.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() { 
			@Override
			public boolean onPreferenceChange(Preference p, Object newVal)
			{
				ListPreference prf = (ListPreference)p;
				prf.setValue(newVal.toString());
		        prf.setSummary(prf.getEntry());
				// Returning false keeps the framework from storing the value a second time after
				// setValue.
				return false; // value already set above
			}
		});
	}

	@Override
	protected void onCreate(Bundle bundle)
	{
		super.onCreate(bundle);
		addPreferencesFromResource(R.xml.prefs);
		PreferenceScreen ps = getPreferenceScreen();

		// Keys must match those in R.xml.prefs, and the casts assume list-type entries there.
		delay_minutes = (ListPreference)ps.findPreference("delay_minutes");
		set_auto_update(delay_minutes);

		purge_days_after = (ListPreference)ps.findPreference("purge_days_after");
		set_auto_update(purge_days_after);

		font_size_time = (ListPreference)ps.findPreference("font_size_time");
		set_auto_update(font_size_time);

		font_size_action = (ListPreference)ps.findPreference("font_size_action");
		set_auto_update(font_size_action);

		widget_title_charN = (ListPreference)ps.findPreference("widget_title_charN");
		set_auto_update(widget_title_charN);

		font_size_widget_date = (ListPreference)ps.findPreference("font_size_widget_date");
		set_auto_update(font_size_widget_date);

		font_size_widget_title = (ListPreference)ps.findPreference("font_size_widget_title");
		set_auto_update(font_size_widget_title);

		widgetRowsN = (ListPreference)ps.findPreference("widgetRowsN");
		set_auto_update(widgetRowsN);

		hide_each_week = (CheckBoxPreference)ps.findPreference("hide_each_week");
		widget_hide_each_week = (CheckBoxPreference)ps.findPreference("widget_hide_each_week");
		notify_weekly = (CheckBoxPreference)ps.findPreference("notify_weekly");
		alarmIcon = (CheckBoxPreference)ps.findPreference("alarmIcon");

		// Created after all lookups, since updateWidgets reads every preference field.
		settings = new Settings(getApplicationContext());
		updateWidgets();
	}

	// refresh the preferences from Settings each time the activity resumes
	@Override
	protected void onResume()
	{
		super.onResume();
		updateWidgets();
	}

	int getListVal(ListPreference lp)
	{
		String val = lp.getValue();
		// A preference with no value gives null, and parseInt then throws NumberFormatException.
		return Integer.parseInt(val);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		Settings.delay_minutes = getListVal(delay_minutes);
		Settings.purge_days_after = getListVal(purge_days_after);
		Settings.font_size_time = getListVal(font_size_time);
		Settings.font_size_action = getListVal(font_size_action);
		Settings.widget_title_charN = getListVal(widget_title_charN);
		Settings.font_size_widget_date = getListVal(font_size_widget_date);
		Settings.font_size_widget_title = getListVal(font_size_widget_title);
		Settings.widgetRowsN = getListVal(widgetRowsN);
		Settings.hide_each_week = hide_each_week.isChecked();
		Settings.widget_hide_each_week = widget_hide_each_week.isChecked();
		Settings.notify_weekly = notify_weekly.isChecked();
		Settings.alarmIcon = alarmIcon.isChecked();
		// Written after all copies so the stored values include them, and before the widget update
		// call.
		settings.writeBack();
		EditEnt.update_widget(this);
	}

	void setListVal(ListPreference lp, int val)
	{
		// Setting the value also moves the list's selection to the matching entry.
		lp.setValue( String.valueOf(val) );
	}

	/**
	 * Fills the preference controls from the current Settings fields; called at creation and on
	 * each resume.
	 */
	private void updateWidgets()
	{
		setListVal(delay_minutes, Settings.delay_minutes);
		setListVal(purge_days_after, Settings.purge_days_after);
		setListVal(font_size_time, Settings.font_size_time);
		setListVal(font_size_action, Settings.font_size_action);
		setListVal(widget_title_charN, Settings.widget_title_charN);
		setListVal(font_size_widget_date, Settings.font_size_widget_date);
		setListVal(font_size_widget_title, Settings.font_size_widget_title);
		setListVal(widgetRowsN, Settings.widgetRowsN);
		hide_each_week.setChecked(Settings.hide_each_week);
		widget_hide_each_week.setChecked(Settings.widget_hide_each_week);
		notify_weekly.setChecked(Settings.notify_weekly);
		alarmIcon.setChecked(Settings.alarmIcon);
	}

	public boolean onPreferenceChange(Preference p, Object newval)
	{
        return true;
	}

}
