/*
 * Lets the user create or edit one alarm entry that repeats on chosen weekdays. onCreate either
 * loads an existing file named by the FNAME extra or fills in defaults. Each weekday has a
 * checkbox, a date label and plus/minus buttons that move that day's next occurrence by a week.
 * The hour and minute are typed on an on-screen digit keypad, and an AM/PM radio pair sets the
 * half of the day. Play settings and a GPS area come back from sub-activities, and all of this is
 * mirrored into myfile, whose alarms array holds one epoch-millisecond time per weekday (0 for an
 * unchecked day). OK checks the input, builds those times from the fields, writes the file,
 * restarts the alarm service and returns RESULT_OK.
 */
package com.brarinor.andalarmad;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.Time;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

public class EditWeek extends Activity {

	/**
	 * myfile is the record being built and saved. orig_myfile is set only when an existing file
	 * was loaded, and then myfile refers to the same object. Its null state also hides the Delete
	 * menu item.
	 */
	MyFilew myfile, orig_myfile;
	Settings settings;
	
	EditText Action;
	RadioButton amRB, pmRB;
	Button buttonPlay, buttonGPS;
	CheckBox cbGPS, holiday_off_cb;
	TextView editHhmm_mm, editHhmm_hh;
	LinearLayout fakeFocus_ll;
	
	boolean holiday_off;
	/**
	 * Four corner coordinates of the chosen area. All four equal to zero means no area was picked
	 * (see disp_gps and save_file).
	 */
	GMapActivity.MyBound gps_bound = new GMapActivity.MyBound();
	
	AlarmManager am;
	/**
	 * Play settings sent to and from the PlaySettings activity as a Serializable. Volumes in it
	 * are in device units from 0 to maxVol and are converted back to settings units on save.
	 */
	PlaySettings.PlayState ps = new PlaySettings.PlayState();
	int maxVol;
	
	int week_sel_offset = 2;
	/**
	 * Colours of an unselected time field. The selected field shows them swapped (see move_to_tv).
	 */
	int normal_fg, normal_bg;
	/**
	 * All four id arrays are indexed by weekday with Sunday at 0, matching Time.weekDay and
	 * myfile.alarms, so index i names the same day everywhere.
	 */
	int []week_cb = { 
		R.id.checkBoxSun, R.id.checkBoxMon, R.id.checkBoxTue, R.id.checkBoxWed,
		R.id.checkBoxThu, R.id.checkBoxFri, R.id.checkBoxSat
	};
	int []week_bp = {
		R.id.buttonSunP, R.id.buttonMonP, R.id.buttonTueP, R.id.buttonWedP,
		R.id.buttonThuP, R.id.buttonFriP, R.id.buttonSatP
	};
	int []week_bm = {
		R.id.buttonSunM, R.id.buttonMonM, R.id.buttonTueM, R.id.buttonWedM,
		R.id.buttonThuM, R.id.buttonFriM, R.id.buttonSatM
	};
	int []week_tv = {
		R.id.textViewSun, R.id.textViewMon, R.id.textViewTue, R.id.textViewWed,
		R.id.textViewThu, R.id.textViewFri, R.id.textViewSat
	};
	final String WEEK_CB = "week_cb", ALARMS="alarms";
	
	/**
	 * Child index in top_view where the keypad layout is inserted by disp_number.
	 */
	private final int number_week_row = 6;
	
	/**
	 * focus is the hour or minute field that receives keypad digits. focus_edited is false until
	 * the first digit is typed after the field gains focus, so the first digit replaces the text
	 * and a second one appends.
	 */
	private TextView focus;
	private boolean focus_edited;
	private View number_view;
	private ViewGroup top_view;
	
	/**
	 * Gives Action focus and forces the soft keyboard open. It nulls run_showkbd first so
	 * onRestoreInstanceState can tell whether it is still pending.
	 */
	private class MyRunnable implements Runnable {
		@Override
		public void run() {

			run_showkbd = null;
			
			Action.requestFocus();
			InputMethodManager im = (InputMethodManager)getSystemService(
				Context.INPUT_METHOD_SERVICE);
			im.showSoftInput(Action, InputMethodManager.SHOW_FORCED);
		}
	}
	MyRunnable run_showkbd;
	
	private Handler handler, handler_clear_focus;

	/**
	 * A no-argument Handler binds to the Looper of the thread that builds the activity, so both
	 * handlers post back onto that thread.
	 */
	public EditWeek() {
		handler = new Handler();
		handler_clear_focus = new Handler();
	}
	
	/*----------------------------------------------------------------------*/
	
	/* Clear focus from Action, hide keyboard */
	
	private void clear_action_focus_sub() {
		
		// Moving focus onto the placeholder layout takes it off Action. The keyboard is then
		// hidden through that layout's window token.
		fakeFocus_ll.requestFocus();
		InputMethodManager im = (InputMethodManager)getSystemService(
			Context.INPUT_METHOD_SERVICE);
		im.hideSoftInputFromWindow(fakeFocus_ll.getWindowToken(), 0);
	}
	
	/**
	 * Does nothing when the placeholder already has focus. Otherwise the focus change runs 200 ms
	 * later on handler_clear_focus.
	 */
	private void clear_action_focus() {
		if (fakeFocus_ll.isFocused())
			return;
		Runnable r = new Runnable() {
			public void run() {
				clear_action_focus_sub();
			}
		};
		handler_clear_focus.postDelayed(r, 200);
	}
	
	private void init() {

		// top_view is kept so disp_number can add the keypad into it later.
		setContentView(top_view =  (ViewGroup)getLayoutInflater().inflate(
				R.layout.edit_week, null));
		
		Action = (EditText)findViewById(R.id.editTextAction);
		amRB = (RadioButton)findViewById(R.id.radioAM);
		pmRB = (RadioButton)findViewById(R.id.radioPM);
		holiday_off_cb = (CheckBox)findViewById(R.id.checkBoxHolidayOff);

		cbGPS = (CheckBox)findViewById(R.id.checkBoxGPS);
		
		editHhmm_mm = (TextView)findViewById(R.id.TextViewmm);
		editHhmm_hh = (TextView)findViewById(R.id.TextViewhh);
		
		buttonPlay = (Button)findViewById(R.id.buttonPlay);
		buttonGPS = (Button)findViewById(R.id.buttonGPS);
		
		fakeFocus_ll = (LinearLayout)findViewById(R.id.fakeFocus);
	
		normal_fg = editHhmm_hh.getCurrentTextColor();
		// XOR flips the RGB bits and keeps alpha. For example, opaque black 0xFF000000 becomes
		// opaque white 0xFFFFFFFF, giving a contrasting background.
		normal_bg = normal_fg ^ 0x00ffffff;
		
		/* Event */
		
		Action.setOnEditorActionListener(
			new TextView.OnEditorActionListener() {
				public boolean onEditorAction(TextView tv, int action_id,
						KeyEvent event) {
					// Next or Done on the keyboard ends action editing. Returning true consumes
					// the event.
					if (action_id == EditorInfo.IME_ACTION_NEXT
							|| action_id == EditorInfo.IME_ACTION_DONE) {
						clear_action_focus();
						return true;
					}
					return false;
				}
			});
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		settings = new Settings(this);
		
		am = (AlarmManager)this.getSystemService(Context.ALARM_SERVICE);
		
		AudioManager audio_manager = (AudioManager)getSystemService(
			Context.AUDIO_SERVICE);
		maxVol = audio_manager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		
		// An intent with extras means an existing entry named by FNAME is edited. Otherwise a new
		// entry is started.
		Bundle extras = getIntent().getExtras();
		if (extras != null)
			EditEnt_sub(extras.getString(EditEnt.FNAME_INTENT));
		else {
			EditEnt_sub();
		}
	}

	protected void onPause() {
		super.onPause();
	}

 	protected void onDestroy() {
		super.onDestroy();
	}
 	
	/*----------------------------------------------------------------------*/
	
	/* Option Menu */

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.edit_ent, menu);
		
		// Delete is offered only for an entry loaded from a file.
		if (orig_myfile == null) {
			MenuItem mi = menu.findItem(R.id.action_delete);
			mi.setVisible(false);
		}
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		switch(id) {
		case R.id.action_delete:
			new
			AlertDialog.Builder(this).setTitle(Rstr(R.string.Please_confirm))
			.setMessage(Rstr(R.string.sure_delete))
			.setPositiveButton(android.R.string.yes, 
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which)
					{
						// Removes the stored file, refreshes the widget and reschedules, then returns
						// RESULT_OK like a save does.
						orig_myfile.del_file();
						update_widget();
						MyAlarm.scan_remind(EditWeek.this, am);
						ret_finish();
					}
				})
			.setNegativeButton(android.R.string.no, null)
			.show();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/*----------------------------------------------------------------------*/

	/* Save state */
	
	private void save_radio(Bundle b, RadioButton rb, String key) {
		boolean s = rb.isChecked();
		b.putBoolean(key, s);
	}
	
	private void save_checkbox(Bundle b, CheckBox cb, String key) {
		boolean s = cb.isChecked();
		b.putBoolean(key, s);
	}

	private void save_tv(Bundle b, TextView tv, String key) {
		CharSequence s = tv.getText();
		b.putCharSequence(key, s);
	}
	
	@Override
	protected void onSaveInstanceState(Bundle b) {
	
		// Every key written here is read back under the same name in onRestoreInstanceState, so
		// the two methods must be changed together.
		super.onSaveInstanceState(b);
		
		save_tv(b, Action, "Action");
		
		save_tv(b, editHhmm_hh, "hh");
		save_tv(b, editHhmm_mm, "mm");
		save_checkbox(b, holiday_off_cb, "HolidayOff");
		
		save_checkbox(b, cbGPS, "ckGPS");
		
		save_radio(b, amRB, "am");
		save_radio(b, pmRB, "pm");
		
		b.putSerializable("ps", ps);
		b.putSerializable("gps", gps_bound);
		
		boolean []ck = new boolean[week_cb.length];
		for (int i = 0; i < week_cb.length; i++) {
			CheckBox cb = (CheckBox)findViewById(week_cb[i]);
			ck[i] = cb.isChecked();
		}
		b.putBooleanArray(WEEK_CB, ck);
		// Saves the per-weekday times, including dates moved with the plus/minus buttons, which no
		// widget holds.
		b.putLongArray(ALARMS, myfile.alarms);
	}

	/* Restore state */
	
	void restore_radio(Bundle b, RadioButton rb, String key) {
		rb.setChecked(b.getBoolean(key));
	}
	
	void restore_checkbox(Bundle b, CheckBox cb, String key) {
		cb.setChecked(b.getBoolean(key));
	}
	
	void restore_tv(Bundle b, TextView tv, String key) {
		CharSequence s = b.getCharSequence(key);
		if (s != null)
			tv.setText(s);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle b) {
		
		// This runs after onCreate, so the defaults or the loaded file are already in place and
		// are overwritten below.
		super.onRestoreInstanceState(b);
		
		restore_tv(b, Action, "Action");

		restore_tv(b, editHhmm_hh, "hh");
		restore_tv(b, editHhmm_mm, "mm");
		
		ps = (PlaySettings.PlayState)b.getSerializable("ps");
		
		gps_bound = (GMapActivity.MyBound)b.getSerializable("gps");
		// disp_gps runs before the GPS checkbox state is restored. It only enables or disables the
		// checkbox, it does not tick it.
		disp_gps();
		
		restore_checkbox(b, holiday_off_cb, "HolidayOff");
		
		restore_checkbox(b, cbGPS, "ckGPS");
		restore_radio(b, amRB, "am");
		restore_radio(b, pmRB, "pm");

		// With action text present, the keyboard posted by the new-entry path is cancelled and
		// focus is dropped instead.
		if (Action.getText().length() > 0) {
			if (run_showkbd != null) {
				handler.removeCallbacks(run_showkbd);
				run_showkbd = null;
			}
			clear_action_focus();
		}

		myfile.alarms = b.getLongArray(ALARMS);
		
		boolean []ck = b.getBooleanArray(WEEK_CB);
		// Relies on the saved array having one entry per weekday. Each label is redrawn from the
		// restored alarms; a zero slot has no date and keeps its empty label.
		for (int i = 0; i < week_cb.length; i++) {
			CheckBox cb = (CheckBox)findViewById(week_cb[i]);
			cb.setChecked(ck[i]);
			if (myfile.alarms[i] != 0)
				disp_date(i);
		}
	}
	
	/**
	 * Shows the stored date of that weekday as month/day, adding 1 because Time.month counts from
	 * 0. An alarm on 5 March shows "3/5".
	 */
	void disp_date(int day_of_week) {
		
		TextView tv = (TextView)findViewById(week_tv[day_of_week]);
	
		Time t = new Time(Time.getCurrentTimezone());
		
		t.set(myfile.alarms[day_of_week]);
		
		String s = String.format("%d/%d", t.month + 1, t.monthDay);
		
		tv.setText(s);
	}

	/**
	 * Sets up a new entry.
	 */
	private void EditEnt_sub() {
		
		init();
		
		Time t = EditEnt.get_today();
		
		// With orig_myfile still null, init_textview shows "00" in both time fields.
		init_textview(t, "");
		
		// Action was just set to empty text, so this path posts the keyboard runnable to run after
		// 500 ms.
		if (Action.getText().length() == 0) {
			run_showkbd = new MyRunnable();
			handler.postDelayed(run_showkbd, 500);
		} else
			clear_action_focus();
		
		/** New entry **/
		ps.play_seconds = Settings.default_play_seconds;
		ps.sound_path = Settings.default_sound_path;
		ps.vibrate = Settings.default_vibrate;
		ps.audioFocus = Settings.default_audioFocus;
		ps.unlock = Settings.default_unlock;
		ps.incrSeconds = Settings.defIncrSeconds;
		
		// Monday to Friday start checked, and the weekend starts unchecked.
		int []week_cb_default = new int[] {
			R.id.checkBoxMon,
			R.id.checkBoxTue,
			R.id.checkBoxWed,	
			R.id.checkBoxThu,
			R.id.checkBoxFri,
		};
		int n = week_cb_default.length;
		for (int i = 0; i < n; i++) {
			CheckBox cb = (CheckBox)findViewById(week_cb_default[i]);
			cb.setChecked(true);
		}
		
		// Walks seven days from today and stores each in its own weekday slot, so every slot gets
		// the nearest date on or after today. For example, if today is Thursday the 10th, slot 4
		// gets the 10th, Sunday's slot 0 gets the 13th and Wednesday's slot 3 gets the 16th.
		Time wt = new Time(t);
		myfile = new MyFilew(this);
		for (int i = 0; i < 7; i++) {
			int day_of_week = wt.weekDay;
			myfile.alarms[day_of_week] = wt.toMillis(false);
			disp_date(day_of_week);
			EditEnt.add_one_day(wt);
		}
		
		if (ps.sound_path == null) {
			/* Fall back to the system default ringtone. */
			Uri uri = AlarmSvc.get_default_ringtone(this);
			if (uri != null) {
				ps.sound_path = uri.toString();
				set_play_button(PlaySettings.ringtoneTitle(this, uri));
			}
			// Still null means no sound at all. OK will then refuse to save.
			if (ps.sound_path == null)
				buttonPlay.setText("no default ringtone??");
		}
		
		
		// Ringtone paths show the ringtone's title. Other paths show only the file name after the
		// last slash.
		if (ps.sound_path != null)
			set_play_button(PlaySettings.is_ringtone_path(ps.sound_path)
			? PlaySettings.ringtoneTitle(this, Uri.parse(ps.sound_path))
			: strip_sound_file_path(ps.sound_path));
		
		// Default volumes are converted from the settings scale to device units. save_file does
		// the reverse.
		ps.volume = Settings.vol_settings2dev(
				Settings.default_volume, maxVol);
				
		ps.volumeHeadphone = Settings.vol_settings2dev(
				Settings.default_volumeHeadphone, maxVol);
		
		ps.vibrate = Settings.default_vibrate;
		
		// The GPS checkbox stays disabled until an area comes back from the map activity.
		cbGPS.setEnabled(false);
	}
	
	/**
	 * For example, "/music/a/b.mp3" gives "b.mp3". A path with no slash is returned unchanged.
	 */
	private String strip_sound_file_path(String sp) {
		
		int idx = sp.lastIndexOf("/");
		if (idx < 0)
			return sp;
		return sp.substring(idx + 1);
	}

	void set_with_location() {
		buttonGPS.setText(R.string.WithLocation);
	}
	
	private void disp_gps() {
		if (gps_bound.NEla == 0. && gps_bound.NElo == 0.
			&& gps_bound.SWla == 0. && gps_bound.SWlo == 0.)
			cbGPS.setEnabled(false);
		else {
			set_with_location();
			cbGPS.setEnabled(true);
		}
	}
	
	/**
	 * Label is the sound name followed by the play length, such as "Alarm 30s".
	 */
	void set_play_button(String path) {
		buttonPlay.setText(
				path + " " + ps.play_seconds + "s");
	}

	/**
	 * Loads an existing entry from the file fname and fills every control from it. A file that
	 * yields no time leaves init's blank screen, and OK writes that file anew.
	 */
	private void EditEnt_sub(String fname) {

		init();
		setTitle(Rstr(R.string.Edit_Old));

		orig_myfile = new MyFilew(this);
		orig_myfile.read_file(fname);
		// From here on, saving writes through the same object that was read from the file.
		myfile = orig_myfile;
		if (orig_myfile.time == null)
			return;
		
		// Finds the earliest non-zero alarm. Index 0 is the start and is replaced whenever slot 0
		// is zero. For {0, 500, 300, 0, …}: i=1 wins because slot 0 is zero, then i=2 wins because
		// 300 < 500, so that day's label turns yellow.
		int elem_first_day = 0;
		
		for (int i = 0; i < orig_myfile.alarms.length; i++) {
			if (orig_myfile.alarms[i] == 0)
				continue;
			if (orig_myfile.alarms[i] < orig_myfile.alarms[elem_first_day]
				|| orig_myfile.alarms[elem_first_day] == 0)
				elem_first_day = i;
		}
		
		for (int i = 0; i < orig_myfile.alarms.length; i++) {
			
			TextView tv = (TextView)findViewById(week_tv[i]);
			
			long a = orig_myfile.alarms[i];
			if (a != 0) {
				
				CheckBox cb = (CheckBox)findViewById(week_cb[i]);
				cb.setChecked(true);
				
				Time t = new Time(Time.getCurrentTimezone());
				t.set(a);
				t.normalize(false);
				int day = t.monthDay;
				
				tv.setText(String.format("%d/%d", t.month + 1, day));
				
				if (i == elem_first_day)
					tv.setTextColor(Color.YELLOW);
			}
		}
		
		// These raw 24-hour values are rewritten in 12-hour form by init_textview further down.
		editHhmm_hh.setText(Integer.toString(orig_myfile.time.hour));
		editHhmm_mm.setText(Integer.toString(orig_myfile.time.minute));	
		
		ps.vibrate = orig_myfile.vibrate;
		ps.audioFocus = orig_myfile.audioFocus;
		ps.shuffle = orig_myfile.shuffle;
		holiday_off = orig_myfile.holiday_off;
		
		ps.play_seconds = orig_myfile.play_seconds;
		ps.incrSeconds = orig_myfile.incrSeconds;
		ps.sound_path = orig_myfile.sound_path;
		
		ps.unlock = orig_myfile.unlock;
		ps.volume = Settings.vol_settings2dev(orig_myfile.volume, maxVol);
		ps.skip_milli = orig_myfile.skip_milli;
		
		ps.volumeHeadphone = Settings.vol_settings2dev(
			orig_myfile.volumeHeadphone, maxVol);
		
		// Copies the stored area, then enables the GPS checkbox only if it is non-zero.
		gps_bound.NEla = orig_myfile.NEla;
		gps_bound.NElo = orig_myfile.NElo;
		gps_bound.SWla = orig_myfile.SWla;
		gps_bound.SWlo = orig_myfile.SWlo;
		disp_gps();
		
		holiday_off_cb.setChecked(orig_myfile.holiday_off);

		// Sets the action text, the 12-hour time fields and the AM/PM radio for a loaded entry.
		init_textview(orig_myfile.time, orig_myfile.action);

		disp_apm(orig_myfile.time);
		
		clear_action_focus();
		
		set_play_button(
				PlaySettings.is_content_path(ps.sound_path)
				? PlaySettings.ringtoneTitle(this, Uri.parse(ps.sound_path))
				: strip_sound_file_path(ps.sound_path));
		
		cbGPS.setChecked(orig_myfile.gps_enabled);
		
		week_sel_offset = 0;
		// Shows the keypad and selects the hour field, so digits go straight to the hour.
		disp_number();
		move_to_tv(editHhmm_hh, true);

	}
	
	String digit2(int n) {
		return String.format("%02d", n);
	}
	
	/**
	 * When enabled, draws a grey foreground whose shade depends on whether normal_fg is 0.
	 * Otherwise it restores the normal colours.
	 */
	void grey_color(TextView tv, boolean enabled) {
		final int fg, bg;
		if (enabled) {
			bg = normal_bg;
			fg = normal_fg == 0 ? Color.rgb(200, 200, 200) : Color.rgb(100, 100, 100);
		} else {
			fg = normal_fg;
			bg = normal_bg;
		}
		tv.setTextColor(fg);
		tv.setBackgroundColor(bg);
	}
	
	private void disp_apm(Time t) {
		if (t.hour >= 12) {
			pmRB.setChecked(true);
		} else {
			amRB.setChecked(true);
		}
	}
	
	/**
	 * Converts 24-hour to 12-hour display for hours above 12. For example, 15:05 shows "3" and
	 * "05".
	 */
	private void disp_textview(Time t) {
		int h = t.hour;
		if (h >= 12) {
			if (h > 12)
				h -= 12;
		}
		String hh_s, mm_s;
		
		hh_s = Integer.toString(h);
		mm_s = digit2(t.minute);
		
		editHhmm_hh.setText(hh_s);
		editHhmm_mm.setText(mm_s);
	}

	private void init_textview(Time t, String action) {
		
		Action.setText(action);
		
		disp_textview(t);
		
		String hh_s, mm_s;
		
		// Only a loaded entry shows its own time and sets AM/PM here. A new entry shows 00:00 with
		// neither radio set by this method.
		if (this.orig_myfile != null) {
			
			int h = t.hour;
			
			if (h >= 12) {
				
				pmRB.setChecked(true);
				
				if (h > 12)
					h -= 12;
				
			} else
				amRB.setChecked(true);
			
			hh_s = Integer.toString(h);
			mm_s = digit2(t.minute);
		
		} else {
			hh_s = "00";
			mm_s = "00";
		}
		
		((TextView)findViewById(R.id.TextViewhh)).setText(hh_s);
		((TextView)findViewById(R.id.TextViewmm)).setText(mm_s);
	}
	
	private void disp_number() {
		
		// Inserts the keypad only once: if its root id is already in the view tree, nothing
		// happens. The inflated view is kept and reused.
		if (top_view.findViewById(R.id.number_top) != null)
			return;

		if (number_view == null) {
			number_view = getLayoutInflater().inflate(R.layout.number, null);
			LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0.5f);
			number_view.setLayoutParams(cardParams);
		}
		
		top_view.addView(number_view, number_week_row);
		top_view.requestLayout();
	}
	
    /**
     * Highlights new_tv by swapping colours and unhighlights the old field. It resets focus_edited
     * so the next digit starts a new value, and returns false if new_tv already had focus.
     */
    private boolean move_to_tv(TextView new_tv, boolean clear_kbd) {
    	
    	if (focus == new_tv)
    		return false;
    	
    	if (focus != null) {
    		focus.setTextColor(normal_fg);
    		focus.setBackgroundColor(normal_bg);
    		focus_edited = false;
    	}
    	
    	new_tv.setTextColor(normal_bg);
    	new_tv.setBackgroundColor(normal_fg);
    	focus = new_tv;
    	
    	disp_number();
    	
    	if (clear_kbd)
    		clear_action_focus();
    	
    	return true;
    }

    private boolean move_to_tv(int tv_id, boolean clear_kbd) {
    	TextView tv =  (TextView)findViewById(tv_id);
    	return move_to_tv(tv, clear_kbd);
    }

    public void TVonClick(View view) {
    	move_to_tv((TextView)view, true);
    }
    
  	/**
  	 * Each row holds a field id and the allowed minimum and maximum. Row order sets the jump order
  	 * from hour to minute. The last row has no next field.
  	 */
  	int [][] limits = {
		{ R.id.TextViewhh, 1, 12 },
		{ R.id.TextViewmm, 0, 59 },
	};
    
    /**
     * Returns -1 when the focused field has no row in limits.
     */
    private int focus_limits_index() {
    	for (int i = 0; i < limits.length; i++) {
    		if (limits[i][0] == focus.getId())
    			return i;
    	}
    	return -1;
    }
    
    /*
     * Set myfile.alarms based on TV
     */
    private long get_ent_time(int day_of_week) {
    	
    	Time t = new Time(Time.getCurrentTimezone());

    	if (myfile.alarms[day_of_week] == 0) {
    		Time today = EditEnt.get_today();
    		int d = day_of_week - today.weekDay;
    		if (d < 0)
    			d += 7;
    		EditEnt.add_n_day(today, d);
   			myfile.alarms[day_of_week] = today.toMillis(false);
    	}
    	
    	t.set(myfile.alarms[day_of_week]);
    	
    	int hh, mm;
    	
    	// strip_space drops the leading space the keypad adds after a first digit.
    	hh = Integer.parseInt(strip_space(editHhmm_hh.getText().toString()));
    	mm = Integer.parseInt(strip_space(editHhmm_mm.getText().toString()));
    	
        t.hour = hh;
    	t.minute = mm;
    	t.second = 0;
    	
    	// 12-hour to 24-hour: PM adds 12 except for 12 PM, and 12 AM becomes 0. For example, 7 PM
    	// gives 19.
    	if (pmRB.isChecked()) {
    		if (t.hour != 12 /* 12pm == 12 */)
    			t.hour += 12;
    	} else {
    		if (t.hour == 12)
    			t.hour = 0;
    	}
    	
    	// normalize(false) returns the epoch milliseconds, which are both stored and returned.
    	myfile.alarms[day_of_week] = t.normalize(false);
    	
    	return myfile.alarms[day_of_week];
    }

    /**
     * Drops the first character whenever the string holds a space. The keypad writes exactly one
     * space, at the front.
     */
    static String strip_space(String s) {
    	int idx = s.indexOf(" ");
    	if (idx < 0)
    		return s;
    	return s.substring(1);
    }
    
    static void err_msg(Context c, String title, String msg) {
    	EditEnt.err_msg(c, title, msg);
    }
    
    void err_msg(String title, String msg) {
    	err_msg(this, title, msg);
    }
    
   	private void ret_finish() {
		setResult(RESULT_OK, new Intent());
		finish();
    }
   	
   	private void ret_cancel() {
		setResult(RESULT_CANCELED, new Intent());
		finish();
   	}
   	
	private String Rstr(int id) {
		return getResources().getString(id);
	}
		
	void update_widget() {
		EditEnt.update_widget(this);
	}
	
	/**
	 * Copies play settings and the area into myfile, converting volumes back to settings units.
	 * GPS is forced off when no area is set. The method then writes the file, restarts the alarm
	 * service, refreshes the widget and finishes with RESULT_OK.
	 */
	private void save_file() {
		
		myfile.sound_path = ps.sound_path;
		myfile.volume = Settings.vol_dev2settings(ps.volume, maxVol);
		myfile.volumeHeadphone = Settings.vol_dev2settings(ps.volumeHeadphone, maxVol);
		myfile.play_seconds = ps.play_seconds;
		myfile.skip_milli = ps.skip_milli;
		myfile.vibrate = ps.vibrate;
		myfile.audioFocus = ps.audioFocus;
		myfile.unlock = ps.unlock;
		
		myfile.shuffle = ps.shuffle;
		myfile.incrSeconds = ps.incrSeconds;
		
		myfile.SWla = gps_bound.SWla;
		myfile.SWlo = gps_bound.SWlo;
		myfile.NEla = gps_bound.NEla;
		myfile.NElo = gps_bound.NElo;
		myfile.gps_enabled = cbGPS.isChecked();
		if (gps_bound.NEla == 0 && gps_bound.NElo == 0
			&& gps_bound.SWla == 0 && gps_bound.SWlo == 0)
			myfile.gps_enabled = false;
		
		holiday_off = holiday_off_cb.isChecked();
		myfile.holiday_off = holiday_off;
		
		myfile.write_file();

		EditEnt.restart_service(this, am);

		update_widget();
		ret_finish();
	}
   	
	/**
	 * Shared click handler. For digit buttons the label itself is parsed as the digit, so their
	 * text must be a single digit.
	 */
	public void buttonOnClick(View v) {
		
		final String s = ((Button)v).getText().toString();
		
		int bid = v.getId();
		
		switch (bid) {
	    case R.id.buttonOK:
	    	
	    	myfile.action = Action.getText().toString();
	    	if (myfile.action == null || myfile.action.length() == 0) {
	    		err_msg(Rstr(R.string.Missing_item),
		    		Rstr(R.string.Action_is_empty));
				return;
	    	}
	    	
	    	if (ps.sound_path == null) {
	    		err_msg("No ringtone or sound", "Please select one");
	    		return;
	    	}
	    	
	    	boolean ch_am = amRB.isChecked();
			boolean ch_pm = pmRB.isChecked();
			if (!ch_am && !ch_pm) {
				err_msg(Rstr(R.string.Missing_item),
					Rstr(R.string.Please_check) + " AM/PM");
				return;
			}

			boolean at_least_one_checked = false;
			
			// A checked day gets its time built from the fields. An unchecked day gets 0, the same
			// value treated as no alarm when a file is loaded.
			for (int i = 0; i < week_cb.length; i++) {
				CheckBox cb = (CheckBox)findViewById(week_cb[i]);
				if (cb.isChecked()) {
					get_ent_time(i);
					at_least_one_checked = true;
		    	} else {
					myfile.alarms[i] = 0;
				}
			}
			
			if (!at_least_one_checked) {
				err_msg(Rstr(R.string.Error),
					Rstr(R.string.MustCheck));
				return;
			}
			
			save_file();
	    	return;
	
	    case R.id.buttonCancel:
	    	ret_cancel();
	    	return;
	    
	    case R.id.buttonGPS: {
	    	Intent i = new Intent(this, GMapActivity.class);
	    	i.putExtra(GMapActivity.BOUND, gps_bound);
	    	startActivityForResult(i, Req_map);
	    	return;
		}
	    
	    case R.id.buttonPlay: {
	    	Intent i = new Intent(this, PlaySettings.class);
	    	i.putExtra(PlaySettings.PS, ps);
	    	startActivityForResult(i, Req_PlaySettings);
	    	return;
		}
	    
	    case R.id.button0:
	    case R.id.button1:
	    case R.id.button2:
	    case R.id.button3:
	    case R.id.button4:
	    case R.id.button5:
	    case R.id.button6:
	    case R.id.button7:
	    case R.id.button8:
	    case R.id.button9:
	    {
	    	if (focus == null)
	    		return;
	    	int index = focus_limits_index();
	    	if (index < 0)
	    		return;
			int [] lim = limits[index];
			int min, limit, next_tv_id;
			min = lim[1];
			limit = lim[2];
	    	if (index < limits.length - 1)
	    		next_tv_id = limits[index + 1][0];
	    	else
	    		next_tv_id = -1;
	    	
	    	// First digit: shown with a leading space as a placeholder. If no second digit could
	    	// fit (digit×10 > max), focus jumps straight to the next field. In the hour field, 2
	    	// gives 20 > 12 and moves to the minutes, while 1 gives 10 ≤ 12 and waits.
	    	if (focus_edited == false) {
	    		focus_edited = true;
	    		int new_val = Integer.parseInt(s);
	    		focus.setText(" " + s);
	    		if (new_val * 10 > limit && next_tv_id >= 0) {
	    			if (focus == editHhmm_mm)
	    				focus.setText(digit2(new_val));
	    			move_to_tv(next_tv_id, true);
	    		}
	    		break;
	    	}
	    	
	    	// Second digit: appended to the current value. For the hour, " 1" then "5" gives 15 >
	    	// 12, so an error shows, the text stays and focus_edited resets so the next digit
	    	// starts over. " 1" then "1" gives 11, which has two digits, so focus moves to the
	    	// minutes.
	    	String text_dup = focus.getText().toString();
	    	
	    	text_dup = strip_space(text_dup);
	    	
	    	text_dup = text_dup + s;
	    	
	    	int new_val = Integer.parseInt(text_dup);
	    	
	    	if (new_val < min || new_val > limit) {
	    		focus_edited = false;
	    		err_msg(Rstr(R.string.Invalid_value)
	    			+ " " + new_val,
	    			Rstr(R.string.Number_range) +
	    			":" + min + ".." + limit);
	    	} else {
	    		focus.setText(text_dup);
	    		if (next_tv_id >= 0) {
	    			if ((limit < 100 && text_dup.length() == 2)
	    				|| new_val * 10 > limit) {
		    			if (focus == editHhmm_mm)
		    				focus.setText(digit2(new_val));
	    				move_to_tv(next_tv_id, true);
	    			}
	    		}
	    	}
	    	
	    	break;
	    }
	    
	    default:
	    	break;
			
		}
		
	}

    /**
     * Rebuilds the day's time from the fields first, then moves it by a week. A backward move is
     * refused while the alarm is less than 7 days (604,800,000 ms, which fits in an int) after
     * now, as it would land in the past. For example, an alarm 6.5 days ahead stays put.
     */
    void inc_dec(int day_of_week, int adv) {

    	get_ent_time(day_of_week);

    	Time t = new Time(Time.getCurrentTimezone());
    	t.set(myfile.alarms[day_of_week]);
    	
    	if (adv < 0 && t.toMillis(false) < System.currentTimeMillis()
    			+ (7 * 24 * 3600 * 1000)) {
    		disp_date(day_of_week);
    		return;
    	}

    	adv *= 7; /** 7 days **/

    	EditEnt.add_n_day(t, adv);
    	myfile.alarms[day_of_week] = t.toMillis(false);
		disp_date(day_of_week);
    }
    
    /**
     * Finds the weekday whose plus button was pressed and moves its alarm one week later.
     */
    public void onClickPlus(View v) {
    	int id = v.getId();
    	for (int i = 0; i < week_bp.length; i++) {
    		if (week_bp[i] == id) {
    			inc_dec(i, 1);
    			return;
    		}
    	}
    }

    public void onClickMinus(View v) {
    	int id = v.getId();
    	for (int i = 0; i < week_bm.length; i++) {
    		if (week_bm[i] == id) {
    			inc_dec(i, -1);
    			return;
    		}
    	}
    }

    /**
     * Checking a day computes its date (the next occurrence if none is stored) and shows the
     * label. Unchecking only hides it, and OK later sets that day to 0.
     */
    public void onClickCB(View v) {
    	
    	int id = v.getId();
    	
    	CheckBox cb = (CheckBox)v;
    	
	    for (int i = 0; i < week_cb.length; i++)
	    	if (week_cb[i] == id) {
	    		TextView tv = (TextView)findViewById(week_tv[i]);
	    		if (cb.isChecked()) {
	    			get_ent_time(i);
	    			tv.setVisibility(View.VISIBLE);
	    			disp_date(i);
	    		} else
	    			tv.setVisibility(View.INVISIBLE);
	    		break;
	    	}
    }
    
    /**
     * Request codes passed to startActivityForResult and checked in onActivityResult.
     */
    static final int Req_PlaySettings = 1, Req_map = 2;

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Any request code other than Req_PlaySettings is handled as the map result. A
		// PlaySettings result replaces ps whole and relabels the play button.
		if (requestCode == Req_PlaySettings) {

			if (resultCode == Activity.RESULT_OK) {
				ps = (PlaySettings.PlayState)data.getSerializableExtra(PlaySettings.PS);
				set_play_button(
					PlaySettings.is_content_path(ps.sound_path)
					? PlaySettings.ringtoneTitle(this, Uri.parse(ps.sound_path))
					: strip_sound_file_path(ps.sound_path));
			}

		} else {
			if (resultCode == Activity.RESULT_OK) {
				// A returned area also ticks and enables GPS. Cancelling the map leaves everything
				// unchanged.
				gps_bound = (GMapActivity.MyBound)data.getSerializableExtra(GMapActivity.BOUND);
				cbGPS.setChecked(true);
				cbGPS.setEnabled(true);
				set_with_location();
			}
		}

	}
}
