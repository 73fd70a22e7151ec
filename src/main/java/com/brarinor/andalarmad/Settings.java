/*
 * Keeps app settings as small text files, one per key, in a private "config" directory, and copies
 * them into static fields that the rest of the app reads directly. Constructing a Settings creates
 * the directory if needed and reloads every static field through initConfs. For each key,
 * initConfs reads the key's file; if the file is missing or has no non-empty line, it writes the
 * default into the file and uses it. writeBack goes the other way and saves every static field to
 * its file. Because the fields are static, each new instance refreshes the values every other
 * class sees.
 */
package com.brarinor.andalarmad;

import android.content.Context;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;

public class Settings{
	/**
	 * Scales a stored volume (0..MAX_SETTINGS_VOLUME) to a device range with truncating division:
	 * 467 on a device maximum of 15 gives 467*15/1000 = 7.
	 */
	public static int vol_settings2dev (final int vol_settings, final int vol_dev_max){
		return vol_settings * vol_dev_max / MAX_SETTINGS_VOLUME;
	}

	/**
	 * Maps a device volume to the settings scale, rounding up, so vol_settings2dev gives back the
	 * same device level: 7 of 15 gives (7000+14)/15 = 467, and 467 maps back to 7. vol_dev_max
	 * must be non-zero.
	 */
	public static int vol_dev2settings (final int vol_dev, final int vol_dev_max){
		return (vol_dev * MAX_SETTINGS_VOLUME + vol_dev_max - 1) / vol_dev_max;
	}

	static final String DELAY_MINUTES = "delay-minutes";
	static final String PURGE_DAYS_AFTER = "purge-days-after";

	static final String DEFAULT_VOLUME = "default-volume";
	static final String DEFAULT_VOLUMEHEADPHONE = "default-volumeHeadphone";
	/**
	 * Full scale of stored volumes; default_volume starts at all of it and default_volumeHeadphone
	 * at half (500).
	 */
	static int MAX_SETTINGS_VOLUME = 1000;

	static final String DEFAULT_PLAY_SECONDS = "default-play-seconds";
	static final String DEFAULT_SKIP_MILLI = "default-skip-milli";
	static final String DEF_INCR_SECONDS = "incrSeconds";
	static final String DEFAULT_VIBRATE = "default-vibrate";
	static final String DEFAULT_AUDIO_FOCUS = "default-audio-focus";
	static final String DEFAULT_UNLOCK = "default-unlock";
	static final String HOLIDAYS = "holidays";
	static final String SHORTCUT_INSTALLED = "shortcut-installed";
	static final String HIDE_EACH_WEEK = "hide-each-week";
	static final String WIDGET_HIDE_EACH_WEEK = "widget-hide-each-week";

	static final String FONT_SIZE_TIME = "font-size-time";
	static final String FONT_SIZE_ACTION = "font-size-action";
	static final String DEFAULT_SOUND_PATH = "default-sound-path";
	static final String SOUND_DIR = "sound-path";
	static final String WIDGET_TITLE_CHARN = "widget-title-charN";
	static final String _widgetRowsN = "widgetRowsN";

	static final String _notify_weekly = "notify_weekly";
	static final String _alarmIcon = "alarmIcon";
	
	static final String FONT_SIZE_WIDGET_DATE = "font_size_widget_date";
	static final String FONT_SIZE_WIDGET_TITLE = "font_size_widget_title";

	String confdir;
	Context context;

	public Settings(Context c) {

		context = c;

		// confdir must end with a slash and be set before initConfs runs, because every key is
		// read from confdir plus the key name.
		File confd = context.getFileStreamPath("config");
		confdir = confd.getPath();
		if (!confd.exists())
			confd.mkdirs();
		confdir = confdir + "/";

		initConfs(context);

	}

	/**
	 * Returns the first non-empty line of the key's file. A missing or unreadable file, or one
	 * with only empty lines, falls through to writing def, so the default becomes the stored value
	 * for later reads.
	 */
	private String GetConfString(final String name, final String def) {
		String fname = confdir + name;
		String tx;

		try {
			FileInputStream fileInputStream = new FileInputStream(fname);
			DataInputStream in = new DataInputStream(fileInputStream);
			BufferedReader br = new BufferedReader(new InputStreamReader(in));

			while ((tx = br.readLine()) != null) {
				if (tx.length() > 0) {
					br.close();
					return tx;
				}
			}
			br.close();
		} catch (IOException e) {
		}
		SaveConfString(name, def);
		return def;
	}

	private int GetConfInt(final String name, int def) {
		String val = Integer.toString(def);
		val = GetConfString(name, val);
		// Non-numeric file content makes Integer.valueOf throw NumberFormatException, which
		// nothing here catches.
		return Integer.valueOf(val);
	}

	private boolean GetConfBool(final String name, boolean def) {
		int idef = def ? 1 : 0;
		int val = GetConfInt(name, idef);
		// Any positive stored number counts as true and zero or a negative number as false, so a
		// stored "2" still reads as true.
		return (val > 0) ? true : false;
	}

	private void SaveConfString(final String name, final String val) {
		String fname = confdir + name;
		try {
			// FileWriter replaces the whole file. Failures are only printed to stderr, so callers
			// never learn that a save failed.
			FileWriter fw = new FileWriter(fname);
			BufferedWriter bw = new BufferedWriter(fw);
			bw.write(val);
			bw.close();
		} catch (Exception e) {
			System.err.println("Error: " + e.getMessage());
		}
	}

	private void SaveConfInt(final String name, int val) {
		SaveConfString(name, Integer.toString(val));
	}

	private void SaveConfBool(final String name, boolean val) {
		SaveConfInt(name, val ? 1 : 0);
	}

	/**
	 * Saves the current static values. Field changes are lost at the next Settings construction
	 * unless this runs first, because construction reloads everything from the files.
	 */
	public void writeBack() {
		SaveConfBool(SHORTCUT_INSTALLED, shortcut_installed);
		SaveConfBool(HIDE_EACH_WEEK, hide_each_week);
		SaveConfBool(DEFAULT_VIBRATE, default_vibrate);
		SaveConfBool(DEFAULT_AUDIO_FOCUS, default_audioFocus);
		SaveConfBool(DEFAULT_UNLOCK, default_unlock);
		SaveConfBool(WIDGET_HIDE_EACH_WEEK, widget_hide_each_week);
		SaveConfBool(_notify_weekly, notify_weekly);
		SaveConfBool(_alarmIcon, alarmIcon);

		SaveConfInt(DELAY_MINUTES, delay_minutes);
		SaveConfInt(PURGE_DAYS_AFTER, purge_days_after);
		SaveConfInt(DEFAULT_VOLUME, default_volume);
		SaveConfInt(DEFAULT_VOLUMEHEADPHONE, default_volumeHeadphone);
		SaveConfInt(DEFAULT_PLAY_SECONDS, default_play_seconds);
		SaveConfInt(FONT_SIZE_TIME, font_size_time);
		SaveConfInt(FONT_SIZE_ACTION, font_size_action);
		SaveConfInt(WIDGET_TITLE_CHARN, widget_title_charN);
		SaveConfInt(DEFAULT_SKIP_MILLI, default_skip_milli);
		SaveConfInt(FONT_SIZE_WIDGET_DATE, font_size_widget_date);
		SaveConfInt(FONT_SIZE_WIDGET_TITLE, font_size_widget_title);
		SaveConfInt(DEF_INCR_SECONDS, defIncrSeconds);
		SaveConfInt(_widgetRowsN, widgetRowsN);
		SaveConfString(SOUND_DIR, sound_dir);
		SaveConfString(DEFAULT_SOUND_PATH, default_sound_path);
		SaveConfString(HOLIDAYS, holidays);
	}


	static int delay_minutes;
	static int purge_days_after;
	static int default_volume;
	static int default_volumeHeadphone;
	static int default_play_seconds;
	static int default_skip_milli;
	static int defIncrSeconds;
	static boolean default_vibrate;
	static boolean default_audioFocus;
	static boolean default_unlock;
	static String holidays;
	static boolean shortcut_installed;
	static boolean hide_each_week;
	static boolean widget_hide_each_week;
	static int font_size_time;
	static int font_size_action;
	static int font_size_widget_date;
	static int font_size_widget_title;

	static String sound_dir;
	static int widget_title_charN;
	static String default_sound_path;
	static int widgetRowsN;
	static boolean notify_weekly;
	static boolean alarmIcon;

	/**
	 * Loads each field and, as a side effect, seeds any missing file with its default. The
	 * holidays default comes from a string resource, so cx must give access to resources.
	 * default_sound_path stays null when nothing is stored.
	 */
	public void initConfs(Context cx) {
		delay_minutes = GetConfInt(DELAY_MINUTES, 5);
		purge_days_after = GetConfInt(PURGE_DAYS_AFTER, 60);
		default_volume = GetConfInt(DEFAULT_VOLUME, MAX_SETTINGS_VOLUME);
		default_volumeHeadphone = GetConfInt(DEFAULT_VOLUMEHEADPHONE, MAX_SETTINGS_VOLUME/2);
		default_play_seconds = GetConfInt(DEFAULT_PLAY_SECONDS, 60);
		font_size_time = GetConfInt(FONT_SIZE_TIME, 20);
		font_size_action = GetConfInt(FONT_SIZE_ACTION, 16);
		widget_title_charN = GetConfInt(WIDGET_TITLE_CHARN, 15);
		default_skip_milli = GetConfInt(DEFAULT_SKIP_MILLI, 0);
		font_size_widget_date = GetConfInt(FONT_SIZE_WIDGET_DATE, 15);
		font_size_widget_title = GetConfInt(FONT_SIZE_WIDGET_TITLE, 20);
		defIncrSeconds = GetConfInt(DEF_INCR_SECONDS, 0);
		widgetRowsN = GetConfInt(_widgetRowsN, 2);

		shortcut_installed = GetConfBool(SHORTCUT_INSTALLED, false);
		hide_each_week = GetConfBool(HIDE_EACH_WEEK, false);
		default_vibrate = GetConfBool(DEFAULT_VIBRATE, true);
		default_audioFocus = GetConfBool(DEFAULT_AUDIO_FOCUS, true);
		default_unlock = GetConfBool(DEFAULT_UNLOCK, true);

		widget_hide_each_week = GetConfBool(WIDGET_HIDE_EACH_WEEK, false);
		notify_weekly = GetConfBool(_notify_weekly, true);
		alarmIcon = GetConfBool(_alarmIcon, true);

		sound_dir = GetConfString(SOUND_DIR, "");
		holidays = GetConfString(HOLIDAYS, cx.getResources().getString(R.string.default_holiday_days));
		default_sound_path = GetConfString(DEFAULT_SOUND_PATH, null);

	}

}
