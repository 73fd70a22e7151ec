/*
 * Runs a ringing alarm as an activity that can appear over the lock screen. It loads the alarm
 * record named by the intent extra, shows a fixed-size dialog with a clock that updates every
 * minute, and plays sound with an optional volume ramp, vibration and wake lock. A single file
 * loops; a folder is played file by file through the completion listener. Closing or snoozing
 * takes two taps: Close or Delay arms the choice and turns it yellow, then OK carries it out if
 * pressed within 5 seconds. stop_mp releases what sound_play and show_alarm_dialog acquired and
 * finishes the activity.
 */
package com.brarinor.andalarmad;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.os.Vibrator;
import android.text.format.Time;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.URLUtil;
import android.widget.TextView;

import java.io.File;
import java.text.DateFormatSymbols;
import java.util.Locale;

public class AlarmOreoActivity extends Activity {
    /**
     * Alarm file name from the intent extra; also passed back to MyAlarm when the alarm is
     * snoozed.
     */
    String pending_fname;
    Dialog alarm_dialog;
    KeyguardManager.KeyguardLock kl;
    PowerManager.WakeLock wakeLock;
    /**
     * Set in run_alarm before the dialog and sound start; get_play_uri and runnable_incr read it,
     * so neither may run earlier.
     */
    MyFile0 alarmFile;
    View top_view;
    TextView textViewClock;
    Handler handler_sound = new Handler();
    MediaPlayer mp;
    AudioManager am;
    /**
     * -1 means no volume has been saved yet; stop_mp restores the level only when it is 0 or more.
     */
    int orig_volume_level = -1;
    AlarmManager alarmManager;
    /**
     * Set by get_play_uri when the sound path is a directory with a sound list; it selects chained
     * playback instead of looping.
     */
    boolean is_folder;
    int seq_play_idx;
    Settings settings;
    Vibrator mVibrator;

    /**
     * Chains folder playback: releases the finished player, asks get_play_uri for the next file
     * (random, or the next sequential index), and starts it with this same listener, so each file
     * plays once.
     */
    MediaPlayer.OnCompletionListener ocl = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mediaPlayer) {
            mediaPlayer.release();
            Uri uri = AlarmOreoActivity.this.get_play_uri();
            mp = MediaPlayer.create(AlarmOreoActivity.this, uri);
            // a file that can't be played gives way to the default ringtone, as in sound_play
            if (mp == null)
                mp = MediaPlayer.create(AlarmOreoActivity.this, AlarmSvc.get_default_ringtone(AlarmOreoActivity.this));
            // If the default ringtone also fails, the chain stops here and mp stays null, so
            // stop_mp skips the player.
            if (mp == null) return;
            mp.setOnCompletionListener(ocl);
            mp.start();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lets the activity appear over the lock screen and turn the display on before the
        // keyguard dismissal is requested.
        setShowWhenLocked(true);
        setTurnScreenOn(true);
        KeyguardManager mKeyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
        mKeyguardManager.requestDismissKeyguard(this, null);
        settings = new Settings(this);
        alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        pending_fname = getIntent().getStringExtra(MyAlarm.FNAME);
        // run_alarm needs settings, alarmManager and pending_fname, so it must come after them.
        run_alarm();
    }

    private Handler handler_clock;
    private Runnable clockrunnable;

    /**
     * am/pm is chosen before the hour is converted to 12-hour form: hour 0 gives "12 am", 12 gives
     * "12 pm", 15 gives "3 pm".
     */
    private void disp_clock() {
        Time t_today = EditEnt.get_today();
        DateFormatSymbols symbols = new DateFormatSymbols(Locale.getDefault());
        String[] weekdays = symbols.getShortWeekdays();
        String ampm;
        if (t_today.hour >= 12) ampm = "pm";
        else ampm = "am";
        if (t_today.hour > 12) t_today.hour -= 12;
        else if (t_today.hour == 0) t_today.hour = 12;
        // Time.weekDay counts Sunday as 0, while getShortWeekdays is indexed from 1 (Sunday) with
        // index 0 empty, so weekDay 6 maps to index 7; an index past the end wraps to 1.
        int wd = t_today.weekDay+1;
        if (wd >= weekdays.length) wd = 1;
        String time_str = String.format("%s %d/%d %d:%02d %s",
                weekdays[wd], t_today.month + 1, t_today.monthDay, t_today.hour, t_today.minute, ampm);
        if (textViewClock != null) textViewClock.setText(time_str);
    }

    /**
     * Redraws now, then posts itself again 60 s later with a new handler and runnable; only the
     * newest runnable is pending, and that is the one stop_clock removes.
     */
    private void start_clock() {
        disp_clock();
        handler_clock = new Handler();
        clockrunnable = new Runnable() {
            @Override
            public void run() {
                start_clock();
            }
        };
        handler_clock.postDelayed(clockrunnable, 60 * 1000);
    }

    private void stop_clock() {
        if (handler_clock != null && clockrunnable != null)
            handler_clock.removeCallbacks(clockrunnable);
        clockrunnable = null;
        handler_clock = null;
        // Dropping the view makes any later disp_clock call skip the text update.
        textViewClock = null;
    }

    /**
     * Each resource is null-checked and cleared, so a repeated call leaves already released ones
     * alone; finish always runs last.
     */
    private void stop_mp(){
        if (wakeLock != null){
            wakeLock.release();
            wakeLock = null;
        }
        stop_clock();
        // The ramp is removed before the saved volume is restored, so a pending ramp step cannot
        // raise the volume again.
        stop_runnable_incr();
        if ( mp != null) {
            mp.stop();
            mp.release();
            mp = null;
        }
        if (mOnAudioFocusChangeListener != null) {
            am.abandonAudioFocus(mOnAudioFocusChangeListener);
            mOnAudioFocusChangeListener = null;
        }
        if (orig_volume_level >= 0 && am != null)
            am.setStreamVolume(AudioManager.STREAM_MUSIC, orig_volume_level,0 );
        // A null am also makes any remaining runnable_incr step return at once.
        am=null;
        if (mVibrator != null) {
            mVibrator.cancel();
            mVibrator=null;
        }
        if (alarm_dialog != null) {
            top_view = null;
            alarm_dialog.cancel();
            alarm_dialog = null;
        }
        if (kl != null){
            kl.reenableKeyguard();
            kl = null;
        }
        finish();
    }

    /**
     * Content paths are parsed when they are valid URLs; file paths that are directories pick a
     * file from their sound list. Every other case falls back to the default ringtone. In
     * sequential mode the index is passed and then advanced modulo the list size, so with 3 files
     * it runs 0, 1, 2, 0.
     */
    Uri get_play_uri(){
        Uri uri=null;
        File file=null;
        if ( PlaySettings.is_content_path(alarmFile.sound_path) ) {
            if ( URLUtil.isValidUrl(alarmFile.sound_path) ) uri = Uri.parse(alarmFile.sound_path);
            else {
                uri = AlarmSvc.get_default_ringtone(this);
            }
        } else {
            file = new File(alarmFile.sound_path);
            if ( file.isDirectory() ) {
                File file_list[] = PlaySettings.get_sound_list(file);
                if ( file_list != null ) {
                    is_folder=true;
                    if ( alarmFile.shuffle )
                        file = PlaySettings.get_rand_file(file_list);
                    else {
                        file = PlaySettings.get_seq_file(file_list, seq_play_idx);
                        seq_play_idx = (seq_play_idx + 1)%file_list.length;
                    }
                } else {
                    // A directory without a sound list leaves file null, which selects the default
                    // ringtone below.
                    file = null;
                }
            }
            if (file != null && file.exists()) uri = Uri.fromFile(file);
            else {
                uri = AlarmSvc.get_default_ringtone(this);
            }
        }
        return uri;
    }
    
    // raises the volume step by step until targetVol is reached
    Runnable runnable_incr = new Runnable() {
        @Override
        public void run() {
            if (am == null) return;
            am.setStreamVolume(AudioManager.STREAM_MUSIC, (int) cvol, 0);
            float step = (float) targetVol / (alarmFile.incrSeconds * 1000 / IncMilli);
            if (step <= 0.01) step = 0.01f;
            cvol += step;
            if (cvol <= targetVol) start_runnable_incr();
        }
    };
    /**
     * Kept as a float so fractional steps add up between the whole-number volume levels.
     */
    float cvol = 1;
    final int IncMilli = 500; // 0.5sec.
    int targetVol;
    void start_runnable_incr(){
        handler_sound.postDelayed(runnable_incr, IncMilli);
    }
    void stop_runnable_incr(){
        handler_sound.removeCallbacks(runnable_incr);
    }
    AudioManager.OnAudioFocusChangeListener mOnAudioFocusChangeListener;

    /**
     * Saves the music volume and optionally takes audio focus with an empty listener. It then
     * picks a target volume, either ramping to it or setting it directly. Next it starts the
     * player, falling back to the default ringtone, schedules stop_mp after play_seconds, and
     * starts vibration and a wake lock when requested.
     */
    void sound_play(final MyFile0 file){
        if (file.sound_path ==  null) return;
         
        if (am == null) {
            am = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
            // Saved only when am is first obtained, so stop_mp restores the level that was set
            // before the alarm.
            orig_volume_level = am.getStreamVolume(AudioManager.STREAM_MUSIC);
        }
        if ( file.audioFocus ) {
            mOnAudioFocusChangeListener = new AudioManager.OnAudioFocusChangeListener() {
                @Override
                public void onAudioFocusChange(int i) {
                }
            };
            am.requestAudioFocus(mOnAudioFocusChangeListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        }
        Uri uri = get_play_uri();
        if (uri == null) {
            Util.msg(this, R.string.NoSoundFile);
            return;
        }
        int max_volume = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // With a wired headset the headphone setting is used; either value is converted against
        // the stream's maximum volume.
        if ( am.isWiredHeadsetOn() )
            targetVol = Settings.vol_settings2dev(file.volumeHeadphone, max_volume);
        else
            targetVol = Settings.vol_settings2dev(file.volume, max_volume);
        if ( file.incrSeconds > 0 ) {
            // The ramp starts at level 1, and its first step runs 500 ms later.
            final int vol = 1;
            cvol = vol;
            am.setStreamVolume(AudioManager.STREAM_MUSIC, vol, 0);
            start_runnable_incr();
        } else {
            am.setStreamVolume(AudioManager.STREAM_MUSIC, targetVol, 0);
        }
        mp = MediaPlayer.create(this, uri);
        if (mp == null) {
            Util.msg(this, "cannot play " + uri.toString());
            mp = MediaPlayer.create(this, AlarmSvc.get_default_ringtone(this));
            if (mp == null) return;
        }
        // In a folder the file must not loop, so that completion fires and ocl moves on;
        // skip_milli is applied only to a single looping file.
        if (is_folder)
            mp.setOnCompletionListener(ocl);
        else {
            mp.setLooping(true);
            mp.seekTo(file.skip_milli);
        }
        mp.start();
        // This stop runnable is not among the callbacks stop_mp removes.
        handler_sound.postDelayed(new Runnable() {
            @Override
            public void run() {
                AlarmOreoActivity.this.stop_mp();
            }
        }, file.play_seconds*1000);
        if (file.vibrate) {
            if (mVibrator == null) mVibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            // Per Vibrator's pattern format: wait 1 ms, then four 1 s pulses separated by 3 s
            // pauses; -1 means no repeat.
            long[] pattern = {1, 1000, 3000, 1000, 3000, 1000, 3000, 1000};
            mVibrator.vibrate(pattern, -1);
        }
        // The partial wake lock is held only for alarms shorter than 60 s and is released in
        // stop_mp.
        if ( file.play_seconds < 60 ){
            PowerManager pm = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "AndAlarm:WAKE_LOCK");
            wakeLock.acquire();
        }
    }

    private void run_alarm(){
        alarmFile = AlarmSvc.read_myfile(pending_fname, this);
        show_alarm_dialog(alarmFile);
        sound_play(alarmFile);
    }

    void show_alarm_dialog(final MyFile0 file){
        // The legacy keyguard lock is disabled only while the lock screen is showing; stop_mp
        // re-enables it.
        if (file.unlock) {
            KeyguardManager keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
            if (keyguardManager.inKeyguardRestrictedInputMode()) {
                kl = keyguardManager.newKeyguardLock("AndAlarmLock");
                kl.disableKeyguard();
            }
        }

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        top_view = inflater.inflate(R.layout.alarm, null);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            alarm_dialog = new Dialog(this);
        else
            alarm_dialog = new Dialog(this, android.R.style.Theme_NoTitleBar);
        alarm_dialog.setCancelable(false);
        alarm_dialog.setCanceledOnTouchOutside(false);
        alarm_dialog.setContentView(top_view);

        Window window = alarm_dialog.getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();
        if (file.unlock) {
            wlp.flags |=
                    WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                            WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                            WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON;
            if ( Util.is_android8() ){
                wlp.flags |= WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED;
            }
        }
        wlp.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        wlp.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
        // Overlay type on Android 8 and later, system alert type before.
        if ( Util.is_android8() )
            wlp.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        else
            wlp.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        // layout
        DisplayMetrics metrics = this.getResources().getDisplayMetrics();
        // Example for 1080x1920: width 756 is capped to 700 and height is 960, so x = 190 and y =
        // 384, which fits. For 480x320 the height is raised to 300, and y = 64 overflows, so y
        // becomes 20.
        int max_w = metrics.widthPixels;
        int max_h = metrics.heightPixels;
        wlp.width = max_w * 7 / 10;
        if (wlp.width > 700) wlp.width = 700;
        wlp.height = max_h / 2;
        if (wlp.height < 300) wlp.height = 300;
        wlp.gravity =  Gravity.LEFT|Gravity.TOP;
        wlp.x = (max_w-wlp.width)/2;
        wlp.y =  (int)(max_h*0.2);
        if ((wlp.y+wlp.height) > max_h) wlp.y = max_h-wlp.height;
        window.setAttributes(wlp);
        // A failed show is only reported; the views are still wired below.
        try {
            alarm_dialog.show();
        } catch ( Exception e ){
            Util.msg(this, e.getMessage());
        }

        TextView tv_action = top_view.findViewById(R.id.textViewAction);
        textViewClock = top_view.findViewById(R.id.textViewClock);
        tv_action.setText(file.action);
        // 0 means no button is armed.
        click_button = 0;
        start_clock();
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Example: Delay tapped and OK tapped 3 s later schedules the alarm again
                // delay_minutes from now. OK tapped after 6 s, or within 5 ms of arming, or with
                // nothing armed only disarms.
                int id = view.getId();
                long millis;
                switch (id) {
                case R.id.buttonOK:
                    millis = System.currentTimeMillis()-click_time;
                    if (click_button == 0 || millis > 5000 || millis < 5 ) {
                        clear_highlight();
                        return;
                    }
                    Context cxt = view.getContext();
                    if ( click_button == R.id.buttonDelay ) {
                        long nextAlarmMilli = System.currentTimeMillis() + Settings.delay_minutes*60*1000;
                        MyAlarm.start_play_timer(cxt, alarmManager, pending_fname, nextAlarmMilli);
                    } else {
                        // Close reschedules through scan_remind rather than snoozing this file.
                        MyAlarm.scan_remind(cxt, alarmManager);
                    }
                    stop_mp();
                    return;
                case R.id.buttonClose:
                    click_time = System.currentTimeMillis();
                    if (click_button != 0) clear_highlight();
                    click_button = R.id.buttonClose;
                    set_highlight();
                    return;

                case R.id.buttonDelay:
                    click_time = System.currentTimeMillis();
                    if (click_button != 0) clear_highlight();
                    click_button = R.id.buttonDelay;
                    set_highlight();
                    return;
                case R.id.textViewForbidden:
                case R.id.textViewAction:
                case R.id.textViewClock:
                    break;
                }
                // The text views, and any other view, just disarm the pending choice.
                clear_highlight();
                return;
            }
        };
        int[] list = {R.id.buttonOK, R.id.buttonClose, R.id.buttonDelay,
                R.id.textViewForbidden, R.id.textViewAction, R.id.textViewClock};
        for (int idx = 0; idx < list.length; idx++) {
            int id = list[idx];
            View view = top_view.findViewById(id);
            view.setOnClickListener(listener);
            // A long press on any of these views disarms and consumes the event.
            view.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    AlarmOreoActivity.this.clear_highlight();
                    return true;
                }
            });
        }
        // Swallows every key except volume up and down, including Back; together with
        // setCancelable(false), the dialog can close only through its buttons or the timer.
        alarm_dialog.setOnKeyListener(new Dialog.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if ( keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN )
                    return false;
                return true;
            }
        });
    }

    private long click_time;
    private int click_button = 0;

    /**
     * Marks the armed button by turning its text yellow; clear_highlight turns it white again and
     * resets click_button to 0.
     */
    private void set_highlight(){
        if ( top_view == null) return;
        TextView view = (TextView)top_view.findViewById(click_button);
        if (view != null) view.setTextColor(Color.YELLOW);
    }

    private void clear_highlight(){
        if (click_button == 0) return;
        if ( top_view != null ) {
            TextView view = (TextView) top_view.findViewById(click_button);
            if (view != null) view.setTextColor(Color.WHITE);
        }
        click_button = 0;
    }
}
