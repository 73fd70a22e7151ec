/*
 * Keeps a monthly reminder with up to 31 day-of-month alarms in one file named M plus a
 * hexadecimal creation time. read_file parses the action, then a settings line whose first token
 * is the holiday rule and last the odd/even month rule, then the sound path, the GPS line and one
 * timestamp per alarm slot. For each used slot it finds the next occurrence and leaves the
 * earliest in time. write_file writes the same layout back to fullpath, and del_file removes it.
 * Directory, path and token helpers come from MyFilew and MyFile.
 */
package com.brarinor.andalarmad;

import android.content.Context;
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

public class MyFileM extends MyFile0 {
    /**
     * Values of oddEven, stored as the last token of the settings line.
     */
    static final int everyMonth = 0;
    static final int oddMonth = 1;
    static final int evenMonth = 2;
    /**
     * Values of onHoliday, stored as the first token of the settings line.
     */
    static final int onHolidayAlways = 0;
    static final int onHolidayNextWorkingDay = 1;
    static final int onHolidayIgnore = 2;
    /**
     * One slot per alarm: the stored timestamp's day of month, hour and minute define the monthly
     * alarm, and 0 marks an unused slot.
     */
    long[] alarms = new long[31];
    int oddEven = MyFileM.everyMonth;
    /**
     * Earliest next occurrence over all used slots; null until a slot is processed.
     */
    Time time;
    int onHoliday;   // 0: always, 1: next working day, 2: ignore
    static char prefix_char = 'M';

    MyFileM(Context ctx) {
        context = ctx;
        each_week = false;
    }

    /**
     * Monthly files are recognised by their first character alone.
     */
    static boolean fname_match(String fname) {
        return fname.charAt(0) == prefix_char;
    }

    public static void err_msg(Context context, String title, String text) {
        MyFilew.err_msg(context, title, text);
    }

    public void err_msg(String title, String text) {
        err_msg(context, title, text);
    }

    static String get_dir(Context context) {
        return MyFilew.get_dir(context);
    }

    private boolean next_bool(StringTokenizer tok) {
        return MyFile.next_bool(tok);
    }

    private double next_double(StringTokenizer tok) {
        return MyFilew.next_double(tok);
    }

    private int next_int(StringTokenizer tok) {
        return MyFilew.next_int(tok);
    }

    private long next_long(StringTokenizer tok) {
        return MyFilew.next_long(tok);
    }

    @Override
    public int read_file(String fname) {
        fullpath = MyFilew.get_full_path(context, fname);
        if (fullpath == null) {
            return -1;
        }
        File file = new File(fullpath);
        if (file.length() < 10) {
            file.delete();
            return -1;
        }

        // Reset so the earliest-slot search below starts fresh for this file.
        time = null;
        try {
            FileInputStream fis = new FileInputStream(fullpath);
            DataInputStream in = new DataInputStream(fis);
            BufferedReader br = new BufferedReader(new InputStreamReader(in));
            action = br.readLine();
            if (action.length() > 0) {
                String params = br.readLine();
                StringTokenizer tok = new StringTokenizer(params, " ");
                onHoliday = next_int(tok);
                vibrate = next_bool(tok);
                audioFocus = next_bool(tok);
                volume = next_int(tok);
                volumeHeadphone = next_int(tok);
                play_seconds = next_int(tok);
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
                // When the token is absent, oddEven keeps its current value, everyMonth on a new
                // reader.
                if (tok.hasMoreTokens()) { // Monthly
                    oddEven = next_int(tok);
                }

                sound_path = br.readLine();
                {
                    String buf = br.readLine();
                    if (buf != null && buf.length() > 0) {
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

                // Reused for each slot to hold its stored day of month, hour and minute.
                Time alarm_time = new Time(Time.getCurrentTimezone());
                long now = System.currentTimeMillis();
                {
                    String alarm_params = br.readLine();
                    // A record without the alarm line is incomplete, so it is deleted.
                    if (alarm_params == null) {
                        file.delete();
                        br.close();
                        return -1;
                    }
                    StringTokenizer tok2 = new StringTokenizer(alarm_params, " ");
                    for (int i = 0; i < alarms.length; i++) {
                        long val = next_long(tok2);
                        alarms[i] = val;
                        if (val == 0) {
                            continue;
                        }
                        long next_time;
                        alarm_time.set(val);
                        Time time = new Time(Time.getCurrentTimezone());
                        // A slot still in the future is used as stored; otherwise the next
                        // matching day is searched from today.
                        if (val > now) {
                            time.set(val);
                            next_time = val;
                        } else {
                            Time today = EditEnt.get_today();
                            alarm_time.month = today.month;
                            alarm_time.year = today.year;
                            // today is set to the alarm's hour and minute, so a match today only
                            // counts if that time is still ahead.
                            today.hour = alarm_time.hour;
                            today.minute = alarm_time.minute;
                            today.normalize(false);
                            next_time = 0;
                            // search the next day with the alarm's day of month, honoring holidays and odd/even months;
                            // a 31st in odd or even months can be most of a year away
                            for (int n=0; n<366; n++) {
                                boolean holiday = false;
                                // Saturdays and Sundays count as holidays, as do days listed in
                                // Settings.holidays in the form " m/d ".
                                if (today.weekDay == 0 || today.weekDay == 6) {
                                    holiday = true;
                                } else {
                                    int mon = today.month + 1;
                                    String date = String.format(" %d/%d ", mon, today.monthDay);
                                    int jpos = Settings.holidays.indexOf(date);
                                    if (jpos >= 0) {
                                        holiday = true;
                                    }
                                }
                                // Months are 1-based here: with oddMonth every day of February is
                                // skipped, with evenMonth every day of January.
                                if (oddEven > everyMonth) {
                                    int month = today.month + 1;
                                    if ((oddEven == oddMonth && (month&1) == 0) ||
                                        (oddEven == evenMonth && (month&1) != 0 )) {
                                        EditEnt.add_one_day(today);
                                        continue;
                                    }
                                }
                                // Under the ignore rule a holiday match is passed over, so the
                                // search continues to the same day of a later month.
                                if (holiday && onHoliday == onHolidayIgnore) {
                                    EditEnt.add_one_day(today);
                                    continue;
                                }
                                // Under the next-working-day rule, the first non-holiday after a
                                // recorded holiday match ends the search. Example: the 15th is a
                                // Saturday, so Saturday is recorded, Sunday passes and Monday the
                                // 17th is used.
                                if (onHoliday == onHolidayNextWorkingDay && !holiday &&
                                    next_time > 0) {
                                    break;
                                }
                                if (today.monthDay == alarm_time.monthDay &&
                                        today.toMillis(false) > now) {
                                    if (onHoliday == onHolidayNextWorkingDay && holiday) {
                                        // next_time here only marks that a holiday match was seen;
                                        // the final value is computed from today after the loop.
                                        next_time = today.toMillis(false);
                                    } else {
                                        // Under the always rule, or on a working day, the match
                                        // itself is the date.
                                        break;
                                    }
                                }
                                EditEnt.add_one_day(today);
                            }
                            // If no break comes within 366 days, today has moved 366 days on and
                            // that date is used.
                            time.year = today.year;
                            time.month = today.month;
                            time.monthDay = today.monthDay;
                            time.hour = alarm_time.hour;
                            time.minute = alarm_time.minute;
                            time.second = 0;
                            time.normalize(false);
                            next_time = time.toMillis(false);
                        }
                        // The per-slot local time shadows the field, hence this.time; set copies
                        // the local values so the earliest slot wins.
                        if (this.time == null || next_time < this.time.toMillis(false)) {
                            if (this.time == null) {
                                this.time = new Time(Time.getCurrentTimezone());
                            }
                            this.time.set(time);
                        }
                    }
                }
            } else {
                br.close();
                return -1;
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


    String DS(double val) {
        if (Math.abs(val) < 0.0000000001) {
            return "0";
        }
        Locale locale = Locale.ENGLISH;
        return String.format(locale,"%.6f", val);
    }

    public int write_file() {
        if (fullpath == null) {
            // A new record is named M plus the current millis in hex; a record that was read
            // overwrites its own file.
            fullpath = get_dir(context) + "/";
            fullpath += MyFileM.prefix_char;
            fullpath += Long.toString(System.currentTimeMillis(), 16);
        }
        try {
            FileOutputStream fos = new FileOutputStream(fullpath);
            DataOutputStream out = new DataOutputStream(fos);
            BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(out));
            write_str(bw, action);
            {
                // Same token order that read_file expects, with onHoliday first and oddEven last.
                String tb = onHoliday + " " + tf(vibrate) + " " +
                        tf(audioFocus) + " " +
                        volume + " " + volumeHeadphone + " " + play_seconds + " " +
                        tf(unlock) + " " + skip_milli + " " + tf(shuffle) + " " +
                        Integer.toString(incrSeconds) + " " +
                        Integer.toString(oddEven);
                write_str(bw, tb);
            }
            write_str(bw, sound_path);
            write_str(bw, "GPS: " + tf(gps_enabled) + " " + // 1 : GPS Enabled
                    DS(NEla) + " " +  DS(NElo) + " " + // NE Latitude, Longitude
                    DS(SWla) + " " +  DS(SWlo) + " " + 0 );
            {
                // All 31 slots are written in hex, zeros included, each followed by a space.
                String alarm_params = "";
                for (int i=0; i< alarms.length; i++) {
                    String sval = Long.toString(alarms[i], 16);
                    alarm_params += sval + " ";
                }
                write_str(bw, alarm_params);
            }
            bw.close();   // buffer.writeを実際に出力。
        } catch (FileNotFoundException e) {
            err_msg("Error", fullpath + " " + e.getMessage());
            e.printStackTrace();
        } catch (IOException e) {
            err_msg("Error", fullpath + " " + e.getMessage());
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Deletes fullpath, which read_file or the first write_file set.
     */
    public void del_file() {
        File file = new File(fullpath);
        file.delete();
    }

    String tf(boolean sw) {
        if (sw) {
            return "t";
        } else {
            return "f";
        }
    }
}
