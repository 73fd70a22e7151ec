/*
 * Fields common to both reminder record kinds: path, action, playback settings and GPS area. Each
 * subclass fills them from its own file layout in read_file.
 */
package com.brarinor.andalarmad;

import android.content.Context;

public abstract class MyFile0 {
    Context context;
    String fullpath;
    String action;
    int duration;
    boolean each_week;
    boolean holiday_off;
    boolean vibrate;
    boolean audioFocus;
    int volume;
    int volumeHeadphone;
    int play_seconds;
    boolean unlock;
    int incrSeconds;
    int skip_milli;
    boolean shuffle;
    String sound_path;
    boolean gps_enabled;
    double  NEla;
    double  NElo;
    double  SWla;
    double  SWlo;

    abstract int read_file(String fname);
}
