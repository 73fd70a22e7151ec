/*
 * Edits one alarm's playback options, held in a PlayState that arrives serialized in the launching
 * intent under the PS key and goes back in that same intent with RESULT_OK when OK is pressed.
 * onCreate copies the state into the views and picks the source radio button from the form of
 * sound_path. The OK handler reads the views back into the state and, if asked, copies the values
 * into the Settings defaults and writes them. Releasing either volume bar plays the current sound
 * briefly at that level, and a posted runnable then stops it and restores the music stream volume.
 * Sound picks return through onActivityResult into set_ringtone_button, which keeps play_uri and
 * ps.sound_path together.
 */
package com.brarinor.andalarmad;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.OpenableColumns;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Toast;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Locale;
import java.util.Random;

public class PlaySettings extends Activity
{
	View top_view;
	SeekBar seekBar;
	SeekBar seekBarHeadphone;
	Button buttonSoundFile;
	Spinner spinner;
	Spinner spinnerIncrSeconds;
	CheckBox checkBoxVibrate;
	CheckBox checkBoxAudioFocus;
	CheckBox checkBoxUnlock;
	CheckBox checkBoxShuffle;
	EditText editTextSeekSeconds;
	CheckBox checkBoxSaveAsDefault;
	RadioButton radioFolder;
	RadioGroup radioGroupSource;
	LinearLayout llSeekSeconds;
	
	Settings settings;
	/**
	 * Maximum of the music stream; both bars use it as their range, and it converts device volumes
	 * to settings volumes on save.
	 */
	int maxVol;
	AudioManager am;
	MediaPlayer mp;
	Handler handler = new Handler();
	/**
	 * Non-null only while a test play's stop is pending; test_play checks it to know whether an
	 * earlier volume must be restored first.
	 */
	MyRunnable run;
	/**
	 * Music stream volume read just before a test play changes it; both the runnable and the next
	 * test_play put it back.
	 */
	int volume_level;
	PlayState ps; // state is global for current activity
		
	/**
	 * Serializable so the same object can travel through intent extras and the saved instance
	 * bundle.
	 */
	public static class PlayState implements Serializable
	{
		private static final long serialVersionUID = 1L;
		int volume; // device level, not user level
		int volumeHeadphone;
		int play_seconds;
		int incrSeconds;
		boolean vibrate;
		boolean audioFocus;
		boolean unlock;
		boolean shuffle;
		String sound_path;
		/**
		 * Start offset in milliseconds, shown in the edit text as seconds with one decimal, so
		 * 2500 appears as "2.5".
		 */
		int skip_milli;
	}

	public static boolean is_content_path(String path)
	{
		if (path == null)
			return false;
		int i = path.indexOf("content://");
		return (i == 0);
	}

	public static boolean is_ringtone_path(String path)
	{
		if (path == null)
			return false;
		if (!is_content_path(path))
			return false;
		// A content URI counts as a ringtone unless the text "document" appears anywhere in it;
		// onCreate and the sound button both choose the notification source from this.
		int i = path.indexOf("document");
		return (i < 0);
	}

	/**
	 * Selects the array entry whose text equals val; with no match the last entry is chosen, so
	 * val 7 against "5","10","30" selects "30".
	 */
	void set_spinner_val(Spinner spinner, int array_resid, int val)
	{
		String[] strings = getResources().getStringArray(array_resid);
		String val_str = Integer.toString(val);
		int i;
		for (i=0; i<strings.length; ++i)
		{
			if (strings[i].equals(val_str))
				break;
		}
		if (i >= strings.length)
			i = strings.length-1;
		spinner.setSelection(i);
	}

	int get_spinner_val(Spinner spinner, int array_resid)
	{
		int i = spinner.getSelectedItemPosition();
		// -1 tells callers nothing is selected; otherwise every entry in the array must parse as
		// an integer or parseInt throws.
		if (i == AdapterView.INVALID_POSITION)
			return -1;
		String[] strings = getResources().getStringArray(array_resid);
		return Integer.parseInt(strings[i]);
	}

	/**
	 * Key of the PlayState extra, used for both the incoming intent and the result.
	 */
	static final String PS = "com.brarinor.com.PS";

	@Override
	protected void onCreate(Bundle bundle)
	{
		super.onCreate(bundle);
		settings = new Settings(this);
		
		Intent  i = getIntent();
		Serializable s = i.getSerializableExtra(PS);
		// The cast assumes the caller supplied a PlayState; every later step reads ps, so without
		// it onCreate fails at setProgress.
		ps = (PlayState) s;

		am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

		setContentView(R.layout.play_settings);

		seekBar = findViewById(R.id.seekBarVolume);
		maxVol = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		// Progress equals a device volume step, so it can be passed straight to setStreamVolume in
		// test_play.
		seekBar.setMax(maxVol);
		seekBar.setProgress(ps.volume);

		seekBarHeadphone = findViewById(R.id.seekBarVolumeHeadphone);
		seekBarHeadphone.setMax(maxVol);
		seekBarHeadphone.setProgress(ps.volumeHeadphone);

		top_view = findViewById(R.id.play_settings);
		buttonSoundFile = findViewById(R.id.buttonSoundFile);
		spinner = findViewById(R.id.spinnerSeconds);
		checkBoxVibrate = findViewById(R.id.checkBoxVibrate);
		checkBoxAudioFocus = findViewById(R.id.checkBoxAudioFocus);
		checkBoxUnlock = findViewById(R.id.checkBoxUnlock);
		checkBoxShuffle = findViewById(R.id.checkBoxShuffle);
		editTextSeekSeconds = findViewById(R.id.editTextSeekSeconds);
		spinnerIncrSeconds = findViewById(R.id.spinnerIncrSeconds);
		checkBoxSaveAsDefault = findViewById(R.id.checkBoxSaveAsDefault);
		checkBoxShuffle.setChecked(ps.shuffle);
		radioGroupSource = findViewById(R.id.radioGroupSource);
		// Default source; it stays selected only for a non-content path that is a folder.
		int radio_id = R.id.radioFolder;
		radioFolder = findViewById(R.id.radioFolder);

		set_spinner_val(spinner, R.array.play_seconds, ps.play_seconds);
		set_spinner_val(spinnerIncrSeconds, R.array.incrSeconds, ps.incrSeconds);

		// Locale.ENGLISH keeps a dot as the decimal mark, the form Float.parseFloat in
		// getSeekSeconds accepts.
		editTextSeekSeconds.setText( String.format(Locale.ENGLISH, "%.1f", ps.skip_milli/1000.0) ); 

		llSeekSeconds = findViewById(R.id.llSeekSeconds);

		if (ps.sound_path != null)
		{
			if (is_content_path(ps.sound_path))
			{
				Uri uri = Uri.parse(ps.sound_path);
				set_ringtone_button(uri); // set play_uri
				set_checkBoxShuffle(false);
				if (is_ringtone_path(ps.sound_path))
					radio_id = R.id.radioNotifi;
				else
					radio_id = R.id.radioSound;
			} else
			{
				File file = new File(ps.sound_path);
				// For a folder this also picks one file inside it for play_uri, using the shuffle
				// checkbox state set just above.
				set_ringtone_button_fpath(ps.sound_path); // set play_uri
				boolean is_dir = file.isDirectory();
				set_checkBoxShuffle(is_dir);
				if (!is_dir)
					radio_id = R.id.radioSound;
			}
		} else
			radio_id = R.id.radioNotifi;
		radioGroupSource.check(radio_id);

		// test play when the user releases a volume seek bar
		seekBar.setOnSeekBarChangeListener(
			new SeekBar.OnSeekBarChangeListener() {
				@Override public void onStopTrackingTouch(final SeekBar s) {
					// The state changes only on release, together with the test play, not while
					// dragging.
					ps.volume = s.getProgress();
					test_play(s);
				}
				@Override public void onStartTrackingTouch(final SeekBar s) {}
				@Override	public void onProgressChanged(SeekBar s, int val, boolean user) {}
			});

		seekBarHeadphone.setOnSeekBarChangeListener(
			new SeekBar.OnSeekBarChangeListener() {
				@Override public void onStopTrackingTouch(final SeekBar s) {	
					ps.volumeHeadphone = s.getProgress();
					test_play(s);
				}
				@Override public void onStartTrackingTouch(final SeekBar s) {}
				@Override	public void onProgressChanged(SeekBar s, int val, boolean user) {}
			});

		checkBoxVibrate.setChecked(ps.vibrate);
		checkBoxAudioFocus.setChecked(ps.audioFocus);
		checkBoxUnlock.setChecked(ps.unlock);

		MyRunnable_hide_im r_hide = new MyRunnable_hide_im();
		// Delayed so it runs after the layout has a window token to pass.
		new Handler().postDelayed(r_hide, 100);
	}

	@Override
	protected void onSaveInstanceState(Bundle bundle)
	{
		super.onSaveInstanceState(bundle);
		bundle.putSerializable("ps", ps);		
	}

	@Override
	protected void onRestoreInstanceState(Bundle bundle)
	{
		super.onRestoreInstanceState(bundle);
		// This runs after onCreate, so the views still show the intent's state; only later reads
		// of ps see the restored one.
		ps = (PlayState) bundle.getSerializable("ps");
	}

	private class MyRunnable_hide_im implements Runnable
	{
		public void run()
		{
			// button focused, but may still activate keyboard
			InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(top_view.getWindowToken(), 0);
		}
	}

	private class MyRunnable implements Runnable
	{
		public void run()
		{
			// end the test play and restore the previous volume
			run = null;
			mp.stop();
			am.setStreamVolume(AudioManager.STREAM_MUSIC, volume_level, 0);
		}
	}

	/**
	 * Stops any pending test play, starts play_uri from the typed offset, then sets the music
	 * stream to the bar's level. The stop is scheduled for the selected play length capped at 5
	 * seconds: 30 gives 5000 ms, 3 gives 3000 ms.
	 */
	void test_play(SeekBar s)
	{
		if (run != null)
		{
			// a test play still running: its volume is put back first, so the one read below is
			// the user's own
			handler.removeCallbacks(run);
			if (mp != null)
				mp.stop();
			am.setStreamVolume(AudioManager.STREAM_MUSIC, volume_level, 0);
		}

		// No playable URI yet (no sound chosen, or a folder without sound files): nothing is
		// played.
		if (play_uri == null)
			return;

		if (mp != null)
			mp.release();
		mp = MediaPlayer.create(this, play_uri);
		if (mp == null)
		{
			String msg = "Play " + play_uri.toString() + " failed";
			Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
			return;
		}

		// Uses the offset now typed in the field, not the saved skip_milli.
		mp.seekTo(getSeekSeconds());
		mp.start();

		volume_level = am.getStreamVolume(AudioManager.STREAM_MUSIC);
		int val = s.getProgress();
		am.setStreamVolume(AudioManager.STREAM_MUSIC, val, 0);
		run = new MyRunnable();
		// Same spinner as the alarm's play length, so the test never plays longer than the alarm
		// would.
		int duration = get_spinner_val(spinner, R.array.play_seconds);
		duration = Math.min(5, duration);
		handler.postDelayed(run, duration * 1000);
	}

	public interface OnRetListener
	{
		public void ret();
	}

	// use RingtoneManager.getRingtone() to get the title; it may
	// return null, in which case query the display name instead.
	public static String ringtoneTitle(Activity act, Uri uri)
	{
		if (uri == null)
			return "";
		Ringtone rt = RingtoneManager.getRingtone(act, uri);
		if (rt == null)
		{
			ContentResolver res = act.getContentResolver();
			Cursor c = res.query(uri, null, null, null, null);
			if (c != null && c.moveToFirst())
			{
				int titleIndex = c.getColumnIndex(OpenableColumns.DISPLAY_NAME);
				String ret = c.getString(titleIndex);
				c.close();
				return ret;
			}
			if (c != null)
				c.close();
		} else
			return rt.getTitle(act);
		return "";
	}

	/**
	 * URI the test play opens; it stays as it was when a folder has no sound file.
	 */
	Uri play_uri;

	/**
	 * Stores the URI both for test playing and as the result's sound_path; only content URIs get a
	 * title on the button.
	 */
	void set_ringtone_button(Uri uri)
	{
		play_uri = uri;
		ps.sound_path = uri.toString();
		if (!is_content_path(ps.sound_path))
			return; // e.g.fpath
		String s = ringtoneTitle(this, uri);
		buttonSoundFile.setText(s);
	}
	
	void set_ringtone_button_fpath(String filepath)
	{	
		File file = new File(filepath);
		ps.sound_path = filepath;
		// The button shows the raw path, folder or file, not a title.
		buttonSoundFile.setText(filepath);
		if (file.isDirectory())
		{
			if (checkBoxShuffle.isChecked())
				file = get_shuffle_file(file);
			else
				file = get_first_file(file);
			if (file == null)
			{
				// play_uri is left unchanged here, while sound_path already holds the folder.
				Util.msg(this, R.string.NoSoundFile);
				return;
			}
		}
		play_uri = Uri.fromFile(file);
	}

	static final String EXT_NAME = ".mp3 .ogg .wav .flac .m4a";

	/**
	 * Matches on the file name's ending against the list in EXT_NAME.
	 */
	static boolean is_sound_file(File file)
	{
		String fn = file.getName();
		return FileDialog.match_fileEndsWith(fn, EXT_NAME);
	}

	/**
	 * Returns null both for an unlistable folder and for one with no sound files, so callers need
	 * one check; subfolders are not searched.
	 */
	static File[] get_sound_list(File dir)
	{
		File[] files = dir.listFiles();
		if (files == null) // unreadable folder
			return null;
		ArrayList<File> sounds = new ArrayList<File>();
		for (File f : files)
		{
			if (is_sound_file(f))
				sounds.add(f);
		}
		if (sounds.size() == 0)
			return null;
		files = new File[sounds.size()];
		files = sounds.toArray(files);
		return files;
	}

	static File get_rand_file(File[] files)
	{
		Random r = new Random();
		// files must be non-empty or nextInt throws; callers pass only non-null get_sound_list
		// results, which always have one or more files.
		int i = r.nextInt(files.length);
		File file = files[i];
		return file;
	}

	File get_shuffle_file(File dir)
	{
		File[] files = get_sound_list(dir);
		if (files == null)
			return null;
		File file = get_rand_file(files);
		return file;
	}

	File get_first_file(File dir)
	{
		File[] files = get_sound_list(dir);
		if (files == null)
			return null;
		File file = get_seq_file(files, 0);
		return file;
	}

	static File get_seq_file(File[] files, int cnt)
	{
		// sort by name, then pick the cnt-th file cyclically
		Arrays.sort(files, new Comparator<File>() {
			@Override
			public int compare(File f1, File f2) {
				return f1.getName().compareTo(f2.getName());
			}
		});
		// The index wraps: 5 files with cnt 7 gives index 2.
		File file = files[ cnt % files.length ];
		return file;
	}

	/**
	 * Request codes that onActivityResult uses to tell the two pickers apart.
	 */
	final int PICK_RINGTONE = 1;
	final int PICK_AUDIO = 2;

	public void onClickPlaySettings(View v)
	{
		switch (v.getId())
		{
		case R.id.buttonCancel:
			onBackPressed();
			break;

		case R.id.buttonOK:
			// OK is refused until some sound path exists.
			if (ps.sound_path == null)
			{
				Util.msg(this, R.string.NoSoundFile);
				return;
			}
			ps.play_seconds = get_spinner_val(spinner, R.array.play_seconds);
			// Nothing selected (-1) or 0 falls back to 30 seconds.
			if (ps.play_seconds <= 0)
				ps.play_seconds = 30;
			ps.incrSeconds = get_spinner_val(spinnerIncrSeconds, R.array.incrSeconds);
			// Nothing selected (-1) becomes 0.
			if (ps.incrSeconds < 0)
				ps.incrSeconds = 0;
			ps.skip_milli = getSeekSeconds();
			ps.vibrate = checkBoxVibrate.isChecked();
			ps.audioFocus = checkBoxAudioFocus.isChecked();
			ps.unlock = checkBoxUnlock.isChecked();			
			ps.shuffle = checkBoxShuffle.isChecked();
			if (checkBoxSaveAsDefault.isChecked())
			{
				// Device steps are converted with maxVol before being stored as defaults.
				Settings.default_volume = Settings.vol_dev2settings(ps.volume, maxVol);
				Settings.default_volumeHeadphone = Settings.vol_dev2settings(ps.volumeHeadphone, maxVol);
				Settings.default_vibrate = ps.vibrate;
				Settings.default_audioFocus = ps.audioFocus;
				Settings.default_play_seconds = ps.play_seconds;
				Settings.default_sound_path = ps.sound_path;
				Settings.default_unlock = ps.unlock;
				Settings.default_skip_milli = ps.skip_milli;
				Settings.defIncrSeconds = ps.incrSeconds;
				settings.writeBack();
			}

			if (mp != null)
				mp.stop();
			
			// The caller's own intent is returned, carrying the edited state.
			Intent intent = getIntent();
			intent.putExtra(PS, ps);
			setResult(Activity.RESULT_OK, intent);
			finish();
			break;

		case R.id.buttonSoundFile:			
			int rb_id = radioGroupSource.getCheckedRadioButtonId();
			if (rb_id == R.id.radioNotifi)
			{
				Intent i = new Intent( android.media.RingtoneManager.ACTION_RINGTONE_PICKER );
				i.putExtra( android.media.RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, true );
				i.putExtra( android.media.RingtoneManager.EXTRA_RINGTONE_DEFAULT_URI, true );
				i.putExtra( android.media.RingtoneManager.EXTRA_RINGTONE_TYPE, android.media.RingtoneManager.TYPE_ALL );
				i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				// Preselects the current sound in the picker only when it is a ringtone URI.
				if (is_ringtone_path(ps.sound_path))
				{
					Uri u = Uri.parse(ps.sound_path);
					i.putExtra( android.media.RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, u );
				}
				startActivityForResult(i, PICK_RINGTONE);
			}
			else
			{
				Intent i = new Intent(android.content.Intent.ACTION_OPEN_DOCUMENT);	
				i.addCategory(android.content.Intent.CATEGORY_OPENABLE);
				i.setType("audio/*");
				i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				startActivityForResult(i, PICK_AUDIO);
			}
			break;
		}
	}
	
	/**
	 * Folder sources show shuffle and hide the start offset; single sounds do the reverse.
	 */
	void set_checkBoxShuffle(boolean enable)
	{
		if (enable)
		{
			checkBoxShuffle.setVisibility(View.VISIBLE);
			llSeekSeconds.setVisibility(View.GONE);
		}
		else
		{
			checkBoxShuffle.setVisibility(View.GONE);
			llSeekSeconds.setVisibility(View.VISIBLE);
		}
	}
	
	public void onClickRadio(View v)
	{
		boolean sel = radioFolder.isChecked();
		set_checkBoxShuffle(sel);
	}

	/**
	 * Converts the typed seconds to milliseconds; unparsable text gives 0, negatives clamp to 0,
	 * and the cast truncates, so "2.5" gives 2500, "-1" gives 0 and "0.0009" gives 0.
	 */
	int getSeekSeconds()
	{
		String s = editTextSeekSeconds.getText().toString();
		int milli=0;
		try
		{
			float seconds = Float.parseFloat(s);
			milli = (int)(seconds * 1000);
		} catch (NumberFormatException e) {}
		if (milli < 0)
			milli = 0;
		return milli;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent i)
	{
		boolean ok = (resultCode == Activity.RESULT_OK);
		// Cancelled picks leave play_uri and sound_path as they were.
		if (!ok)
			return;
		switch (requestCode)
		{
		case PICK_AUDIO: // audio on sd (non-ringtone)
			if (i == null) // e.g. switch to another app
				break;
			Uri uri = i.getData();
			// Persistable read permission lets the stored URI be opened again after this activity
			// ends.
			getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
			set_ringtone_button(uri);
			break;

		case PICK_RINGTONE:
			Uri selection = (Uri)i.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
			if (selection == null) // cancelled or silent
				return;
			set_ringtone_button(selection);
			break;
		}
	}

	@Override
	public void onBackPressed()
	{	
		// The caller gets no state back, so edits made here are dropped.
		setResult(Activity.RESULT_CANCELED);
		if (mp != null)
			mp.stop();
		finish();
	}
}
