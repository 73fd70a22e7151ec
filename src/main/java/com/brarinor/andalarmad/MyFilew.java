/*
 * Stores one weekly alarm entry as a five-line text file in the app's "data" directory: the action
 * line, seven hex timestamps, a space-separated flag line, the sound path, and a "GPS:" line.
 * read_file parses that layout back into the inherited fields and into alarms. Along the way it
 * rolls past timestamps forward to their next weekly occurrence and leaves the soonest one in
 * time. write_file emits the same layout, naming a new file with the 'w' prefix that fname_match
 * tests, and del_file removes whatever fullpath read_file or write_file last set.
 */
package com.brarinor.andalarmad;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.format.Time;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.Locale;
import java.util.StringTokenizer;

public class MyFilew extends MyFile0 {
    /**
     * One slot per weekly alarm; 0 marks an unused slot, which read_file skips and write_file
     * still writes as "0".
     */
    long[] alarms = new long[7];
    /**
     * Earliest of the loaded alarms after rolling forward, or null when every slot is 0; only
     * read_file sets it.
     */
    Time time;
    static char prefix_char = 'w';

    MyFilew(Context context) {
        this.context =context;
        each_week = true;
    }
    static boolean fname_match(String fname) {
        // Only the first character is checked, so fname must be non-empty; names built by
        // write_file always start with this prefix.
        return fname.charAt(0) == prefix_char ;
    }

    public static void err_msg(Context context, String title, String msg ) { // note that context should be activity
        new AlertDialog.Builder(context)
                .setTitle(title).setMessage(msg)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).show();
    }
    public void err_msg(String title, String msg) { // note that context should be activity
        MyFilew.err_msg(context, title, msg);
    }


    static String get_dir(Context context) {
        File ofile;
        // getFileStreamPath resolves "data" inside the app's private files directory, and it is
        // used here as a subdirectory holding every entry file.
        String sdDir = context.getFileStreamPath("data").getPath();
        ofile = new File(sdDir);
        if (! ofile.exists() ) {
            boolean ok = ofile.mkdir();
            if (!ok) {
                err_msg(context, "Error", "Cannot Create directory "+sdDir);
                return null;
            }
        }
        return sdDir;
    }

    static String get_full_path(Context context, String fname) {
        return get_dir(context)  + "/" + fname;
    }

    static boolean next_bool(StringTokenizer st) {
        return MyFile.next_bool(st);
    }
    static double next_double(StringTokenizer st) {
        return MyFile.toDouble(st.nextToken());
    }
    static int next_int(StringTokenizer st) {
        return MyFile.toInt(st.nextToken());
    }
    static long next_long(StringTokenizer st) {
        return MyFile.hexToLong(st.nextToken());
    }

    @Override
    public int read_file(String fname) {
        fullpath = get_full_path(context, fname);
        if (fullpath==null)
            return -1;
        File fp = new File(fullpath);
        // A file shorter than 10 bytes is treated as unusable: it is deleted and -1 is returned
        // before any parsing.
        if (fp.length() < 10L  ) {
            fp.delete();
            return -1;
        }
        // Reset so the earliest-alarm search below starts fresh for this file.
        time = null;
        FileInputStream fstream;
        BufferedReader br;
        try {
            fstream = new FileInputStream(fullpath);
            DataInputStream in = new DataInputStream(fstream);
            br = new BufferedReader(new InputStreamReader(in));

            action = br.readLine();
            if (action.length()==0) {
                br.close();
                return -1; // ill contents
            }
            Time tmp_time = new Time(Time.getCurrentTimezone());
            String cont_alarm = br.readLine();
            // Seven space-separated hex tokens, in the order write_file wrote them.
            StringTokenizer st = new StringTokenizer(cont_alarm, " ");

            for(int i=0; i<alarms.length; i++) {
                long alarm = next_long(st);
                if (alarm!=0) {
                    tmp_time.set(alarm);
                    long tstamp = alarm;
                    Time t1 = new Time(Time.getCurrentTimezone());
                    // Future timestamps are kept unchanged; only past ones are moved.
                    if (tstamp > System.currentTimeMillis() ) {
                        t1.set(tstamp);
                    }
                    else {
                        // move a past alarm to its next occurrence on the same weekday
                        Time t2 = EditEnt.get_today();
                        // Example: a stored Monday 07:30 alarm with t2 on Wednesday 09:00 gives
                        // weekDay 1 - 3 = -2, so 7 is added and the alarm moves 5 days ahead to
                        // next Monday 07:30; the same weekday at an equal or earlier hour:minute
                        // also wraps to next week.
                        int day_diff = tmp_time.weekDay - t2.weekDay;
                        if (day_diff < 0 || (day_diff==0 && (
                                tmp_time.hour < t2.hour ||
                                        tmp_time.hour == t2.hour && (
                                                tmp_time.minute < t2.minute ||
                                                        tmp_time.minute == t2.minute
                                        )))) {
                            day_diff += 7;
                        }
                        EditEnt.add_n_day(t2, day_diff);
                        // Only the date comes from t2; hour and minute come from the stored alarm
                        // with seconds zeroed, and normalize repairs any overflowed fields.
                        t1.year = t2.year;  t1.month = t2.month;  t1.monthDay = t2.monthDay;
                        t1.hour = tmp_time.hour; t1.minute = tmp_time.minute; t1.second = 0;
                        t1.normalize(false /* ignore isDst */);
                    }
                    alarms[i] = t1.toMillis(false /* ignore isDst */);
                    // Keeps time at the minimum of the rolled-forward alarms.
                    if (time==null || alarms[i] < time.toMillis(false))
                    {
                        if (time==null)
                            time = new Time(Time.getCurrentTimezone());
                        time.set(t1);
                    }
                }
            }
            String cont_flags = br.readLine();
            st = new StringTokenizer(cont_flags, " ");
            // The first six flag tokens must be present, since nextToken is called without a
            // hasMoreTokens check.
            holiday_off = next_bool(st);
            vibrate = next_bool(st);
            audioFocus = next_bool(st);
            volume = next_int(st);
            volumeHeadphone = next_int(st);
            play_seconds = next_int(st);
            // unlock defaults to true when its token is absent, while skip_milli, shuffle and
            // incrSeconds keep their current values when theirs are absent.
            if (st.hasMoreTokens())
                unlock = next_bool(st);
            else
                unlock = true;
            if (st.hasMoreTokens())
                skip_milli = next_int(st);
            if (st.hasMoreTokens())
                shuffle = next_bool(st);
            if (st.hasMoreTokens())
                incrSeconds = next_int(st);

            sound_path = br.readLine();

            // The GPS line is optional; commas are also delimiters, and the first token is the
            // "GPS:" label that write_file writes.
            String cont_gps = br.readLine();
            if (cont_gps!=null && cont_gps.length()>0) {
                st = new StringTokenizer(cont_gps, " ,");
                st.nextToken(); // skip
                gps_enabled = next_bool(st);
                NEla = next_double(st); NElo = next_double(st); SWla = next_double(st); SWlo = next_double(st);
            }

            // Example: an earliest alarm on May 5 gives tmp " 5/5 " (month is zero-based, hence
            // +1); if Settings.holidays contains it, time moves a week later while alarms keep
            // their dates.
            if (holiday_off) {
                String tmp = String.format(" %d/%d ", time.month + 1, time.monthDay);
                if (Settings.holidays.indexOf(tmp) >= 0) {
                    EditEnt.add_n_day(time, 7);
                }
            }

            br.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // 0 is returned even after an IOException was caught above; only the length and
        // empty-action checks give -1.
        return 0;
    }

    /**
     * A failing line shows its own dialog and writing continues with the next line.
     */
    private void write_str(BufferedWriter out, String str) {
        try {
            out.write(str);
            out.newLine();
        } catch (IOException e) {
            err_msg("Error", fullpath + " " + e.getMessage());
            e.printStackTrace();
        }
    }
    String DS(double dbl) {  // double to String
        // Values within 1e-10 of zero are written as "0"; others get six decimals under
        // Locale.ENGLISH so the separator is '.', because a locale comma would be split by
        // read_file's " ," tokenizer.
        if (Math.abs(dbl) <0.0000000001)
            return "0";
        return String.format(Locale.ENGLISH, "%.6f", dbl);
    }

    public int write_file() {
        // The first save builds a new name: "w" followed by the current epoch milliseconds in hex,
        // so fname_match recognises it.
        if (fullpath == null) {
            fullpath = get_dir(context)+"/";
            fullpath += prefix_char;
            fullpath += Long.toString( System.currentTimeMillis(), 16);
        }

        try {
            FileOutputStream fstream = new FileOutputStream(fullpath);
            DataOutputStream ds = new DataOutputStream(fstream);
            BufferedWriter out = new BufferedWriter(new OutputStreamWriter(ds));
            write_str(out, action);
            String ss = "";
            // Each alarm is written in base 16 followed by a space, giving the seven tokens
            // read_file expects.
            for (int i=0; i<alarms.length; i++)
                ss = ss + Long.toString(alarms[i], 16) + " ";
            write_str(out, ss);
            // Token order must match read_file's sequence of next_* calls exactly.
            ss = tf(holiday_off) + " " +tf(vibrate) + " " + tf(audioFocus) + " "
                    +volume+" "+volumeHeadphone+" "+play_seconds+" "+tf(unlock)+" "+skip_milli+" "+tf(shuffle)+ " "+incrSeconds;
            write_str(out, ss);
            write_str(out, sound_path);
            // The last line has no newline, and read_file never reads the trailing "0".
            ss = "GPS: "+tf(gps_enabled)+" "+DS(NEla)+" "+DS(NElo)+" "+DS(SWla)+" "+DS(SWlo)+" 0";
            out.write(ss);
            // Closing flushes the BufferedWriter; without it buffered lines may never reach the
            // file.
            out.close(); // to write to file
        }
        catch (FileNotFoundException e) {
            err_msg("Error", fullpath+" "+e.getMessage());
            e.printStackTrace();
        } catch (IOException e) {
            err_msg("Error", fullpath+" "+e.getMessage());
            e.printStackTrace();
        }
        return 0;
    }
    public void del_file()
    {
        // fullpath must already be set by read_file or write_file.
        File fp = new File(fullpath);
        fp.delete();
    }
    String tf(boolean flag) {
        return flag ? "t" : "f";
    }
}
