/*
 * Keeps one reminder per file and converts it to and from its fields. The file name is the
 * reminder time as hexadecimal milliseconds, prefixed with W when it repeats weekly. The content
 * holds, line by line: the action, duration, three alarm offsets, a flag and volume line, the
 * sound path and a GPS area line. read_file sets fullpath, time, millis and the inherited fields,
 * moving a past weekly entry to its next occurrence. write_file stores the fields under a name
 * built from time, and del_file removes the file last read.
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

public class MyFile extends MyFile0 {
    /**
     * Trigger time: the time the file name gives, or for a past weekly entry its next occurrence.
     */
    long millis;
    Time time;
    /**
     * Minutes before the trigger at which to ring; 0 marks an unused slot.
     */
    int[] alarms = new int[3];

    MyFile(Context ctx) {
        context = ctx;
    }

    /**
     * The dialog's only button just closes it.
     */
    public static void err_msg(Context context, String title, String text) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(text)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .show();
    }

    public void err_msg(String title, String text) {
        err_msg(context, title, text);
    }

    /**
     * Returns the "data" directory under the app's private files area, created on first use; if it
     * can't be created, an error is shown and null returned.
     */
    static String get_dir(Context context) {
        File fpath = context.getFileStreamPath("data");
        String dpath = fpath.getPath();
        File dir_f = new File(dpath );
        if (!dir_f.exists()) {
            if(!dir_f.mkdir()) {
                err_msg(context, "Error", "Cannot Create directory " + dpath);
                return null;
            }
        }
        return dpath;
    }

    String get_full_path(String fname) {
        String dir = get_dir(context);
        return dir + "/" + fname;
    }

    /**
     * Only the token "t" is true; any other token, or none, gives false.
     */
    static boolean next_bool(StringTokenizer tok)
    {
        if (!tok.hasMoreTokens()) {
            return false;
        }
        String val = tok.nextToken();
        return val.equals("t");
    }

    /**
     * Any parse failure, including a null string, yields 0; toInt and hexToLong follow the same
     * rule.
     */
    static double toDouble(String sval) {
        try {
            return Double.parseDouble(sval);
        } catch (Exception e) {
        }
        return 0;
    }

    private double next_double(StringTokenizer tok) {
        if (!tok.hasMoreTokens()) {
            return 0;
        }
        String buf = tok.nextToken();
        return toDouble(buf);
    }

    static int toInt(String sval) {
        try {
            return Integer.parseInt(sval);
        } catch (Exception e) {
        }
        return 0;
    }

    /**
     * Used on file names, so an unreadable name gives 0, the epoch.
     */
    static long hexToLong(String sval) {
        try {
            return Long.parseLong(sval, 16);
        } catch (Exception e) {
        }
        return 0;
    }

    private int next_int(StringTokenizer tok) {
        if (!tok.hasMoreTokens()) {
            return 0;
        }
        String val = tok.nextToken();
        return toInt(val);
    }

    @Override
    public int read_file(String fname) {
        fullpath = get_full_path(fname);
        if (fullpath == null) {
            return -1;
        }
        File file = new File(fullpath);
        // Files under 10 bytes can't hold a record and are deleted.
        if (file.length() < 10) {
            file.delete();
            return -1;
        }

        time = new Time(Time.getCurrentTimezone());
        if (fname.charAt(0) == 'W') {
            fname = fname.substring(1);
            each_week = true;
        } else {
            each_week = false;
        }
        long fval = hexToLong(fname);
        time.set(fval);

        time.normalize(false);
        long now = System.currentTimeMillis();
        // d is the day offset from today to the stored weekday, moved to next week when that day
        // is today and its hour:minute is not later than now. Example: stored Tuesday 07:30
        // (weekDay 2), today Thursday 09:00 (4): d = -2, plus 7 is 5, so next Tuesday.
        if (each_week && now > fval) {
            Time today = EditEnt.get_today();
            int d = time.weekDay - today.weekDay;
            if (d < 0 ||
                (d == 0 &&
                    (time.hour < today.hour ||
                     time.hour == today.hour &&
                       (time.minute < today.minute ||
                        time.minute == today.minute)))
                ) {
                d += 7;
            }
            EditEnt.add_n_day(today, d);
            // The date is rebuilt as a YYYYMMDDTHHMMSS string with seconds 00 and parsed, so only
            // the date moves while hour and minute stay.
            String date = String.format("%d%02d%02dT%02d%02d00",
                    today.year, today.month+1, today.monthDay,
                    time.hour, time.minute);
            time.parse(date);
            time.normalize(false);
        }
        millis = time.toMillis(false);

        try {
            FileInputStream fis = new FileInputStream(fullpath);
            DataInputStream in = new DataInputStream(fis);
            BufferedReader br = new BufferedReader(new InputStreamReader(in));
            action = br.readLine();
            // A record with an empty first line counts as unreadable.
            if (action.length() == 0) {
                br.close();
                action = "";
                return -1;
            }
            {
                String buf = br.readLine();
                duration = toInt(buf);
            }
            {
                // Offsets missing from the line read as 0.
                String alarm_params = br.readLine();
                StringTokenizer tok = new StringTokenizer(alarm_params, " ");
                for (int i=0; i<alarms.length; i++) {
                    alarms[i] = next_int(tok);
                }
            }
            {
                String params = br.readLine();
                StringTokenizer tok = new StringTokenizer(params, " ");
                holiday_off = next_bool(tok);
                vibrate = next_bool(tok);
                audioFocus = next_bool(tok);
                volume = next_int(tok);
                volumeHeadphone = next_int(tok);
                play_seconds = next_int(tok);
                // Shorter flag lines stop after play_seconds. unlock then defaults to true, while
                // skip_milli, shuffle and incrSeconds are set only when their tokens are present.
                if (tok.hasMoreTokens()) {
                    unlock = next_bool(tok);
                } else {
                    unlock = true;
                }
                if (tok.hasMoreTokens()) {
                    skip_milli = next_int(tok);
                }
                if (tok.hasMoreTokens()) {
                    shuffle = next_bool(tok);
                }
                if (tok.hasMoreTokens()) {
                    incrSeconds = next_int(tok);
                }
            }
            sound_path = br.readLine();
            {
                String buf = br.readLine();
                // The trailing 0 that write_file appends is never read.
                if (buf !=null && buf.length() > 0) {
                    // GPS Area (len 0 if not set)
                    StringTokenizer st = new StringTokenizer(buf, " ,");
                    st.nextToken();  // GPS:
                    gps_enabled = next_bool(st);
                    NEla = next_double(st);  // Area NE La
                    NElo = next_double(st);  // Area NE Lo
                    SWla = next_double(st);  // Area SW La
                    SWlo = next_double(st);  // Area SW Lo
                }
            }
            br.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return 0;
    }

    private void write_str(BufferedWriter bw, String vstr) {
        try {
            bw.write(vstr);
            bw.newLine();
        } catch (IOException e) {
            err_msg("Error", fullpath + " " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Six decimals in the English locale keep '.' as the separator that parseDouble needs;
     * magnitudes under 1e-10 become "0". Example: 35.6 gives "35.600000".
     */
    String DS(double val) {
        if (Math.abs(val) < 0.0000000001) {
            return "0";
        }
        Locale locale = Locale.ENGLISH;
        return String.format(locale,"%.6f", val);
    }

    /**
     * The name comes from time, not fullpath, so a changed time or weekly flag creates a new file.
     * The old file stays until del_file is called, and millis is refreshed first.
     */
    public int write_file() {
        String fname = get_dir(context) + "/";
        if (each_week) {
            fname = fname + "W";
        }
        millis = time.toMillis(false);
        fname += Long.toString(millis, 16);
        try {
            FileOutputStream fos = new FileOutputStream(fname);
            DataOutputStream out = new DataOutputStream(fos);
            BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(out));
            write_str(bw, action);
            write_str(bw, Integer.toString(duration));
            { // alarms
                String buf = "";
                // Each offset is followed by a space, which the tokenizer in read_file skips.
                for (int i=0; i<alarms.length; i++) {
                    String sval = Integer.toString(alarms[i]);
                    buf += sval + " ";
                }
                write_str(bw, buf);
            }
            {
                String tb = tf(holiday_off) + " " + tf(vibrate) + " " + tf(audioFocus) + " " +
                        volume + " " + volumeHeadphone + " " + play_seconds + " " +
                        tf(unlock) + " " + skip_milli + " " + tf(shuffle) + " " +
                        incrSeconds;
                write_str(bw, tb);
            }
            write_str(bw, sound_path);
            // The GPS line is written last and has no line break.
            bw.write("GPS: " + tf(gps_enabled) + " " + // 1 : GPS Enabled
                    DS(NEla) + " " +  DS(NElo) + " " + // NE Latitude, Longitude
                    DS(SWla) + " " +  DS(SWlo) + " " + 0 );
            bw.close();   // buffer.writeを実際に出力。
        } catch (FileNotFoundException e) {
            err_msg("Error", fname + " " + e.getMessage());
            e.printStackTrace();
        } catch (IOException e) {
            err_msg("Error", fname + " " + e.getMessage());
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Deletes the path set by the last read_file, since write_file leaves fullpath unchanged.
     */
    public void del_file() {
        File file = new File(fullpath);
        file.delete();
    }

    /**
     * Booleans are written as "t" or "f", matching next_bool.
     */
    String tf(boolean sw) {
        if (sw) {
            return "t";
        } else {
            return "f";
        }
    }
}
