/*
 * Runs the screen that creates or edits a monthly alarm. The user taps day-of-month cells 1–31,
 * types the hour and minute on an on-screen digit keypad, picks AM or PM, and can set sound
 * options and a map area in other activities. onCreate chooses edit mode when the intent has
 * extras and new-entry mode otherwise; either path calls init first, then fills ps, gps_bound and
 * myfile. OK checks the input, writes one time per selected day into myfile.alarms, saves the
 * file, restarts the service and refreshes the widget. Day selection lives only in each cell's
 * text color (saved across a rotation as a flag per day), and keypad input goes to whichever hour
 * or minute view is in focus.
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
import android.widget.Spinner;
import android.widget.TextView;

public class EditMonth extends Activity {
    static final String TYPE_INTENT = "type";
    EditText editTextAction;
    CheckBox checkBoxGPS;
    RadioButton radio_am, radio_pm;
    static final int TODAY = 1;
    static final int TOMORROW = 2;
    static final int DAY_OF_WEEK = 3;
    static final int ANY_DAY = 4;
    /**
     * Request codes for startActivityForResult. onActivityResult only tests for Req_PlaySettings
     * and treats any other code as the map result.
     */
    static final int Req_PlaySettings = 1;
    static final int Req_map = 2;

    int type;
    int week_day_off_N;
    int[] titles = {0, R.string.Today, R.string.Tomorrow, R.string.Week
            , R.string.Other};
    /**
     * Sound settings. They are filled from defaults for a new entry or from the file when editing,
     * replaced by PlaySettings' result, and copied into myfile by save_file.
     */
    PlaySettings.PlayState ps = new PlaySettings.PlayState();
    TextView TextViewhh, TextViewmm;
    int week_sel_offset = 2;

    /**
     * orig_myfile is non-null only when editing, which is also what shows the Delete menu item. In
     * edit mode myfile points at the same object, so saving rewrites the file that was read.
     */
    MyFileM orig_myfile, myfile;
    Handler handler = new Handler();
    /**
     * Pending keyboard popup. It is set to null when it runs and cancelled by
     * onRestoreInstanceState when the action already has text.
     */
    MyRunnable run_showkbd;
    /**
     * Focuses the action field and forces the soft keyboard open. It is posted 500 ms after a new
     * entry is set up with an empty action.
     */
    private class MyRunnable implements
            Runnable
    {
        @Override
        public void run() {
            run_showkbd = null;
            editTextAction.requestFocus();
            InputMethodManager mgr = (InputMethodManager)
                    getSystemService(Context.INPUT_METHOD_SERVICE);
            mgr.showSoftInput(editTextAction,
                    InputMethodManager.SHOW_FORCED);
        }
    }

    /**
     * Moves focus to the invisible ll_fakeFocus layout and hides the keyboard using that view's
     * window token.
     */
    private void clear_action_focus_sub()
    {
        ll_fakeFocus.requestFocus();
        InputMethodManager imm = (InputMethodManager)getSystemService
                (Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(ll_fakeFocus.getWindowToken(), 0);
    }

    Handler handler_clear_focus = new Handler();
    /**
     * Does nothing if the fake focus view already holds focus. Otherwise the move is posted to run
     * 200 ms later on handler_clear_focus.
     */
    private void clear_action_focus() {
        if (ll_fakeFocus.isFocused())
            return;
        Runnable task = new Runnable() {
            public void run()
            {
                clear_action_focus_sub();
            }
        };
        handler_clear_focus.postDelayed(task, 200);
    }

    /**
     * Inflates the layout and keeps its root in top_view, which disp_number later adds the keypad
     * to. It also looks up every widget used elsewhere, so both EditEnt_sub variants call it
     * before touching any view.
     */
    private void init()
    {
        setContentView(top_view =
                (ViewGroup)(getLayoutInflater().inflate(R.layout.edit_month, null)));
        editTextAction = (EditText)findViewById(R.id.editTextAction);
        radio_am = (RadioButton)findViewById(R.id.radioAM);
        radio_pm = (RadioButton)findViewById(R.id.radioPM);
        checkBoxGPS = (CheckBox)findViewById(R.id.checkBoxGPS);
        TextViewmm = (TextView)findViewById(R.id.TextViewmm);
        TextViewhh = (TextView)findViewById(R.id.TextViewhh);
        buttonPlay = (Button)findViewById(R.id.buttonPlay);
        buttonGPS = (Button)findViewById(R.id.buttonGPS);
        spinnerOnHolidays = (Spinner)findViewById(R.id.spinnerOnHolidays);
        spinnerOddEvenMonth = (Spinner)findViewById(R.id.spinnerOddEvenMonth);
        ll_fakeFocus = (LinearLayout)findViewById(R.id.fakeFocus);

        // background is the inverted text color
        normal_fg = TextViewhh.getCurrentTextColor();
        // XOR flips only the RGB bits and keeps alpha; for example, opaque white 0xffffffff
        // becomes opaque black 0xff000000. move_to_tv swaps these two colors to highlight the
        // focused field.
        normal_bg = normal_fg ^ 0xffffff;

        // Next or Done on the keyboard drops focus from the action field and consumes the event.
        // Any other action returns false, so default handling still applies.
        editTextAction.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            if (actionId == EditorInfo.IME_ACTION_NEXT
                    || actionId == EditorInfo.IME_ACTION_DONE) {
                clear_action_focus();
                return true;
            }
            return false;
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        settings = new Settings(this);
        alarmManager = (AlarmManager)getSystemService(ALARM_SERVICE);

        AudioManager audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        maxVol = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

        Bundle extra = getIntent().getExtras();
        if (extra != null)
            EditEnt_sub(extra.getString(EditEnt.FNAME_INTENT));
        else
            EditEnt_sub();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.edit_ent, menu);
        // A new entry has nothing on disk yet, so Delete is hidden.
        if (orig_myfile == null) {
            MenuItem item = menu.findItem(R.id.action_delete);
            item.setVisible(false);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_delete:
            // Deletion happens only in the Yes callback: the file is removed, the widget
            // refreshed, reminders rescanned and the activity finished with RESULT_OK. No just
            // closes the dialog, and true is returned at once.
            new AlertDialog.Builder(this)
                    .setTitle(Rstr(R.string.Please_confirm))
                    .setMessage(Rstr(R.string.sure_delete))
                    .setPositiveButton(android.R.string.yes,
                            new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dlg, int id) {
                            orig_myfile.del_file();
                            update_widget();
                            MyAlarm.scan_remind(EditMonth.this, alarmManager);
                            ret_finish();
                        }
                    })
                    .setNegativeButton(android.R.string.no, null)
                    .show();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void save_radio(Bundle outState, RadioButton rb, String attr)
    {
        outState.putBoolean(attr, rb.isChecked());
    }
    private void save_checkbox(Bundle outState, CheckBox ckb, String attr)
    {
        outState.putBoolean(attr, ckb.isChecked());
    }
    private void save_tv(Bundle outState, TextView tv, String attr)
    {
        outState.putCharSequence(attr, tv.getText());
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        save_tv(outState, editTextAction, "Action");
        save_tv(outState, TextViewhh, "hh");
        save_tv(outState, TextViewmm, "mm");
        save_checkbox(outState, checkBoxGPS, "ckGPS");
        save_radio(outState, radio_am, "am");
        save_radio(outState, radio_pm, "pm");
        outState.putSerializable("ps", ps);
        outState.putSerializable("gps", gps_bound);
        outState.putLongArray(ALARMS, myfile.alarms);
        boolean[] days = new boolean[dmtv.length];
        for (int i = 0; i < dmtv.length; i++)
            days[i] = is_selected(getDayTV(i + 1));
        outState.putBooleanArray(DAYS, days);
    }

    void restore_radio(Bundle savedInstanceState, RadioButton rb, String attr)
    {
        rb.setChecked(savedInstanceState.getBoolean(attr));
    }
    void restore_checkbox(Bundle savedInstanceState, CheckBox ckb, String attr)
    {
        ckb.setChecked(savedInstanceState.getBoolean(attr));
    }

    /**
     * A missing key leaves the text unchanged, whereas the radio and checkbox helpers fall back to
     * false.
     */
    void restore_tv(Bundle inState, TextView tv, String attr)
    {
        CharSequence cs = inState.getCharSequence(attr);
        if (cs != null)
            tv.setText(cs);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        restore_tv(savedInstanceState, editTextAction, "Action");
        restore_tv(savedInstanceState, TextViewhh, "hh");
        restore_tv(savedInstanceState, TextViewmm, "mm");

        ps = (PlaySettings.PlayState)savedInstanceState.getSerializable("ps");
        gps_bound = (GMapActivity.MyBound)savedInstanceState.getSerializable("gps");
        // disp_gps first sets whether the checkbox is enabled from the restored bound; the saved
        // checked state is applied afterwards.
        disp_gps();
        restore_checkbox(savedInstanceState, checkBoxGPS, "ckGPS");

        restore_radio(savedInstanceState, radio_am, "am");
        restore_radio(savedInstanceState, radio_pm, "pm");

        // When text is already present, the pending keyboard popup is cancelled and focus leaves
        // the action field.
        if (editTextAction.getText().length() > 0) {
            if (run_showkbd != null) {
                handler.removeCallbacks(run_showkbd);
                run_showkbd = null;
            }
            clear_action_focus();
        }

        myfile.alarms = savedInstanceState.getLongArray(ALARMS);
        boolean[] days = savedInstanceState.getBooleanArray(DAYS);
        for (int i = 0; i < dmtv.length; i++)
            set_selected(getDayTV(i + 1), days[i]);
    }

    void disp_date(int i)
    {
        // Converts stored milliseconds to local time. Time.month counts from 0, so month 0 day 5
        // formats as "1/5".
        Time t = new Time(Time.getCurrentTimezone());
        t.set(myfile.alarms[i]);
        String mesg = String.format("%d/%d", t.month + 1, t.monthDay);
    }

    /**
     * New entry: a blank action, "00" in both time fields, ps filled from Settings defaults and a
     * fresh MyFileM.
     */
    private void EditEnt_sub()
    {
        init();

        if (true) {
            Time today = EditEnt.get_today();
            init_textview(today, "");
            // An empty action pops the keyboard after 500 ms; otherwise focus is cleared.
            if (editTextAction.getText().length() == 0) {
                run_showkbd = new MyRunnable();
                handler.postDelayed(run_showkbd, 500);
            } else {
                clear_action_focus();
            }
            ps.play_seconds = Settings.default_play_seconds;
            ps.sound_path = Settings.default_sound_path;
            ps.vibrate = Settings.default_vibrate;
            ps.audioFocus = Settings.default_audioFocus;
            ps.unlock = Settings.default_unlock;
            ps.incrSeconds = Settings.defIncrSeconds;
            myfile = new MyFileM(this);
            // With no default sound, the system default ringtone is used. If there is none,
            // ps.sound_path stays null and the OK button refuses to save.
            if (ps.sound_path == null) {
                Uri uri = AlarmSvc.get_default_ringtone(this);
                if (uri != null) {
                    ps.sound_path = uri.toString();
                    set_play_button(PlaySettings.ringtoneTitle(this, uri));
                }
                if (ps.sound_path == null)
                    buttonPlay.setText("no default ringtone??");
            }
            // Ringtone paths show the ringtone's title; file paths show only the file name.
            if (ps.sound_path != null)
                set_play_button(PlaySettings.is_ringtone_path(ps.sound_path)
                        ? PlaySettings.ringtoneTitle(this, Uri.parse(ps.sound_path))
                        : strip_sound_file_path(ps.sound_path));
            // Default volumes are on the settings scale and are converted to the device range
            // here; save_file converts them back with vol_dev2settings.
            ps.volume = Settings.vol_settings2dev(
                    Settings.default_volume, maxVol);
            ps.volumeHeadphone = Settings.vol_settings2dev(
                    Settings.default_volumeHeadphone, maxVol);
            ps.vibrate = Settings.default_vibrate;
            // The location checkbox stays disabled until a map area is chosen.
            checkBoxGPS.setEnabled(false);
        }
    }

    /**
     * Returns the text after the last '/', so "/sdcard/Music/a.mp3" gives "a.mp3". A path with no
     * slash comes back unchanged, and a trailing slash gives "".
     */
    static String strip_sound_file_path(String sound_path)
    {
        int i = sound_path.lastIndexOf("/");
        if (i < 0)
            return sound_path;
        return sound_path.substring(i + 1);
    }

    void set_with_location()
    {
        buttonGPS.setText(R.string.WithLocation);
    }
    /**
     * A bound with all four corners zero means no location: the checkbox is disabled. Any nonzero
     * corner relabels the button and enables the checkbox.
     */
    private void disp_gps() {
        if (gps_bound.NEla == 0 && gps_bound.NElo == 0
                && gps_bound.SWla == 0 && gps_bound.SWlo == 0) {
            checkBoxGPS.setEnabled(false);
        } else {
            set_with_location();
            checkBoxGPS.setEnabled(true);
        }
    }

    /**
     * For example, "Beep" with play_seconds 30 shows "Beep 30s".
     */
    void set_play_button(String s) {
        buttonPlay.setText(s + " " + ps.play_seconds + "s");
    }

    /**
     * A day cell is selected exactly when its text color is Color.YELLOW. set_selected uses white
     * for unselected, so the comparison has to match the color exactly.
     */
    boolean is_selected(TextView tv) {
        return tv.getCurrentTextColor() == selected_color;
    }

    void set_selected(TextView tv, boolean selected) {
        tv.setTextColor(selected ? selected_color : Color.WHITE);
    }

    /**
     * Edit mode: reads the file named by fname. If the file yields no time, it returns and leaves
     * init's blank screen, and OK writes that file anew.
     */
    private void EditEnt_sub(String fname)
    {
        init();
        setTitle(Rstr(R.string.Edit_Old));

        orig_myfile = new MyFileM(this);
        orig_myfile.read_file(fname);
        myfile = orig_myfile;
        if (orig_myfile.time == null)
            return;
        Time t = new Time(Time.getCurrentTimezone());
        // Each nonzero alarm is turned into local time and its day of month marks a cell. A zero
        // entry means that day is unselected, matching what the OK button writes.
        for (int i = 0; i < orig_myfile.alarms.length; i++) {
            long mtime = orig_myfile.alarms[i];
            if (mtime != 0) {
                t.set(mtime);
                if (t.monthDay > 0) {
                    TextView tv = getDayTV(t.monthDay);
                    set_selected(tv, true);
                }
            }
        }
        // These 24-hour values are replaced by init_textview below with the 12-hour form.
        TextViewhh.setText(Integer.toString(orig_myfile.time.hour));
        TextViewmm.setText(Integer.toString(orig_myfile.time.minute));
        spinnerOnHolidays.setSelection(orig_myfile.onHoliday);
        spinnerOddEvenMonth.setSelection(orig_myfile.oddEven);
        ps.vibrate = orig_myfile.vibrate;
        ps.audioFocus = orig_myfile.audioFocus;
        ps.shuffle = orig_myfile.shuffle;
        ps.play_seconds = orig_myfile.play_seconds;
        ps.incrSeconds = orig_myfile.incrSeconds;
        ps.sound_path = orig_myfile.sound_path;
        ps.unlock = orig_myfile.unlock;
        ps.volume = Settings.vol_settings2dev(
                orig_myfile.volume, maxVol);
        ps.skip_milli = orig_myfile.skip_milli;
        ps.volumeHeadphone = Settings.vol_settings2dev(
                orig_myfile.volumeHeadphone, maxVol);
        gps_bound.NEla = orig_myfile.NEla;
        gps_bound.NElo = orig_myfile.NElo;
        gps_bound.SWla = orig_myfile.SWla;
        gps_bound.SWlo = orig_myfile.SWlo;
        disp_gps();

        init_textview(orig_myfile.time, orig_myfile.action);
        disp_apm(orig_myfile.time);
        clear_action_focus();
        // Content paths show the ringtone title; other paths show the file name.
        set_play_button(PlaySettings.is_content_path(ps.sound_path)
                ? PlaySettings.ringtoneTitle(this
                , Uri.parse(ps.sound_path))
                : strip_sound_file_path(ps.sound_path));
        checkBoxGPS.setChecked(orig_myfile.gps_enabled);
        // Shows the keypad and puts focus on the hour field, so digits can be typed straight away.
        week_sel_offset = 0;
        disp_number();
        move_to_tv(TextViewhh, true);
    }

    /**
     * Pads to two digits, so 5 gives "05".
     */
    String digit2(int n) {
        return String.format("%02d", n);
    }

    /**
     * When normal_fg is 0 the light grey is used, otherwise the dark grey; the background is
     * always normal_bg.
     */
    void grey_color(TextView tv, boolean grey)
    {
        tv.setTextColor(grey
                ? (normal_fg == 0
                ? Color.rgb(200, 200, 200)
                : Color.rgb(100, 100, 100))
                : normal_fg);
        tv.setBackgroundColor(normal_bg);
    }

    /**
     * Hour 12 and later counts as PM, so 12:30 is PM and 0:30 is AM.
     */
    private void disp_apm(Time t)
    {
        if (t.hour >= 12)
            radio_pm.setChecked(true);
        else
            radio_am.setChecked(true);
    }

    /**
     * Converts to 12-hour display: 13 shows "1" and 12 stays "12". Hour 0 is not changed and shows
     * "0".
     */
    private void disp_textview(Time t)
    {
        int hh = t.hour;
        if (hh >= 12) {
            if (hh > 12)
                hh -= 12;
        }
        String s1 = Integer.toString(hh);
        String s2 = digit2(t.minute);
        TextViewhh.setText(s1);
        TextViewmm.setText(s2);
    }

    /**
     * Sets the action and the time, then overwrites both time views. When editing, 18:05 becomes
     * "6" and "05" with PM checked; a new entry always gets "00" and "00".
     */
    private void init_textview(Time t, String action)
    {
        editTextAction.setText(action);
        disp_textview(t);
        String s1, s2;
        if (orig_myfile != null) {
            int hh = t.hour;
            if (hh >= 12) {
                radio_pm.setChecked(true);
                if (hh > 12)
                    hh -= 12;
            } else {
                radio_am.setChecked(true);
            }
            s1 = Integer.toString(hh);
            s2 = digit2(t.minute);
        } else {
            s1 = s2 = "00";
        }

        TextView tv_h = (TextView)findViewById(R.id.TextViewhh);
        tv_h.setText(s1);
        TextView tv_m = (TextView)findViewById(R.id.TextViewmm);
        tv_m.setText(s2);
    }

    /**
     * Returns if the keypad is already attached. Otherwise it inflates the keypad once, reuses it,
     * removes week_sel when week_sel_top is present, and inserts the keypad at child index
     * number_week_row of top_view.
     */
    private void disp_number()
    {
        if (top_view.findViewById(R.id.number_top) != null)
            return;
        if (number_view == null) {
            number_view = getLayoutInflater().inflate(R.layout.number, null);
            number_view.setLayoutParams(
                    new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    0.5f));
        }
        if (findViewById(R.id.week_sel_top) != null)
            top_view.removeView(week_sel);
        top_view.addView(number_view, number_week_row);
        top_view.requestLayout();
    }

    /**
     * Returns false if tv already has focus. The previous field gets its normal colors back and
     * focus_edited is reset, so the next digit starts a new value; the new field is highlighted by
     * swapping foreground and background.
     */
    private boolean move_to_tv(TextView tv, boolean fClearFocus)
    {
        if (focus == tv)
            return false;
        if (focus != null) {
            focus.setTextColor(normal_fg);
            focus.setBackgroundColor(normal_bg);
            focus_edited = false;
        }
        tv.setTextColor(normal_bg);
        tv.setBackgroundColor(normal_fg);
        focus = tv;
        disp_number();
        if (fClearFocus)
            clear_action_focus();
        return true;
    }

    private boolean move_to_tv(int id, boolean fClearFocus)
    {
        TextView tv = (TextView)findViewById(id);
        return move_to_tv(tv, fClearFocus);
    }

    public void TVonClick(View v)
    {
        move_to_tv((TextView)v, true);
    }

    /**
     * Finds the limits row for the focused view's id, or returns -1 when focus is not one of those
     * views.
     */
    private int focus_limits_index()
    {
        for (int i = 0; i < limits.length; i++)
            if (limits[i][0] == focus.getId())
                return i;
        return -1;
    }

    /**
     * Builds the alarm on the fixed date January (i+1), 2000. January has 31 days, so every cell
     * index is valid, and EditEnt_sub later recovers the day from monthDay. The entered hour is
     * converted from 12-hour form: PM 1 becomes 13, PM 12 stays 12, AM 12 becomes 0. The result in
     * milliseconds is also stored in myfile.alarms[i].
     */
    private long get_ent_time(int i)
    {
        Time t = EditEnt.get_today();
        t.year = 2000;
        t.month = 0;
        t.monthDay = i + 1;
        String s = TextViewhh.getText().toString();
        t.hour = Integer.parseInt(strip_space(s));
        s = TextViewmm.getText().toString();
        t.minute = Integer.parseInt(strip_space(s));
        t.second = 0;
        if (radio_pm.isChecked()) {
            if (t.hour != 12)
                t.hour += 12;
        } else {
            if (t.hour == 12)
                t.hour = 0;
        }
        myfile.alarms[i] = t.normalize(false);
        return myfile.alarms[i];
    }

    /**
     * The keypad puts a leading space before the first digit of a field, so spaces are removed
     * before parsing.
     */
    private String strip_space(String s)
    {
        return EditWeek.strip_space(s);
    }

    static void err_msg(Context ctx, String title, String mesg)
    {
        EditEnt.err_msg(ctx, title, mesg);
    }
    void err_msg(String title, String mesg)
    {
        EditEnt.err_msg(this, title, mesg);
    }

    private void ret_finish()
    {
        setResult(RESULT_OK, new Intent());
        finish();
    }

    private void ret_cancel()
    {
        setResult(RESULT_CANCELED, new Intent());
        finish();
    }

    private String Rstr(int id)
    {
        return getResources().getString(id);
    }

    void update_widget()
    {
        EditEnt.update_widget(this);
    }

    /**
     * Copies ps, the bound, the GPS check and both spinners into myfile, writes it, restarts the
     * alarm service, refreshes the widget and finishes with RESULT_OK. It is called only after the
     * OK button's checks pass.
     */
    private void save_file()
    {
        myfile.sound_path = ps.sound_path;
        myfile.volume = Settings.vol_dev2settings(
                ps.volume, maxVol);
        myfile.volumeHeadphone = Settings.vol_dev2settings(
                ps.volumeHeadphone, maxVol);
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
        myfile.gps_enabled = checkBoxGPS.isChecked();
        // With no map area the location option is saved as off, even when the box is checked.
        if (gps_bound.NEla == 0 && gps_bound.NElo == 0
                && gps_bound.SWla == 0 && gps_bound.SWlo == 0) {
            myfile.gps_enabled = false;
        }
        myfile.onHoliday = spinnerOnHolidays.getSelectedItemPosition();
        myfile.oddEven = spinnerOddEvenMonth.getSelectedItemPosition();
        myfile.write_file();
        EditEnt.restart_service(this, alarmManager);
        update_widget();
        ret_finish();
    }

    /**
     * One handler serves all buttons, chosen by view id. A digit button's label is the digit it
     * types.
     */
    public void buttonOnClick(View v)
    {
        Button b = (Button)v;
        String key = b.getText().toString();
        int button_id = v.getId();

        switch (button_id) {
            // Checks run in order: the action is not empty, a sound is set, AM or PM is checked,
            // and at least one day is selected. Each failure shows a message and leaves the screen
            // open; myfile.action is already set at that point.
            case R.id.buttonOK:
            String action = editTextAction.getText().toString();
            myfile.action = action;
            if (action == null|| action.length() == 0) {
                err_msg(Rstr(R.string.Missing_item)
                        , Rstr(R.string.Action_is_empty));
                break;
            }
            if (ps.sound_path == null) {
                err_msg("No ringtone or sound", "Please select one");
                break;
            }

            boolean fAM = radio_am.isChecked();
            boolean fPM = radio_pm.isChecked();
            if (!fAM && !fPM) {
                err_msg(Rstr(R.string.Missing_item)
                        , Rstr(R.string.Please_check) + " AM/PM");
                break;
            }
            boolean anySelected = false;
            // Writes all 31 entries of myfile.alarms: a computed time for each selected day and 0
            // for each unselected one.
            for (int i = 0; i < dmtv.length; i++) {
                TextView tv = (TextView)findViewById(dmtv[i]);
                boolean selected = is_selected(tv);
                if (selected) {
                    get_ent_time(i);
                    anySelected = true;
                } else {
                    myfile.alarms[i] = 0;
                }
            }
            if (!anySelected) {
                err_msg(Rstr(R.string.Error), Rstr(R.string.MustCheck));
                break;
            }
            save_file();
            break;

            // The current ps goes to PlaySettings, and onActivityResult replaces ps with its
            // result.
            case R.id.buttonPlay:
            Intent intent = new Intent(this, PlaySettings.class);
            intent.putExtra(PlaySettings.PS, ps);
            startActivityForResult(intent, Req_PlaySettings);
            break;

            case R.id.buttonCancel:
            ret_cancel();
            break;

            case R.id.buttonGPS:
            Intent mIntent = new Intent(this, GMapActivity.class);
            mIntent.putExtra(GMapActivity.BOUND, gps_bound);
            startActivityForResult(mIntent, Req_map);
            break;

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
            // Digits do nothing unless focus is on a field listed in limits. The limits row gives
            // the allowed range and the next field: the hour leads to the minute, and the minute,
            // as the last row, leads to -1.
            if (focus == null)
                break;
            int index = focus_limits_index();
            if (index < 0)
                break;
            int mini = limits[index][1];
            int maxi = limits[index][2];

            int next_tv_id;
            if (index < limits.length - 1)
                next_tv_id = limits[index + 1][0];
            else
                next_tv_id = -1;
            int n;
            // The first digit after focusing replaces the text with a space and the digit. If n*10
            // exceeds the maximum, no second digit can fit, so focus moves on. With an hour
            // maximum of 12, digit 2 gives 20 > 12 and jumps to minutes, while digit 1 gives 10
            // and waits for a second digit.
            if (!focus_edited) {
                focus_edited = true;
                n = Integer.parseInt(key);
                focus.setText(" " + key);
                if (n * 10 > maxi && next_tv_id >= 0) {
                    if (focus == TextViewmm)
                        focus.setText(digit2(n));
                    move_to_tv(next_tv_id, true);
                }
                break;
            }
            // A second digit is appended and the result checked against the range. For the hour,
            // "1" then "5" gives 15, which is out of range: an error is shown and the next digit
            // starts over.
            String s = strip_space(focus.getText().toString());
            s += key;

            n = Integer.parseInt(s);
            if (n < mini || n > maxi) {
                focus_edited = false;
                err_msg(Rstr(R.string.Invalid_value) + " " + n
                        , Rstr(R.string.Number_range)
                        + ":" + mini + ".." + maxi);
                break;
            }
            focus.setText(s);
            // Advances once two digits are typed in a field whose maximum is under 100, or once no
            // further digit could fit. For example, "1" then "2" on the hour gives 12 and moves to
            // the minutes.
            if (next_tv_id >= 0
                    && ((maxi < 100 && s.length() == 2) || (n * 10 > maxi))) {
                if (focus == TextViewmm) {
                    focus.setText(digit2(n));
                }
                move_to_tv(next_tv_id, true);
            }
            break;
        }
    }

    /**
     * Toggles one day cell between selected and unselected.
     */
    public void onClickM(View v)
    {
        TextView tv = (TextView)v;
        boolean selected = !is_selected(tv);
        set_selected(tv, selected);
    }

    @Override
    protected void onActivityResult(int reqCode, int resultCode, Intent data)
    {
        if (reqCode == Req_PlaySettings) {
            if (resultCode == RESULT_OK) {
                ps = (PlaySettings.PlayState)
                        data.getSerializableExtra(PlaySettings.PS);
                set_play_button(
                        PlaySettings.is_content_path(ps.sound_path)
                        ? PlaySettings.ringtoneTitle(this
                        , Uri.parse(ps.sound_path))
                        : strip_sound_file_path(ps.sound_path));
            }
        } else {
            if (resultCode == RESULT_OK) {
                gps_bound = (GMapActivity.MyBound)
                        data.getSerializableExtra(GMapActivity.BOUND);
                checkBoxGPS.setChecked(true);
                checkBoxGPS.setEnabled(true);
                set_with_location();
            }
        }
    }

    LinearLayout ll_fakeFocus;
    private ViewGroup top_view;
    /**
     * The highlighted hour or minute view; it stays null until move_to_tv first runs.
     */
    private TextView focus;
    /**
     * False means the next digit starts a new value rather than being appended.
     */
    private boolean focus_edited;

    private View week_sel, number_view;
    /**
     * Index i holds the cell for day i+1, matching get_ent_time's monthDay of i+1. getDayTV
     * accepts days 1 to 31.
     */
    int[] dmtv = {R.id.textViewm1, R.id.textViewm2, R.id.textViewm3
            , R.id.textViewm4, R.id.textViewm5, R.id.textViewm6
            , R.id.textViewm7, R.id.textViewm8, R.id.textViewm9
            , R.id.textViewm10, R.id.textViewm11, R.id.textViewm12
            , R.id.textViewm13, R.id.textViewm14, R.id.textViewm15
            , R.id.textViewm16, R.id.textViewm17, R.id.textViewm18
            , R.id.textViewm19, R.id.textViewm20, R.id.textViewm21
            , R.id.textViewm22, R.id.textViewm23, R.id.textViewm24
            , R.id.textViewm25, R.id.textViewm26, R.id.textViewm27
            , R.id.textViewm28, R.id.textViewm29, R.id.textViewm30
            , R.id.textViewm31};
    TextView getDayTV(int day)
    {
        return (TextView)findViewById(dmtv[day - 1]);
    }

    GMapActivity.MyBound gps_bound = new GMapActivity.MyBound();

    Settings settings;
    AlarmManager alarmManager;
    int maxVol;
    Button buttonPlay, buttonGPS, buttonEnabled;
    Spinner spinnerOnHolidays, spinnerOddEvenMonth;
    final String ALARMS = "alarms", DAYS = "days";

    final int selected_color = Color.YELLOW;
    int normal_fg, normal_bg;

    /**
     * The child position in top_view where the keypad is inserted.
     */
    final private int number_week_row = 6;

    /**
     * Each row is {view id, minimum, maximum}. The row order sets which field the keypad moves to
     * next.
     */
    int[][] limits = {
            {R.id.TextViewhh, 1, 12},
            {R.id.TextViewmm, 0, 59}
    };
}
