/*
 * Runs one alarm firing. onStartCommand takes the file name extra, and run_alarm reads that alarm
 * file. It then either plays at once or first waits for a location fix inside the file's latitude
 * and longitude box. Playing posts a notification. On newer platforms it then hands off to an
 * activity; otherwise it shows an overlay dialog and plays sound, with an optional volume ramp,
 * vibration and wake lock. stop_mp undoes all of this and stops the service; it runs from the play
 * timeout or from a confirmed dialog button. The static current_gps holds the single instance
 * waiting on location, so a new location alarm cancels the previous wait.
 */
package com.brarinor.andalarmad;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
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

public class AlarmSvc extends Service implements LocationListener {
    /**
     * One fixed notification id for both notify and cancel, so each new notification replaces the
     * one before it.
     */
    private static int NOTIFICATION = R.string.local_service_started;

    NotificationManager mNM;

    Dialog alarm_dialog;
    KeyguardManager.KeyguardLock kl;
    PowerManager.WakeLock wakeLock;
    View top_view;

    MyFile0    f;
    MediaPlayer mp;
    Vibrator    mVibrator;
    TextView    textViewClock;
    AudioManager am;
    /**
     * Position of the next file for sequential folder play; get_play_uri advances it modulo the
     * list length.
     */
    int seq_play_idx;
    AlarmManager alarmManager;
    Handler handler_sound = new Handler();
    AudioManager.OnAudioFocusChangeListener mOnAudioFocusChangeListener;
    Settings settings;
    /**
     * Set once get_play_uri finds a sound list in a directory; it makes playback chain through the
     * completion listener instead of looping one file.
     */
    boolean is_folder;
    String pending_fname;

    int targetVol;
    /**
     * -1 means no user level has been saved yet; stop_mp restores the stream volume only when this
     * is 0 or more.
     */
    int orig_volume_level = -1;

    public AlarmSvc() {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The system redelivers a null intent when it restarts a sticky service, so there is no
        // alarm to run and the service just stays sticky.
        if (intent == null) return Service.START_STICKY;
        settings = new Settings(this);


        alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        String fname = intent.getStringExtra(MyAlarm.FNAME);
        // With no file name there is no alarm file to read, so the service ends and is not
        // restarted.
        if (fname == null) {
            stopSelf();
            return Service.START_NOT_STICKY;
        }
        pending_fname = fname;
        run_alarm();
        return Service.START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    // 時刻表示
    private void disp_clock() {
        // The hour is changed to 12-hour form on this Time object: hour 0 becomes 12 am, 12 stays
        // 12 pm, and 13 becomes 1 pm.
        Time today = EditEnt.get_today();
        DateFormatSymbols   dfs = new DateFormatSymbols(Locale.getDefault());
        String[] weekNames = dfs.getShortWeekdays(); //曜日の配列

        String ampm = "am";
        if (today.hour >= 12) ampm = "pm";
        if (today.hour > 12) today.hour -= 12;
        else if (today.hour == 0) today.hour = 12;

        // getShortWeekdays is indexed from Calendar.SUNDAY (1), while Time.weekDay counts from 0,
        // so Sunday (0) reads index 1; an out-of-range day falls back to index 1.
        if (today.weekDay +1 >= weekNames.length) today.weekDay = 1;
        // Time.month is 0-based, hence month+1.
        String msg = String.format("%s %d/%d %d:%02d %s", weekNames[today.weekDay +1], today.month+1, today.monthDay, today.hour, today.minute, ampm);
        if (textViewClock != null) textViewClock.setText(msg);
    }

    Runnable clockrunnable;
    Handler  handler_clock;

    /**
     * Redraws now and posts itself again 60 s later on a fresh Handler, so the display is
     * refreshed once a minute counted from when the dialog opened. Only the latest runnable is
     * ever pending, and it is the one stop_clock removes.
     */
    private void start_clock() {
        disp_clock();
        handler_clock = new Handler();
        clockrunnable = new Runnable() { public void run() { start_clock(); }};
        handler_clock.postDelayed(clockrunnable, 60 * 1000);
    }
    private void stop_clock() {
        if (handler_clock != null && clockrunnable != null) handler_clock.removeCallbacks(clockrunnable);
        clockrunnable = null;
        handler_clock = null;
        // Clearing the view makes any later disp_clock write nothing.
        textViewClock = null;
    }

    // GPSロケーション

    static  AlarmSvc current_gps; // GPS使用中 現在有効なもの１つのみ
    /**
     * Non-null only while this instance waits for a fix; clear_gps treats it as the "waiting"
     * flag.
     */
    private LocationManager locationManager;
    private Runnable        gpsRunnable;
    Handler handler_gps;

    /**
     * Returns early when nothing is registered, so it can be called more than once.
     */
    void clear_gps() {
        if (locationManager == null) return;
        locationManager.removeUpdates(this);
        locationManager = null;
        if (gpsRunnable != null) {
            handler_gps.removeCallbacks(gpsRunnable);
            gpsRunnable = null;
        }
        handler_gps = null;
    }

    private void showNotification(String message) {
        if (mNM == null) mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Tapping the notification opens the activity class chosen for this file name. CLEAR_TOP
        // with SINGLE_TOP reuses an existing instance instead of stacking a new one.
        Intent mainintent = new Intent(this, MainActivity.getFnameCls(pending_fname));
        mainintent.putExtra(EditEnt.FNAME_INTENT, pending_fname);
        mainintent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pintent = null;
        // From Android 12 a PendingIntent must declare mutability, so IMMUTABLE is added there.
        if (Util.is_android12()) pintent = PendingIntent.getActivity(this, 0, mainintent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        else pintent = PendingIntent.getActivity(this, 0, mainintent, PendingIntent.FLAG_UPDATE_CURRENT);
        Notification n = null;
        // From Android 8 a notification needs a channel. It is created at low importance with no
        // sound, so the audible alarm comes only from this service's player.
        if (Util.is_android8()) {
            int importance = NotificationManager.IMPORTANCE_LOW;
            String channel_id = "my_channel_01";
            NotificationChannel channel = new NotificationChannel(channel_id, "AndAlarm", importance);
            channel.setDescription("AndAlarm");
            channel.setSound(null, null);
            mNM.createNotificationChannel(channel);
            Notification.Builder builder = new Notification.Builder(this);
            n = builder.setContentTitle(message).setContentText(message)
                    .setAutoCancel(true).setContentIntent(pintent).setChannelId(channel_id)
                    .setLights(Color.YELLOW, 1000, 3000)
                    .setSmallIcon(R.drawable.ic_launcher).build();
        } else {
            Notification.Builder builder = new Notification.Builder(this);
            n = builder.setContentTitle(message).setContentText(message)
                    .setAutoCancel(true).setContentIntent(pintent)
                    .setLights(Color.YELLOW, 1000, 3000)
                    .setSmallIcon(R.drawable.ic_launcher)
                    .build();
        }
        n.flags |= Notification.FLAG_SHOW_LIGHTS;
        // Clearing defaults stops the system's default sound, vibration and lights, leaving the
        // explicit yellow light from setLights.
        n.defaults = 0;
        mNM.notify(NOTIFICATION, n);
    }

    /**
     * Static so callers without this service instance can cancel by the shared id.
     */
    public static void clear_notification(NotificationManager notificationManager) {
        if (notificationManager == null) return;
        notificationManager.cancel(NOTIFICATION);
    }

    // 音量を段階的に targetVol まで上げる
    Runnable runnable_incr = new Runnable() {
        // Each tick sets the stream to the integer part of cvol, then adds targetVol divided by
        // the tick count. For example, targetVol 10 and incrSeconds 30 give 30000/500 = 60 ticks
        // and a step of about 0.167, so the stream reaches 10 after about 30 s. The step never
        // drops below 0.01, and rescheduling ends once cvol passes targetVol.
        public void run() {
            if (am == null) return;
            am.setStreamVolume(AudioManager.STREAM_MUSIC, (int) cvol, 0);
            float step = (float) targetVol / (f.incrSeconds * 1000 / IncMilli);
            if (step <= 0.01) step = 0.01f;
            cvol += step;
            if (cvol <= targetVol) start_runnable_incr();
        }
    };
    final int IncMilli = 500; // ミリ秒

    /**
     * A float, so fractional steps add up between ticks.
     */
    float cvol = 1.0f;
    /**
     * This is the single teardown point. Every step checks for null, so a second call after the
     * play timeout or a button press does nothing harmful.
     */
    private void stop_mp() {

        if (wakeLock != null) {
            wakeLock.release();
            wakeLock = null;
        }
        stop_clock();
        stop_runnable_incr();
        if (mp != null) {
            mp.stop();
            mp.release();
            mp = null;
        }
        // Focus release and volume restore both use am, so they must come before am is cleared
        // below.
        if (mOnAudioFocusChangeListener != null) {
            am.abandonAudioFocus(mOnAudioFocusChangeListener);
            mOnAudioFocusChangeListener = null;
        }
        if (orig_volume_level >= 0 && am != null)  am.setStreamVolume(AudioManager.STREAM_MUSIC, orig_volume_level, 0);
        am = null;
        if (mVibrator != null) {
            mVibrator.cancel();
            mVibrator = null;
        }
        if (alarm_dialog != null) {
            // With top_view null, set_highlight and clear_highlight stop touching views.
            top_view = null;
            alarm_dialog.cancel();
            alarm_dialog = null;
        }
        if (kl != null) {
            kl.reenableKeyguard();
            kl = null;
        }
        mNM = null;
        stopSelf();
    }

    /**
     * Stops the previous instance's location wait and ends that service before another instance
     * takes over.
     */
    static void clear_current_gps() {
        if (current_gps == null) return;
        current_gps.clear_gps();
        current_gps.stopSelf();
        current_gps = null;
    }
    MediaPlayer.OnCompletionListener ocl = new MediaPlayer.OnCompletionListener(){
        // When a folder track ends, it releases that player and picks the next file, shuffled or
        // sequential. If the player cannot be built, it tries the default ringtone, and if that
        // fails too it stays silent. Each new player gets this same listener, so the chain runs
        // until stop_mp.
        public void onCompletion(MediaPlayer m) {
            m.release();
            Uri uri = get_play_uri();
            mp = MediaPlayer.create(AlarmSvc.this, uri);
            if (mp == null) {
                Uri def_uri = get_default_ringtone(AlarmSvc.this);
                mp = MediaPlayer.create(AlarmSvc.this, def_uri);
            }
            if (mp == null) return;
            mp.setOnCompletionListener(ocl);
            mp.start();
        }
    };
    Uri get_play_uri() {
        Uri uri;
        // A local path may be a file or a folder. A folder with no sound list, or a missing file,
        // falls back to the default ringtone. A content path is used only if it is a valid URL.
        if (!PlaySettings.is_content_path(f.sound_path)) {
            File f1 = new File(f.sound_path);
            if (f1.isDirectory()) {
                File[] fs = PlaySettings.get_sound_list(f1);
                if (fs != null) {
                    is_folder = true;
                    if (f.shuffle) f1 = PlaySettings.get_rand_file(fs);
                    else {
                        f1 = PlaySettings.get_seq_file(fs, seq_play_idx);
                        // Example: with 3 files and index 2, this plays the third file and wraps
                        // the index to 0.
                        seq_play_idx = (seq_play_idx +1) % fs.length;
                    }
                }
                else f1 = null;
            }
            if (f1 == null || !f1.exists()) uri = get_default_ringtone(this);
            else uri = Uri.fromFile(f1);
        }
        else {
            if (URLUtil.isValidUrl(f.sound_path)) {
                uri = Uri.parse(f.sound_path);
            }
            else uri = get_default_ringtone(this);
        }
        return uri;
    }

    void start_runnable_incr() {
        handler_sound.postDelayed(runnable_incr, IncMilli);
    }

    void stop_runnable_incr() {
        handler_sound.removeCallbacks(runnable_incr);
    }

    void sound_play(MyFile0 f) {
        if (f.sound_path == null) return;
        if (current_gps == this) current_gps = null; // its wait is over; this service plays on

        // The user's volume is saved only when am is first obtained, so a later call can't
        // overwrite it with the alarm level.
        if (am == null) {
            am = (AudioManager) getSystemService(AUDIO_SERVICE);
            orig_volume_level = am.getStreamVolume(AudioManager.STREAM_MUSIC);
        }
        if (f.audioFocus) {
            // The listener ignores focus changes; the request only asks other players to give way.
            mOnAudioFocusChangeListener = new AudioManager.OnAudioFocusChangeListener() {
                public void onAudioFocusChange(int focusChange) {}
            };
            am.requestAudioFocus(mOnAudioFocusChangeListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        }

        Uri uri = get_play_uri();
        // getActualDefaultRingtoneUri can return null when no default ringtone is set, so a
        // fallback can still leave nothing to play.
        if (uri == null) {
            Util.msg(this, R.string.NoSoundFile); // 鳴らすものがない
            return;
        }
        int max_vol = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // The headphone volume setting applies when a wired headset is plugged in; both settings
        // are scaled to the device maximum.
        if (am.isWiredHeadsetOn()) targetVol = Settings.vol_settings2dev(f.volumeHeadphone, max_vol);
        else       targetVol = Settings.vol_settings2dev(f.volume, max_vol);
        if (f.incrSeconds > 0) {
            // The ramp starts from level 1, not silence, and runnable_incr climbs from there.
            cvol =  1.0f;
            am.setStreamVolume(AudioManager.STREAM_MUSIC, (int) cvol, 0);
            start_runnable_incr();
        }
        else {
            am.setStreamVolume(AudioManager.STREAM_MUSIC, targetVol, 0);
        }
        mp = MediaPlayer.create(this, uri);

        if(mp == null){
            Util.msg(this,"cannot play " + uri.toString());
            return;
        }

        // Folder playback chains files through ocl. A single file loops, starting at skip_milli.
        if (is_folder) mp.setOnCompletionListener(ocl);
        else {
            mp.setLooping(true);
            mp.seekTo(f.skip_milli);
        }
        mp.start();
        // Ends everything after play_seconds, e.g. 30 gives 30000 ms. This runnable is separate
        // from the ramp, so stop_runnable_incr does not remove it, and stop_mp may run again when
        // it fires.
        handler_sound.postDelayed(new Runnable() {
            public void run() {
                stop_mp();
            }
        }, f.play_seconds * 1000);

        if (f.vibrate) {
            if (mVibrator == null) mVibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
            // First value is the delay, then on/off pairs: a 1 ms wait, then four 1 s buzzes with
            // 3 s gaps; -1 means no repeat.
            long[] pattern = {1, 1000, 3000, 1000, 3000, 1000, 3000, 1000};
            mVibrator.vibrate(pattern, -1);
        }
        // A partial wake lock is taken only for plays shorter than 60 s, and stop_mp releases it.
        if (f.play_seconds < 60) {
            PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,"AndAlarm:WAKE_LOCK");
            wakeLock.acquire();
        }
    }

    public static Uri get_default_ringtone(Context ctx) {
        return RingtoneManager.getActualDefaultRingtoneUri(ctx, RingtoneManager.TYPE_RINGTONE);
    }

    private void play_sound_sub() {
        // Posts a notification unless this is a weekly alarm and weekly notifications are turned
        // off.
        if (!f.each_week || Settings.notify_weekly) showNotification(f.action);// 設定により通知のオンオフ

        // On 8.1 and later the activity takes over, getting the file name, and this service stops
        // without playing anything itself.
        if (Util.is_android81()) {
            Intent alarmIntent = new Intent(this, AlarmOreoActivity.class);
            alarmIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            alarmIntent.putExtra(MyAlarm.FNAME, pending_fname);
            startActivity(alarmIntent);
            stopSelf();
        }
        else {
            // The dialog is shown before playback starts, so the clock view exists for
            // start_clock.
            show_alarm_dialog(f);
            sound_play(f);
        }
    }
    /**
     * Picks the file class by testing the name patterns in order; MyFile is the fallback.
     */
    static MyFile0 read_myfile(String fname, Context context) {
        MyFile0 f;
        if (MyFilew.fname_match(fname)) f = new MyFilew(context);
        else if (MyFileM.fname_match(fname)) f = new MyFileM(context);
        else f = new MyFile(context);
        f.read_file(fname);
        return f;
    }

    @Override
    public void onLocationChanged(Location loc) {
        double lat = loc.getLatitude();
        double lon = loc.getLongitude();
        if (lat < f.SWla) return; // 対象外 SWlat より南
        if (lat > f.NEla) return; // 対象外
        if (lon < f.SWlo) return; // 対象外
        if (lon > f.NElo) return; // 対象外
        clear_gps();
        play_sound_sub();
    }

    private void run_alarm() {
        f = read_myfile(pending_fname, this);
        if (!f.gps_enabled) {
            play_sound_sub();
            return;
        }
        // Any earlier waiting instance is cleared before this one registers as the single
        // current_gps.
        clear_current_gps();
        current_gps = this;
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        // On Android 6 and later, if neither fine nor coarse location is granted, it only posts a
        // notification and registers no updates.
        if (Util.is_android6()
                && checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            showNotification(Util.Rstr(this, R.string.CheckGPSPermission));
            return;
        }
        // Both network and GPS providers report, at most every 10 s and after 20 m of movement,
        // into onLocationChanged.
        locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 10000, 20, this);
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 10000, 20, this);
        handler_gps = new Handler();
        gpsRunnable = new Runnable() { public void run() {
            gpsRunnable = null;
            clear_gps();
            stopSelf();
        }};
        // Stops waiting after one hour (60*60*1000 = 3,600,000 ms) if no fix inside the box
        // arrives.
        handler_gps.postDelayed(gpsRunnable, 60 * 60 * 1000); // GPS未取得のクリアタイマ
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    void show_alarm_dialog(MyFile0 f) {
        if (f.unlock) { // 画面ロック
            KeyguardManager km = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
            // The keyguard is disabled only when it is actually locked; stop_mp re-enables it
            // through kl.
            if (km.inKeyguardRestrictedInputMode()) {
                kl    = km.newKeyguardLock("AndAlarmLock");
                kl.disableKeyguard();
            }
        }

        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        top_view = inflater.inflate(R.layout.alarm, null);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) alarm_dialog = new Dialog(this);
        else alarm_dialog = new Dialog(this, android.R.style.Theme_NoTitleBar);

        alarm_dialog.setCancelable(false);
        alarm_dialog.setCanceledOnTouchOutside(false);

        alarm_dialog.setContentView(top_view);

        Window window = alarm_dialog.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();

        if (f.unlock) { // ロック状態でも表示させる。
            lp.flags |= (WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON + WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON + WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
            if (Util.is_android8()) lp.flags |= WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED;
        }

        lp.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        lp.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
        // Overlay window types let this Service show a dialog without an activity; the choice
        // follows the platform version.
        lp.type = Util.is_android8() ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        int width = metrics.widthPixels;
        int height = metrics.heightPixels;
        // Example on a 1080x1920 screen: width 756, capped to 700; height 960; x = (1080-700)/2 =
        // 190; y = 384, and 384+960 fits within 1920, so y stays.
        lp.width = width * 7 / 10;    // ディスプレイサイズの7割
        if (lp.width > 700)  lp.width = 700;
        lp.height = height / 2;
        if (lp.height < 300) lp.height = 300;
        lp.gravity = Gravity.LEFT | Gravity.TOP;
        lp.x = (width - lp.width) / 2;
        lp.y = (int) (height * 0.2);
        if (lp.y + lp.height > height) lp.y = height - lp.height;
        window.setAttributes(lp);

        try {
            // If showing fails, the error text is shown as a message and the views are still wired
            // below.
            alarm_dialog.show();
        }
        catch (Exception ex) {
            Util.msg(this, ex.getMessage());
        }
        TextView tv = (TextView) top_view.findViewById(R.id.textViewAction);
        textViewClock =  (TextView) top_view.findViewById(R.id.textViewClock);
        tv.setText(f.action);

        // Starts with nothing selected, so OK alone does nothing.
        click_button = 0;
        start_clock();

        int[] ids = {R.id.buttonOK, R.id.buttonClose, R.id.buttonDelay, R.id.textViewForbidden, R.id.textViewAction, R.id.textViewClock };
        // Two-step confirm. Tapping Close or Delay selects it, highlighted and time-stamped; OK
        // then commits only 5 ms to 5000 ms later. OK with no selection, or outside that window,
        // just clears the selection. Delay reschedules this file delay_minutes from now, and Close
        // rescans the reminders; both cancel the notification and stop everything.
        View.OnClickListener listener = (View v) -> {
            switch (v.getId()) {
                case R.id.buttonOK:
                    long elps = System.currentTimeMillis() - click_time;
                    if (click_button == 0) clear_highlight(); // この場合はどのみち無視
                    else if (elps > 5000 || elps < 5)  clear_highlight(); // ロングクリックの後も
                    else { // via short click
                        Context ctx = v.getContext();
                        if (click_button == R.id.buttonDelay) {
                            long waketime = System.currentTimeMillis() + Settings.delay_minutes * 60 * 1000;
                            MyAlarm.start_play_timer(ctx, alarmManager, pending_fname, waketime);
                        } else {
                            MyAlarm.scan_remind(ctx, alarmManager);
                        }
                        clear_notification(mNM);
                        stop_mp();
                    }
                    break;
                case R.id.buttonClose:
                    click_time = System.currentTimeMillis();
                    if (click_button != 0) clear_highlight();
                    click_button = R.id.buttonClose;
                    set_highlight();
                    break;
                case R.id.buttonDelay:
                    click_time = System.currentTimeMillis();
                    if (click_button != 0) clear_highlight();
                    click_button = R.id.buttonDelay;
                    set_highlight();
                    break;
                case R.id.textViewForbidden:
                case R.id.textViewAction:
                case R.id.textViewClock:
                    clear_highlight();
                    break;
            }
        };
        // Every listed view shares the click handler. A long click on any of them clears the
        // selection and consumes the event.
        for (int i = 0; i < ids.length; ++i) {
            View button = top_view.findViewById(ids[i]);
            button.setOnClickListener(listener);
            button.setOnLongClickListener(new View.OnLongClickListener() {
                public boolean onLongClick(View v) {
                    clear_highlight();
                    return true;
                }
            });
        }
        alarm_dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {

                // Volume keys are passed through; every other key, Back included, is consumed so
                // the dialog can't be dismissed by a key.
                if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) return false;
                else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) return false;
                return true;
            }
        });
    }
    private long click_time;
    /**
     * The selected button's view id, or 0 for none; the highlight helpers also use it to find the
     * view to recolor.
     */
    private int click_button =0;
    private void set_highlight() {
        if (top_view == null) return;
        TextView tv = (TextView) top_view.findViewById(click_button);
        if (tv != null) tv.setTextColor(Color.YELLOW); // highlight yellow
    }
    private void clear_highlight() {
        // Returns early with nothing selected; otherwise it restores the selected view to white
        // and resets the selection to 0.
        if (click_button == 0) return;
        if (top_view != null) {
            TextView tv = (TextView) top_view.findViewById(click_button);
            if (tv != null) tv.setTextColor(Color.WHITE); // white
        }
        click_button =0;
    }
}
