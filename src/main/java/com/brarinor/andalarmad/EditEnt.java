/*
 * An Android activity for creating a new alarm entry or editing a saved one. onCreate picks the
 * mode from the intent extras: a positive "type" extra starts a new Today, Tomorrow, Day-of-week
 * or Any-day entry, and otherwise the FNAME extra names a file to load. Date, time, duration and
 * the rb fields are TextViews filled one digit at a time from an on-screen keypad; the field that
 * receives digits is the one in `focus`. A week-selector panel and the keypad panel take turns at
 * one slot in the layout. OK builds a MyFile from the fields, `ps` and `gps_bound`, checks whether
 * it lies in the past and whether it overlaps other entries, then writes it, rescans alarms,
 * refreshes the widget and finishes with RESULT_OK. Sound settings and the map area are edited in
 * child activities whose results arrive in onActivityResult.
 */
package com.brarinor.andalarmad;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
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
import android.widget.Toast;

import java.text.DateFormatSymbols;
import java.util.Locale;

public class EditEnt extends Activity {

    /**
     * Entry kinds passed in the "type" extra. They also index `titles`, whose slot 0 is never used
     * because onCreate treats a type of 0 as "edit an existing file".
     */
    static final int TODAY = 1;
    static final int TOMORROW = 2;
    static final int DAY_OF_WEEK = 3;
    /**
     * Kind of a new entry. It stays 0 in edit mode, so tests such as `type != ANY_DAY` are true
     * whenever an existing file is being edited.
     */
    int type;
    /**
     * `myfile` is built when OK is pressed. `orig_myfile` is non-null only in edit mode, and many
     * checks use its nullness to tell editing apart from creating.
     */
    MyFile myfile, orig_myfile;
    /**
     * Request codes for startActivityForResult. onActivityResult handles Req_PlaySettings by
     * itself and treats every other code as the map result.
     */
    final static int Req_PlaySettings = 1;
    final static int Req_map = 2;
    final static int ANY_DAY = 4;
    int[] titles = {0, R.string.Today, R.string.Tomorrow, R.string.Week, R.string.Other};
    /**
     * Sound, volume, vibrate and related settings. PlaySettings edits them, save_file copies them
     * into the file, and they are serialized into the saved instance state.
     */
    PlaySettings.PlayState ps = new PlaySettings.PlayState();

    CheckBox checkBoxEachWeek, checkBoxHolidayOff, checkBoxGPS;
    Button buttonGPS, buttonPlay, buttonWeekMinus, buttonWeekPlus, buttonEnabled;
    EditText editTextAction;
    RadioButton radio_am, radio_pm;
    TextView TextViewYY, TextViewMM, TextViewDD, TextViewSlash, textViewDayWeek,
            TextViewhh, TextViewmm, TextViewDuration, TextViewRB1, TextViewRB2;
    /**
     * Number of days after today at which the week selector's first button starts. New entries use
     * 2; edit mode sets it to 0.
     */
    int week_sel_offset = 2;
    /**
     * The pending delayed keyboard-show runnable, or null. onRestoreInstanceState uses it to
     * cancel the show when the restored action text is not empty.
     */
    MyRunnable run_showkbd;
    final static String FNAME_INTENT = "FNAME";
    final static String TYPE_INTENT = "type";
    boolean holiday_off;

    private String[] dayNames;

    Settings settings;
    Handler handler = new Handler();
    /**
     * Kept apart from `handler` so the focus-clearing posts and the keyboard-show post are
     * separate callbacks.
     */
    Handler handler_clear_focus = new Handler();
    /**
     * Maximum device volume of the music stream, used to convert volumes between the Settings
     * scale and the device scale in both directions.
     */
    int maxVol;
    /**
     * Colours of an unfocused field. The focused field shows them swapped, text in normal_bg on a
     * normal_fg background.
     */
    int normal_fg, normal_bg;
    /**
     * Area chosen on the map. All four corners equal to 0.0 means "no location" in disp_gps and
     * save_file.
     */
    GMapActivity.MyBound gps_bound = new GMapActivity.MyBound();

    // "hh" is not included. (TextViewhh in fact)
    final int[] rb_arr = {
            R.id.TextViewRB0,
            R.id.TextViewRB1,
            R.id.TextViewRB2
    };

    /**
     * TextView that currently receives keypad digits. It is null until the first move_to_tv and is
     * always drawn with inverted colours.
     */
    private TextView focus;
    /**
     * False until the first digit lands in the current focus. The first digit replaces the field's
     * text and later digits are appended to it.
     */
    private boolean focus_edited;

    AlarmManager alarmManager;
    /**
     * Layout used as a focus sink: focus is requested on it to pull focus away from the action
     * EditText.
     */
    LinearLayout ll_fakeFocus;

    /**
     * Moves focus to the sink layout, then hides the soft keyboard using that layout's window
     * token.
     */
    private void clear_action_focus_sub() {
        ll_fakeFocus.requestFocus();
        InputMethodManager imm = (InputMethodManager)
                getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(ll_fakeFocus.getWindowToken(), 0);
    }

    /**
     * Returns at once if the sink already has focus. Otherwise the clearing runs 200 ms later
     * through handler_clear_focus, after the current event has been handled.
     */
    private void clear_action_focus() {
        if (ll_fakeFocus.isFocused()) {
            return;
        }
        Runnable r = new Runnable() {
            @Override
            public void run() {
                clear_action_focus_sub();
            }
        };
        handler_clear_focus.postDelayed(r, 200);
    }

    /**
     * Inflates edit_ent and keeps its root in top_view so disp_number and disp_week_sel can insert
     * panels into it. Both EditEnt_sub variants call this first, because every view lookup
     * afterwards depends on it.
     */
    private void init() {
        // getShortWeekdays is indexed by Calendar day constants, Sunday = 1, and slot 0 is empty.
        // Time.weekDay counts from Sunday = 0, so callers read dayNames[weekDay + 1].
        dayNames = new DateFormatSymbols(Locale.getDefault()).getShortWeekdays();
        setContentView(top_view=(ViewGroup)getLayoutInflater().inflate(R.layout.edit_ent, null));
        editTextAction = (EditText) findViewById(R.id.editTextAction);
        radio_am = (RadioButton) findViewById(R.id.radioAM);
        radio_pm = (RadioButton) findViewById(R.id.radioPM);
        checkBoxEachWeek = (CheckBox) findViewById(R.id.checkBoxEveryDW);
        checkBoxHolidayOff = (CheckBox) findViewById(R.id.checkBoxHolidayOff);
        checkBoxGPS = (CheckBox) findViewById(R.id.checkBoxGPS);
        TextViewYY = (TextView) findViewById(R.id.TextViewYY);
        TextViewMM = (TextView) findViewById(R.id.TextViewMM);
        TextViewDD = (TextView) findViewById(R.id.TextViewDD);
        TextViewSlash = (TextView) findViewById(R.id.TextViewSlash);
        textViewDayWeek = (TextView) findViewById(R.id.textViewDayWeek);
        TextViewmm = (TextView) findViewById(R.id.TextViewmm);
        TextViewhh = (TextView) findViewById(R.id.TextViewhh);
        TextViewDuration = (TextView) findViewById(R.id.TextViewDuration);
        TextViewRB1 = (TextView) findViewById(R.id.TextViewRB1);
        TextViewRB2 = (TextView) findViewById(R.id.TextViewRB2);
        buttonPlay = (Button) findViewById(R.id.buttonPlay);
        buttonWeekPlus = (Button) findViewById(R.id.buttonWeekPlus);
        buttonWeekMinus = (Button) findViewById(R.id.buttonWeekMinus);
        buttonGPS = (Button) findViewById(R.id.buttonGPS);
        ll_fakeFocus = (LinearLayout) findViewById(R.id.fakeFocus);

        normal_fg = TextViewYY.getCurrentTextColor();
        // XOR with 0xffffff inverts the RGB bits and keeps alpha. For example, opaque black
        // 0xff000000 becomes opaque white 0xffffffff.
        normal_bg = normal_fg ^ 0xffffff;

        // Next or Done on the keyboard hides the keyboard and moves keypad focus: to the month for
        // ANY_DAY, to the hour for Today, Tomorrow and edit mode, and nowhere for DAY_OF_WEEK.
        editTextAction.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) { // Enter
                if (actionId == EditorInfo.IME_ACTION_NEXT ||
                        actionId == EditorInfo.IME_ACTION_DONE) {
                    clear_action_focus();
                    if (type == ANY_DAY) {
                        move_to_tv(TextViewMM, true);
                    } else if (type != DAY_OF_WEEK) {
                        move_to_tv(TextViewhh, true);
                    }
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
        alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        maxVol = ((AudioManager) getSystemService(Context.AUDIO_SERVICE))
                .getStreamMaxVolume(AudioManager.STREAM_MUSIC);

        Bundle intentExtras = getIntent().getExtras();
        if (intentExtras == null) {
            finish();
            return;
        }
        int intent_type;
        if ((intent_type = intentExtras.getInt(TYPE_INTENT)) > 0) {
            EditEnt_sub(intent_type);
            return;
        }
        String fname;
        if ((fname = intentExtras.getString(FNAME_INTENT)) == null) {
            return;
        }
        EditEnt_sub(fname);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.edit_ent, menu);
        if (orig_myfile == null) { // new
            menu.findItem(R.id.action_delete).setVisible(false);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_delete:
                // Delete asks for confirmation first. Yes removes the file, refreshes the widget,
                // reschedules the remaining alarms and finishes with RESULT_OK.
                new AlertDialog.Builder(this)
                        .setTitle(Rstr(R.string.Please_confirm))
                        .setMessage(Rstr(R.string.sure_delete))
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                orig_myfile.del_file();
                                update_widget();
                                MyAlarm.scan_remind(EditEnt.this, alarmManager);
                                ret_finish();
                            }
                        })
                        .setNegativeButton(android.R.string.no, null)
                        .show();

                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void save_radio(Bundle outState, RadioButton radio, String id) {
        outState.putBoolean(id, radio.isChecked());
    }

    private void save_checkbox(Bundle outState, CheckBox checkbox, String id) {
        outState.putBoolean(id, checkbox.isChecked());
    }

    private void save_tv(Bundle outState, TextView tv, String id) {
        outState.putCharSequence(id, tv.getText());
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        save_tv(outState, editTextAction, "Action");
        save_tv(outState, TextViewYY, "YY");
        save_tv(outState, TextViewMM, "MM");
        save_tv(outState, TextViewDD, "DD");
        save_tv(outState, textViewDayWeek, "DayWeek");
        save_tv(outState, TextViewhh, "hh");
        save_tv(outState, TextViewmm, "mm");
        save_tv(outState, TextViewDuration, "Duration");
        for (int i = 0; i < rb_arr.length; i++) {
            save_tv(outState, (TextView) findViewById(rb_arr[i]), "rb" + i);
        }

        save_checkbox(outState, checkBoxEachWeek, "EachWeek");
        save_checkbox(outState, checkBoxHolidayOff, "HolidayOff");
        save_checkbox(outState, checkBoxGPS, "ckGPS");

        save_radio(outState, radio_am, "am");
        save_radio(outState, radio_pm, "pm");
        outState.putSerializable("ps", ps);
        outState.putSerializable("gps", gps_bound);
    }

    void restore_radio(Bundle savedInstanceState, RadioButton r, String id) {
        r.setChecked(savedInstanceState.getBoolean(id));
    }

    void restore_checkbox(Bundle savedInstanceState, CheckBox ck, String id) {
        ck.setChecked(savedInstanceState.getBoolean(id));
    }

    void restore_tv(Bundle savedInstanceState, TextView tv, String id) {
        CharSequence sq = savedInstanceState.getCharSequence(id);
        if (sq != null) {
            tv.setText(sq);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        restore_tv(savedInstanceState, editTextAction, "Action");
        restore_tv(savedInstanceState, TextViewYY, "YY");
        restore_tv(savedInstanceState, TextViewMM, "MM");
        restore_tv(savedInstanceState, TextViewDD, "DD");
        restore_tv(savedInstanceState, textViewDayWeek, "DayWeek");
        restore_tv(savedInstanceState, TextViewhh, "hh");
        restore_tv(savedInstanceState, TextViewmm, "mm");
        restore_tv(savedInstanceState, TextViewDuration, "Duration");
        ps = (PlaySettings.PlayState) savedInstanceState.getSerializable("ps");
        gps_bound = (GMapActivity.MyBound) savedInstanceState.getSerializable("gps");
        disp_gps();
        for (int i = 0; i < rb_arr.length; i++) {
            restore_tv(savedInstanceState, (TextView) findViewById(rb_arr[i]), "rb" + i);
        }
        restore_checkbox(savedInstanceState, checkBoxEachWeek, "EachWeek");
        restore_checkbox(savedInstanceState, checkBoxHolidayOff, "HolidayOff");
        restore_checkbox(savedInstanceState, checkBoxGPS, "ckGPS");
        restore_radio(savedInstanceState, radio_am, "am");
        restore_radio(savedInstanceState, radio_pm, "pm");
        checkBoxHolidayOff.setEnabled(checkBoxEachWeek.isChecked());

        // A restored non-empty action cancels the keyboard-show that EditEnt_sub scheduled and
        // takes focus off the action field.
        if (editTextAction.getText().length() > 0) {
            if (run_showkbd != null) {
                handler.removeCallbacks(run_showkbd);
                run_showkbd = null;
            }
            clear_action_focus();
        }
    }

    /**
     * Delayed by EditEnt_sub so the keyboard appears after the layout. It clears run_showkbd
     * first, so a later cancel finds nothing pending.
     */
    private class MyRunnable implements Runnable {
        @Override
        public void run() {
            run_showkbd = null;
            editTextAction.requestFocus();
            InputMethodManager imm = (InputMethodManager)
                    getSystemService(INPUT_METHOD_SERVICE);
            imm.showSoftInput(editTextAction, InputMethodManager.SHOW_FORCED);
        }

    }

    /**
     * Sets up a new entry: inflate, choose the panel, start from today (plus one day for
     * TOMORROW), fill the fields, then load the default play settings and label the play button.
     */
    private void EditEnt_sub(int type) {
        this.type = type;
        // Provisional title; it is replaced by `title` a few lines below.
        setTitle(getResources().getString(titles[this.type]));
        String title;
        init();
        Time t;
        if (this.type == DAY_OF_WEEK) {
            disp_week_sel();
            title = Rstr(R.string.Add_Week);
        } else {
            disp_number();
            title = Rstr(R.string.Add_Today);
        }
        t = get_today(); // for New
        if (this.type == TOMORROW) {
            add_one_day(t);
            title = Rstr(R.string.Add_Tomorrow);
        } else if (this.type == ANY_DAY) {
            title = Rstr(R.string.AddAnyDay);
        }
        setTitle(title);

        init_textview(t, "");
        // With an empty action the keyboard is forced up after 500 ms so the action can be typed
        // first. Otherwise focus is cleared.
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
        ps.skip_milli = Settings.default_skip_milli;
        ps.incrSeconds = Settings.defIncrSeconds;

        // With no default sound set, the device's default ringtone is used. If that is also null,
        // the button shows a placeholder text.
        if (ps.sound_path == null) {
            Uri uri = AlarmSvc.get_default_ringtone(this);
            if (uri != null) {
                ps.sound_path = uri.toString();
                set_play_button(PlaySettings.ringtoneTitle(this, uri));
            }
            if (ps.sound_path == null) {
                buttonPlay.setText("no default ringtone??");
            }
        }

        // Content URIs are shown by their ringtone title and file paths by their last segment, as
        // in edit mode.
        if (ps.sound_path != null) {
            String stxt;
            if (PlaySettings.is_content_path(ps.sound_path)) {
                stxt = PlaySettings.ringtoneTitle(this, Uri.parse(ps.sound_path));
            } else {
                stxt = strip_sound_file_path(ps.sound_path);
            }
            set_play_button(stxt);
        }
        // "ps.volume" is system VOL
        ps.volume = Settings.vol_settings2dev(Settings.default_volume, maxVol);
        ps.volumeHeadphone = Settings.vol_settings2dev(Settings.default_volumeHeadphone, maxVol);
        ps.vibrate = Settings.default_vibrate;
        greyEachWeek();

        // The GPS checkbox stays off until an area exists. RB1 and RB2 stay off until move_to_tv
        // reaches them in keypad order.
        checkBoxGPS.setEnabled(false);
        TextViewRB1.setEnabled(false);
        TextViewRB2.setEnabled(false);
    }

    /**
     * Keeps the text after the last '/': "/music/a/b.mp3" gives "b.mp3". A string without '/' is
     * returned unchanged, and null returns null.
     */
    private String strip_sound_file_path(String s) {
        if (s == null) {
            return null;
        }
        int i = s.lastIndexOf("/");
        if (i < 0) {
            return s;
        }
        return s.substring(i + 1);
    }

    void set_with_location() {
        buttonGPS.setText(R.string.WithLocation);
    }

    /**
     * Any non-zero corner counts as a chosen area.
     */
    private void disp_gps() {
        if (gps_bound.NEla != 0.0 ||
                gps_bound.NElo != 0.0 ||
                gps_bound.SWla != 0.0 ||
                gps_bound.SWlo != 0.0) {
            set_with_location();
            checkBoxGPS.setEnabled(true);
        } else {
            checkBoxGPS.setEnabled(false);
        }
    }

    /**
     * Appends the play length: "Bell" with 30 play seconds gives "Bell 30s". A null message gives
     * " 30s".
     */
    void set_play_button(String msg) {
        if (msg == null) {
            msg = "";
        }
        buttonPlay.setText(msg + " " + ps.play_seconds + "s");
    }

    /**
     * Edit mode: reads the file and copies its play settings into `ps`, converting volumes to the
     * device scale. It also copies the map corners, checkboxes and duration, then fills the fields
     * and chooses where keypad focus starts.
     */
    private void EditEnt_sub(String fname) {

        init();

        setTitle(Rstr(R.string.Edit_Old));

        orig_myfile = new MyFile(this);
        orig_myfile.read_file(fname);
        ps.vibrate = orig_myfile.vibrate;
        ps.audioFocus = orig_myfile.audioFocus;
        ps.shuffle = orig_myfile.shuffle;
        holiday_off = orig_myfile.holiday_off;
        ps.play_seconds = orig_myfile.play_seconds;
        ps.sound_path = orig_myfile.sound_path;
        ps.unlock = orig_myfile.unlock;
        ps.volume = Settings.vol_settings2dev(orig_myfile.volume, maxVol);
        ps.skip_milli = orig_myfile.skip_milli;
        ps.incrSeconds = orig_myfile.incrSeconds;
        ps.volumeHeadphone = Settings.vol_settings2dev(orig_myfile.volumeHeadphone, maxVol);
        gps_bound.NEla = orig_myfile.NEla;
        gps_bound.NElo = orig_myfile.NElo;
        gps_bound.SWla = orig_myfile.SWla;
        gps_bound.SWlo = orig_myfile.SWlo;
        disp_gps();

        checkBoxEachWeek.setChecked(orig_myfile.each_week);
        checkBoxHolidayOff.setChecked(orig_myfile.holiday_off);
        TextViewDuration.setText(Integer.toString(orig_myfile.duration));
        Time orig_time;
        // A file without a time falls back to now, and that value is stored back into orig_myfile.
        if ((orig_time = orig_myfile.time) == null) {
            orig_time = get_today();
            orig_myfile.time = orig_time;
        }
        init_textview(orig_time, orig_myfile.action);
        disp_apm(orig_time);
        greyEachWeek();
        clear_action_focus();

        set_play_button(PlaySettings.is_content_path(ps.sound_path) ?
                PlaySettings.ringtoneTitle(this, Uri.parse(ps.sound_path)) : strip_sound_file_path(ps
                .sound_path));
        checkBoxGPS.setChecked(orig_myfile.gps_enabled);

        // In edit mode the week selector starts at today.
        week_sel_offset = 0;

        disp_number();
        // 86400_000 ms is one day. An entry that ended more than a day ago starts on the weekday
        // field, which opens the week selector so a new day can be picked. Otherwise focus starts
        // on the hour.
        if (orig_myfile != null &&
                orig_myfile.time.toMillis(false) <
                        (System.currentTimeMillis() - 86400_000)) {
            move_to_tv(textViewDayWeek, true);
        } else {
            move_to_tv(TextViewhh, true);
        }

    }

    /**
     * Works through milliseconds, so crossing midnight updates the date fields too: 23:30 plus
     * 3600 gives 00:30 the next day. `secs * 1000` is evaluated as an int; the callers here pass
     * ±43200.
     */
    public static void add_n_secs(Time t, int secs) {
        t.set(t.toMillis(false) + secs * 1000);
    }

    /**
     * normalize rolls an out-of-range monthDay into the next or previous month, so adding 1 to the
     * 31st of a 31-day month gives the 1st of the next month. Negative counts work the same way.
     */
    public static void add_n_day(Time t, int add) {
        t.monthDay += add;
        t.normalize(true);
    }

    public static void add_one_day(Time t) {
        add_n_day(t, 1);
    }

    /**
     * Indexed by month 1 to 12, with slot 0 unused. The February leap case is handled in the
     * keypad code.
     */
    final static int[] days_of_month = {0, 31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};

    /**
     * Zero-pads to two digits: 5 gives "05".
     */
    String digit2(int x) {
        return String.format("%02d", x);
    }

    /**
     * Shows orig_myfile.alarms[0..2] as two-digit text. RB1 and RB2 are disabled when their value
     * is 0; RB0 never is.
     */
    void file_to_rb() {
        for (int i = 0; i < rb_arr.length; i++) {
            TextView tv = (TextView) top_view.findViewById(rb_arr[i]);
            if (i > 0 && orig_myfile.alarms[i] == 0) {
                tv.setEnabled(false);
            }
            tv.setText(digit2(orig_myfile.alarms[i]));
        }
    }

    /**
     * Reads the three rb fields back into f.alarms after removing the leading space the keypad
     * adds. Text that is not numeric makes parseInt throw.
     */
    void rb_to_file(MyFile f) {
        for (int i = 0; i < rb_arr.length; i++) {
            TextView tv = (TextView) findViewById(rb_arr[i]);
            String s = tv.getText().toString();
            f.alarms[i] = Integer.parseInt(strip_space(s));
        }
    }

    /**
     * The grey shade depends on whether normal_fg is 0. The background is always reset to
     * normal_bg, which also removes any focus highlight.
     */
    void grey_color(TextView tv, boolean grey) {

        int fg;
        if (grey) {
            fg = (normal_fg == 0) ?
                    Color.rgb(0xc8, 0xc8, 0xc8) :
                    Color.rgb(0x64, 0x64, 0x64);
        } else {
            fg = normal_fg;
        }
        tv.setTextColor(fg);
        tv.setBackgroundColor(normal_bg);
    }

    /**
     * When each-week is checked, the date fields are greyed and the week ± and holiday-off
     * controls are enabled. For new Today and Tomorrow entries the weekday label is greyed instead
     * when each-week is unchecked.
     */
    private void greyEachWeek() {
        boolean b = checkBoxEachWeek.isChecked();
        grey_color(TextViewYY, b);
        grey_color(TextViewMM, b);
        grey_color(TextViewDD, b);
        grey_color(TextViewSlash, b);
        if (orig_myfile == null && type != DAY_OF_WEEK && type != ANY_DAY) {
            grey_color(textViewDayWeek, !b);
        }
        buttonWeekPlus.setEnabled(b);
        buttonWeekMinus.setEnabled(b);
        checkBoxHolidayOff.setEnabled(b);
    }

    private void disp_apm(Time t) {
        if (t.hour >= 12) {
            radio_pm.setChecked(true);
        } else {
            radio_am.setChecked(true);
        }
    }

    /**
     * Time.month is 0-based, hence +1. The year is shown with two digits and the hour on a 12-hour
     * face: 15:07 shows "3" and "07", while 12 and 0 stay as they are. The AM/PM radios are not
     * touched here.
     */
    private void disp_textview(Time t) {
        TextViewDD.setText(Integer.toString(t.monthDay));
        TextViewMM.setText(Integer.toString(t.month + 1));
        TextViewYY.setText(t.format("%y"));

        int h = t.hour;
        if (h > 12) {
            h -= 12;
        }
        String hs = Integer.toString(h);
        String mms = digit2(t.minute);
        TextViewhh.setText(hs);
        TextViewmm.setText(mms);
        textViewDayWeek.setText(dayNames[t.weekDay + 1]);
    }

    /**
     * Sets the initial keypad focus with disp_num false, so the action field keeps focus. New
     * entries always show 00:00 whatever `t` holds; edit mode shows the saved hour on a 12-hour
     * face and sets the AM/PM radio.
     */
    private void init_textview(Time t, String action) {
        int h;
        String hs, mms;
        editTextAction.setText(action);
        disp_textview(t);
        if (type == TODAY && t.hour >= 12) {
            radio_pm.setChecked(true);
        }
        if (type == TODAY || type == TOMORROW) {
            move_to_tv(R.id.TextViewhh, false);
        }
        if (type == DAY_OF_WEEK) {
            move_to_tv(R.id.textViewDayWeek, false);
        }
        if (orig_myfile != null) {
            h = t.hour;
            if (h >= 12) {
                radio_pm.setChecked(true);
                if (h > 12) {
                    h -= 12;
                }
            } else {
                radio_am.setChecked(true);
            }
            file_to_rb();
            hs = Integer.toString(h);
            mms = digit2(t.minute);
        } else {
            hs = "00";
            mms = "00";
        }
        ((TextView) findViewById(R.id.TextViewhh)).setText(hs);
        ((TextView) findViewById(R.id.TextViewmm)).setText(mms);
    }

    public static Time get_today() {
        Time t = new Time(Time.getCurrentTimezone());
        t.setToNow();
        return t;
    }

    /**
     * The keypad (number_view) and the week selector (week_sel) take turns at child index
     * number_week_row of top_view.
     */
    private ViewGroup top_view;
    private View week_sel, number_view;
    private final int number_week_row = 6;

    /**
     * Does nothing if the keypad is already attached. It is inflated once and reused, and the week
     * selector is removed before the keypad is added, so only one panel occupies the slot.
     */
    private void disp_number() {
        if (top_view.findViewById(R.id.number_top) != null) {
            return;
        }

        if (number_view == null) {
            number_view = getLayoutInflater().inflate(R.layout.number, null);

            number_view.setLayoutParams(new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, 0.5f));
        }

        if (findViewById(R.id.week_sel_top) != null) {
            top_view.removeView(week_sel);
        }
        top_view.addView(number_view, number_week_row);
        top_view.requestLayout();
    }

    Time week_sel_time;

    /**
     * week_sel is looked up in the tree each time and re-inflated when it is not attached. The
     * first button's date is today plus week_sel_offset, or the entry date minus 3 days when that
     * is later and the type is not DAY_OF_WEEK. The eight buttons then show consecutive days.
     */
    private void disp_week_sel() {

        week_sel = top_view.findViewById(R.id.week_sel_top);
        if (findViewById(R.id.number_top) != null) {
            top_view.removeView(number_view);
        }

        if (week_sel == null) {
            week_sel = getLayoutInflater().inflate(R.layout.week_sel, null);

            week_sel.setLayoutParams(new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));
            top_view.addView(week_sel, number_week_row);
        }
        Time next_day = get_today();
        add_n_day(next_day, week_sel_offset);
        Time ent_time = get_ent_time();
        add_n_day(ent_time, -3);
        Time t;
        if (ent_time.toMillis(false) >= next_day.toMillis(false)
                && type != DAY_OF_WEEK
                ) {
            t = ent_time;
        } else {
            t = next_day;
        }
        // A copy is kept because the loop advances `t`. buttonOnClickWeek adds the pressed
        // button's index to this copy.
        week_sel_time = new Time(t);
        for (int i = 0; i < week.length; i++) {
            Button b = (Button) week_sel.findViewById(week[i]);
            b.setText(dayNames[t.weekDay + 1] + " " + t.monthDay);
            add_one_day(t);
        }
    }

    final int[] week = {
            R.id.ButtonWS0,
            R.id.ButtonWS1,
            R.id.ButtonWS2,
            R.id.ButtonWS3,
            R.id.ButtonWS4,
            R.id.ButtonWS5,
            R.id.ButtonWS6,
            R.id.ButtonWS7
    };

    /**
     * Returns false and leaves focus unchanged in three cases: the weekday field on a new Today or
     * Tomorrow entry without each-week; a date field outside ANY_DAY, unless an existing
     * non-weekly entry is being edited (this one also shows an error); and the field that already
     * has focus. Otherwise it swaps the highlight, resets focus_edited and shows the matching
     * panel.
     */
    private boolean move_to_tv(TextView src, boolean disp_num) {

        int id = src.getId();
        if (id == R.id.textViewDayWeek && (
                type != DAY_OF_WEEK &&
                        type != ANY_DAY) &&
                orig_myfile == null &&
                checkBoxEachWeek.isChecked() == false) {
            return false;
        }
        if ((id == R.id.TextViewYY || id == R.id.TextViewMM || id == R.id.TextViewDD)
                && type != ANY_DAY &&
                (orig_myfile == null || orig_myfile.each_week)) {
            err_msg(Rstr(R.string.Error), Rstr(R.string.cannotChangeDate));
            return false;
        }
        if (focus == src) {
            return false;
        }
        if (focus != null) {
            focus.setTextColor(normal_fg);
            focus.setBackgroundColor(normal_bg);
            focus_edited = false;
        }
        // The rb fields unlock one after another: reaching RB0 enables RB1, and reaching RB1
        // enables RB2.
        if (id == R.id.TextViewRB0 || id == R.id.TextViewRB1) {
            TextViewRB1.setEnabled(true);
        }
        if (id == R.id.TextViewRB1 || id == R.id.TextViewRB2) {
            TextViewRB2.setEnabled(true);
        }
        src.setTextColor(normal_bg);
        src.setBackgroundColor(normal_fg);
        focus = src;
        if (focus.getId() == R.id.textViewDayWeek) {
            disp_week_sel();
        } else {
            disp_number();
        }
        // The keyboard is hidden only when disp_num is true.
        if (disp_num) {
            clear_action_focus();
        }
        return true;
    }

    private boolean move_to_tv(int res_id, boolean disp_num) {
        return move_to_tv((TextView) findViewById(res_id), disp_num);
    }

    // onClick for TextView
    public void TVonClick(View v) {
        if (move_to_tv((TextView) v, true) == false) {
            return;
        }
        disp_day_of_week();
    }

    // (R.id.<Res-ID>, minimum, maximum)
    final int[][] limits = {
            {R.id.TextViewYY, 14, 99},
            {R.id.TextViewMM, 1, 12},
            {R.id.TextViewDD, 1, 31}, // "Day_of_month"
            {R.id.TextViewhh, 1, 12},
            {R.id.TextViewmm, 0, 59},
            {R.id.TextViewDuration, 0, 720},
            {R.id.TextViewRB0, 0, 99},
            {R.id.TextViewRB1, 0, 99},
            {R.id.TextViewRB2, 0, 99}
    };

    /**
     * The rows of `limits` set the keypad's auto-advance order, YY, MM, DD, hh, mm, Duration, RB0,
     * RB1, RB2. This returns -1 for a field with no row, such as the weekday label, and the keypad
     * then ignores digits.
     */
    private int focus_limits_index() {
        for (int i = 0; i < limits.length; i++) {
            if (limits[i][0] == focus.getId()) {
                return i;
            }
        }
        return -1;
    }

    private String get_month() {
        return (strip_space(TextViewMM.getText().toString()));
    }

    private String get_year() {
        return strip_space(TextViewYY.getText().toString());
    }

    /**
     * Drops the first character when the text holds a space, then pads to two characters: " 5"
     * becomes "5", then "05", while "12" is unchanged.
     */
    private String digit2(String s) {
        if (s.indexOf(" ") >= 0) {
            s = s.substring(1);
        }
        if (s.length() == 1) {
            s = "0" + s;
        }
        return s;
    }

    /**
     * Builds "20" + YYMMDD + "T" + hhmm + "01" and parses it in the current timezone, so the
     * result always has seconds = 1. The fields hold a 12-hour value, so the result is then
     * shifted by the AM/PM radio.
     */
    private Time get_ent_time() {
        String ym = digit2(get_year()) + digit2(get_month());
        String day = digit2(TextViewDD.getText().toString());
        String hm = digit2(TextViewhh.getText().toString()) +
                digit2(TextViewmm.getText().toString());
        Time t_ent = new Time(Time.getCurrentTimezone());
        t_ent.parse("20" + ym + day + "T" + hm + "01");
        t_ent.normalize(false);
        // 43200 s is 12 hours. PM adds it except at hour 12; AM subtracts it at hour 12. So hh 7
        // PM gives 19:xx and hh 12 AM gives 00:xx.
        if (radio_pm.isChecked()) {
            if (t_ent.hour != 12) {
                add_n_secs(t_ent, 43200);
            }
        } else { // AM
            if (t_ent.hour == 12) {
                add_n_secs(t_ent, -43200); // Noon ---> midnight
            }
        }
        return t_ent;
    }

    private void disp_day_of_week() {
        Time t_ent = get_ent_time();
        String day_name = dayNames[t_ent.weekDay + 1];
        textViewDayWeek.setText(day_name);
    }

    /**
     * Removes only the first character, and only when the text contains a space. The keypad writes
     * its first digit as " d".
     */
    private String strip_space(String s) {
        if (s.indexOf(" ") >= 0) {
            s = s.substring(1);
        }
        return s;
    }

    static void err_msg(Context context, String r1, String r2) {
        String msg = r1 + " " + r2;
        Toast toast = Toast.makeText(context, msg, Toast.LENGTH_LONG);
        toast.show();
    }

    void err_msg(String r1, String r2) {
        err_msg(this, r1, r2);
    }

    /**
     * Reschedules alarms through MyAlarm.scan_remind, then clears the service's notification.
     */
    public static void restart_service(Context context, AlarmManager aMgr) {
        MyAlarm.scan_remind(context, aMgr);
        NotificationManager notificationManager = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);
        AlarmSvc.clear_notification(notificationManager);
    }

    private void ret_finish() {
        Intent intent = new Intent();
        setResult(RESULT_OK, intent);
        finish();
    }

    private void ret_cancel() {
        Intent intent = new Intent();
        setResult(RESULT_CANCELED, intent);
        finish();
    }

    /**
     * Returns the first entry, in MainActivity's sorted order, that conflicts with `f`, or null if
     * none does. The file name picks the format. MyFilew files match a future alarm on the same
     * weekday, hour and minute. MyFileM files match the same day of month, hour and minute. Plain
     * entries are checked as time ranges, skipping the file being edited.
     */
    private MyFile0 has_overlap(MyFile f) {
        int duration = f.duration;
        long time_from = f.time.toMillis(false);
        // Duration is in minutes, converted here to milliseconds.
        long time_to = time_from + duration * 60 * 1000;
        // Clock times are counted in minutes from midnight, and the duration in minutes is added
        // to them: 9:30 with 45 minutes gives 570 to 615.
        int hm_from = f.time.hour * 60 + f.time.minute;
        int hm_to = hm_from + duration;

        long now = System.currentTimeMillis();
        MainActivity.Fent[] afiles = MainActivity.sort_files(this);

        // A single MyFile instance is reused to read every plain entry.
        MyFile t = new MyFile(this);
        Time t2 = new Time(Time.getCurrentTimezone());
        for (int i = 0; i < afiles.length; i++) {
            String f2 = afiles[i].fname;
            if (MyFilew.fname_match(f2)) {
                MyFilew w = new MyFilew(this);
                w.read_file(f2);
                for (int j = 0; j < w.alarms.length; j++) {
                    // Zero slots are skipped.
                    if (w.alarms[j] == 0L) {
                        continue;
                    }
                    t2.set(w.alarms[j]);
                    if (f.time.weekDay == t2.weekDay &&
                            t2.hour == f.time.hour &&
                            t2.minute == f.time.minute &&
                            now < t2.toMillis(false)
                            ) {
                        return w;
                    }
                }
            } else if (MyFileM.fname_match(f2)) {
                MyFileM m = new MyFileM(this);
                m.read_file(f2);
                for (int j = 0; j < m.alarms.length; j++) {
                    t2.set(m.alarms[j]);
                    if (t2.monthDay == f.time.monthDay &&
                            t2.hour == f.time.hour &&
                            t2.minute == f.time.minute
                            ) {
                        return m;
                    }
                }
            } else {

                t.read_file(f2);
                if (orig_myfile != null && orig_myfile.fullpath.equals(t.fullpath)) {
                    continue;
                }
                // Each existing entry is checked as one minute shorter than its stored duration.
                if (t.duration > 0) {
                    t.duration--;
                }
                if (t.each_week) {
                    if (t.time.weekDay != f.time.weekDay) {
                        continue; // next file
                    }
                    int hm_2_from = t.time.hour * 60 + t.time.minute;
                    int hm_2_to = hm_2_from + t.duration;
                    // Two ranges are disjoint when one ends at or before the start of the other.
                    // Touching ranges therefore do not conflict.
                    if (hm_2_to <= hm_from || hm_2_from >= hm_to) {
                        continue; // next file
                    }
                    return t;
                } else {
                    // One-off entries already in the past are ignored.
                    if (t.time.toMillis(false) < now) {
                        continue; // next file
                    }
                    long from2 = t.time.toMillis(false);
                    long to2 = from2 + t.duration * 60 * 1000;
                    if (to2 <= time_from || from2 >= time_to) {
                        continue;
                    }
                    return t;
                }
            }
        }
        return null;
    }

    private String Rstr(int id) {
        return getResources().getString(id);
    }

    /**
     * Tells every instance of MyWidgetProvider that its stack_view data changed.
     */
    static void update_widget(Context context) {
        AppWidgetManager gm = AppWidgetManager.getInstance(context);
        int ids[] = gm.getAppWidgetIds(new ComponentName(context, MyWidgetProvider.class));
        gm.notifyAppWidgetViewDataChanged(ids, R.id.stack_view);
    }

    void update_widget() {
        update_widget(this);
    }

    /**
     * Requires `myfile` to already hold action, each_week and time from the OK handler.
     * myfile.time is always a fresh object from get_ent_time, so in edit mode this reference test
     * is true and the old file is deleted just before the new one is written.
     */
    private void save_file() {
        rb_to_file(myfile);
        myfile.sound_path = ps.sound_path;
        // Volumes go back from the device scale to the Settings scale, the reverse of EditEnt_sub.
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
        myfile.gps_enabled = checkBoxGPS.isChecked();
        // With no area chosen, GPS is stored as off even if the checkbox is checked.
        if (gps_bound.NEla == 0.0 &&
                gps_bound.NElo == 0.0 &&
                gps_bound.SWla == 0.0 &&
                gps_bound.SWlo == 0.0
                ) {
            myfile.gps_enabled = false;
        }
        // Holiday-off is kept only for weekly entries.
        holiday_off = checkBoxHolidayOff.isChecked();
        if (myfile.each_week == false) {
            holiday_off = false;
        }
        myfile.holiday_off = holiday_off;
        String s = TextViewDuration.getText().toString();
        myfile.duration = Integer.parseInt(strip_space(s));
        // A conflict asks the user before saving. Both paths write the file, reschedule alarms,
        // refresh the widget and finish with RESULT_OK; No keeps the entry as it was.
        MyFile0 conflict = has_overlap(myfile);

        if (conflict != null) {
            new AlertDialog.Builder(this)
                    .setTitle(Rstr(R.string.Activities_overlap) + ": " + conflict.action)
                    .setMessage(Rstr(R.string.OK_Save))
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            if (orig_myfile != null && myfile.time != orig_myfile.time) {
                                orig_myfile.del_file();
                            }
                            myfile.write_file();
                            restart_service(EditEnt.this, alarmManager);
                            update_widget();
                            ret_finish();
                        }
                    })
                    .setNegativeButton(android.R.string.no, null)
                    .show();
        } else {
            if (orig_myfile != null && myfile.time != orig_myfile.time) {
                orig_myfile.del_file();
            }
            myfile.write_file();
            restart_service(this, alarmManager);
            update_widget();
            ret_finish();
        }
    }

    /**
     * On API 23 and later, permission is requested when neither coarse nor fine location is
     * granted, and the map opens from onRequestPermissionsResult once it is granted.
     */
    private void openGPS() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED &&
                    checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                            != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{
                        Manifest.permission.ACCESS_COARSE_LOCATION,
                        Manifest.permission.ACCESS_FINE_LOCATION}, MY_PERMISSION_LOCATION);
                return;
            }
        }
        openGPS_();
    }

    // ACCESS_COARSE_LOCATION, ACCESS_FINE_LOCATION
    final int MY_PERMISSION_LOCATION = 100;

    // Marshmallow or later only
    @Override
    public void onRequestPermissionsResult(int reqCode,
                                           String permissions[], int[] grantResults) {
        // Only the first result, coarse location, is checked.
        if (reqCode == MY_PERMISSION_LOCATION && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            openGPS_();
        }
    }

    /**
     * Sends the current area so the map can start from it. The chosen area comes back through the
     * default branch of onActivityResult.
     */
    void openGPS_() {
        Intent gps_intent = new Intent(this, GMapActivity.class);

        gps_intent.putExtra(GMapActivity.BOUND, gps_bound);
        startActivityForResult(gps_intent, Req_map);
    }

    /**
     * Shared click handler for the views wired to it. For the digit keys, the button's label is
     * the digit typed.
     */
    public void buttonOnClick(View v) {
        Button b = (Button) v;
        String txt = b.getText().toString();
        int i;
        Intent intent = null;
        int vid = v.getId();

        int fidx;
        Time t_ent;

        switch (vid) {
            // The checks run in order: action text, sound, AM/PM. Each failure shows a toast and
            // leaves the activity open.
            case R.id.buttonOK:
                myfile = new MyFile(this);
                myfile.action = editTextAction.getText().toString();
                if (myfile.action == null || myfile.action.length() == 0) {
                    err_msg(Rstr(R.string.Missing_item),
                            Rstr(R.string.Action_is_empty));
                    break;
                }
                if (ps.sound_path == null) {
                    err_msg("No ringtone or sound", // TODO make it multi-lang.
                            "Please select one");
                    break;
                }
                boolean am = radio_am.isChecked();
                boolean pm = radio_pm.isChecked();
                if (!am && !pm) {
                    err_msg(Rstr(R.string.Missing_item), Rstr(R.string.Please_check)
                            + " AM/PM");
                    break;
                }
                myfile.each_week = checkBoxEachWeek.isChecked();
                // Only one-off entries are checked against now. Compare ≤ 0 means a time equal to
                // now also counts as past, and Yes saves it anyway.
                myfile.time = get_ent_time();
                if (!myfile.each_week &&
                        Time.compare(myfile.time, get_today()) <= 0) {
                    new AlertDialog.Builder(this)
                            .setMessage(Rstr(R.string.is_past))
                            .setNegativeButton(android.R.string.no, null)
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    save_file();
                                }
                            })
                            .show();
                    break;
                } else {
                    save_file();
                }
                break;
            case R.id.buttonCancel:
                ret_cancel();
                break;
            case R.id.buttonPlay:
                intent = new Intent(EditEnt.this, PlaySettings.class);
                intent.putExtra(PlaySettings.PS, ps);
                startActivityForResult(intent, Req_PlaySettings);
                break;
            case R.id.buttonGPS:
                openGPS();
                break;
            case R.id.checkBoxEveryDW:
                greyEachWeek();
                break;
            // Week + and − shift the entered date by 7 days and redisplay it. Minus applies only
            // when the entry is more than 7 days (7 * 86_400_000 ms) ahead, so it never moves
            // before now.
            case R.id.buttonWeekPlus:
                t_ent = get_ent_time();
                add_n_day(t_ent, 7);
                disp_textview(t_ent);
                break;
            case R.id.buttonWeekMinus:
                t_ent = get_ent_time();
                if (t_ent.toMillis(false) > System.currentTimeMillis() + 7 * 86_400_000) {
                    add_n_day(t_ent, -7);
                }
                disp_textview(t_ent);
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
                // Digits are ignored when no field has focus or the focused field has no row in
                // `limits`.
                if (focus == null) {
                    break;
                }
                fidx = focus_limits_index();
                if (fidx < 0) {
                    break;
                }
                int min, max;
                // The day's maximum follows the month shown: days_of_month[m], or 29 or 28 for
                // February depending on year % 4.
                if (focus.getId() == R.id.TextViewDD) { // Day-of-month
                    int m = Integer.parseInt(get_month());
                    if (m == 2) { // February
                        int y = Integer.parseInt(get_year());
                        if (y % 4 == 0) { // %100, %400 are ignored
                            max = 29;
                        } else {
                            max = 28;
                        }
                    } else {
                        max = days_of_month[m];
                    }
                    min = 1;
                } else {
                    min = limits[fidx][1];
                    max = limits[fidx][2];
                }
                int next_focus;
                // next_focus is the field in the next row of `limits`, or -1 after RB2.
                if (fidx < limits.length - 1) {
                    next_focus = limits[fidx + 1][0];
                } else {
                    next_focus = -1;
                }
                // First digit: shown as " d". If d*10 already exceeds max, no second digit can
                // fit, so focus jumps to the next field. For example, 2 in the hour (max 12)
                // advances at once, and 7 in the minutes is written "07" before advancing.
                if (focus_edited == false) {
                    focus_edited = true;
                    i = Integer.parseInt(txt);
                    focus.setText(" " + txt);
                    if (i * 10 > max && next_focus >= 0) {
                        if (focus == TextViewmm) {
                            focus.setText(digit2(i));
                        }
                        move_to_tv(next_focus, true);
                        disp_day_of_week();
                    }
                    break;
                }
                // focus_edited == true
                // Later digits are appended: " 1" plus "2" gives "12". An out-of-range value shows
                // a toast, leaves the previous text and resets focus_edited, so the next digit
                // starts over.
                txt = strip_space(focus.getText().toString()) + txt;
                i = Integer.parseInt(txt);
                if (i < min || i > max) {
                    focus_edited = false;
                    err_msg(Rstr(R.string.Invalid_value) + " " + i,
                            Rstr(R.string.Number_range) + ":" + min + ".." + max);
                    disp_day_of_week();
                    break;
                }
                focus.setText(txt);
                // Focus advances when a field with max below 100 has two digits, or when one more
                // digit would exceed max. For Duration (max 720), 7 then 2 stays at 72, and then 0
                // gives 720, and 7200 > 720 advances to RB0.
                if (next_focus >= 0 &&
                        (max < 100 && txt.length() == 2 || i * 10 > max)) {
                    if (focus == TextViewmm) {
                        focus.setText(digit2(i));
                    }
                    move_to_tv(next_focus, true);
                }
                disp_day_of_week();
                break;
        }
    }

    /**
     * An id not found among the week buttons leaves the index at week.length (8). The chosen day
     * keeps the hh and mm text as entered, seconds are set to 01, and focus then moves to the
     * hour.
     */
    public void buttonOnClickWeek(View v) {
        int vid = v.getId();
        int button_index = week.length;
        for (int i = 0; i < week.length; i++) {
            if (week[i] == vid) {
                button_index = i;
                break;
            }
        }
        Time t = new Time(week_sel_time);
        add_n_day(t, button_index);
        t.parse(String.format("%d%02d%02d", t.year, t.month + 1, t.monthDay) + "T" +
                digit2(TextViewhh.getText().toString()) +
                digit2(TextViewmm.getText().toString()) + "01");
        t.normalize(false);
        disp_textview(t);
        move_to_tv(R.id.TextViewhh, true);
    }

    /**
     * A PlaySettings OK result replaces `ps` entirely and relabels the play button. Any other OK
     * result is taken as the map area and switches GPS on.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        switch (requestCode) {
            case Req_PlaySettings:
                if (resultCode == RESULT_OK) {
                    ps = (PlaySettings.PlayState)
                            data.getSerializableExtra(PlaySettings.PS);
                    String stxt;
                    if (ps.sound_path != null) {
                        if (PlaySettings.is_content_path(ps.sound_path)) {
                            stxt = PlaySettings.ringtoneTitle(this, Uri.parse(ps.sound_path));
                        } else {
                            stxt = strip_sound_file_path(ps.sound_path);
                        }
                    } else {
                        stxt = "";
                    }
                    set_play_button(stxt);
                }
                break;
            default:
                if (resultCode == RESULT_OK) {
                    gps_bound = (GMapActivity.MyBound) data.getSerializableExtra(GMapActivity.BOUND);
                    checkBoxGPS.setChecked(true);
                    checkBoxGPS.setEnabled(true);
                    set_with_location();
                }
                break;
        }
    }
}
