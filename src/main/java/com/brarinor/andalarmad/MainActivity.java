/*
 * Main screen: shows alarm entries grouped into today, tomorrow, the next seven days and later,
 * and opens the editors and other screens. sort_files scans the data directory and reads each file
 * with the reader its name matches (MyFilew, MyFileM or MyFile). It deletes stale one-off entries
 * and returns the rest sorted by time. list rebuilds the four sections on create, on resume and
 * after every activity result, so changes made elsewhere show on return. A tap on a row opens the
 * editor picked by getFnameCls, and a long press copies a one-line summary to the clipboard.
 */
package com.brarinor.andalarmad;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.format.Time;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.text.DateFormatSymbols;
import java.util.Locale;

public class MainActivity extends Activity {
    AlarmManager	alarmManager;
    MyFile		myfile;
    LinearLayout	lltoday;
    LinearLayout	lltomorrow;
    LinearLayout	llweek;
    LinearLayout	llother;
    Button		buttonAddOther;
    Settings		settings;
    /**
     * When false, list hides entries flagged each_week. set_title sets it from the setting and the
     * "all" extra.
     */
    boolean 		all;

    private final int ACTION_MANAGE_OVERLAY_PERMISSION_REQUEST_CODE = 5469;

	public static final int AFR_EDITENT = 3;
	public final int AFR_HISTORY = 2;

	/**
	 * The file name alone picks the editor: weekly names go to EditWeek, monthly names to
	 * EditMonth, and anything else to EditEnt. The MyFilew test runs first, so a name matching
	 * both patterns is treated as weekly.
	 */
	static Class<?> getFnameCls(String fname) {
	    if (MyFilew.fname_match(fname))
		return EditWeek.class;
	    else if (MyFileM.fname_match(fname))
		return EditMonth.class;
	    else
	        return EditEnt.class;
    }

	/**
	 * LongTermActivity also calls this. The result returns under AFR_EDITENT, so either caller can
	 * relist.
	 */
	public static void start_EditEnt_fname(Activity act, final String fname) {
		Class<?> cls = getFnameCls(fname);
	    Intent intent = new Intent(act, cls);
	    intent.putExtra(EditEnt.FNAME_INTENT, fname);
	    act.startActivityForResult(intent, AFR_EDITENT);
	}
	/**
	 * type travels as the "type" extra. onClickAdd passes 1 to 4 for the today, tomorrow, week and
	 * other buttons.
	 */
	public static void start_EditEnt_type(Activity act, int type) {
		Intent intent = new Intent(act, EditEnt.class);
		intent.putExtra(EditEnt.TYPE_INTENT, type);
		act.startActivityForResult(intent, AFR_EDITENT);
	}
	/**
	 * Broadcasts the launcher install-shortcut action pointing back at this activity. The
	 * "duplicate" extra set to false asks the launcher not to add a second copy.
	 */
	private void install_shortcut() {
		Intent main = new Intent(this,MainActivity.class);
		Intent intent = new Intent();
		intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, main);
		intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, getString(R.string.app_name));
		Parcelable ip = Intent.ShortcutIconResource.fromContext(this, R.drawable.ic_launcher);
		intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, ip);
		intent.putExtra("duplicate", false);
		intent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");

		sendBroadcast(intent);

	}

	private void	start_longterm() {
	    Intent intent = new Intent(this, LongTermActivity.class);
		startActivityForResult(intent, AFR_HISTORY);
	}

	private void	start_week() {
	    Intent intent = new Intent(this, WeekActivity.class);
		startActivityForResult(intent, AFR_HISTORY);
	}

	void	set_title() {
		Bundle bundle = getIntent().getExtras();

	    // The default comes from hide_each_week. An "all" extra set to true overrides it, and the
	    // display_all menu item sends that extra.
	    all = !Settings.hide_each_week ;
	    if (bundle != null) {
	        if (bundle.getBoolean("all") == true)
	        	all = true;
	    }

	    setTitle( all ? R.string.All_include_weekly : R.string.All_exclude_weekly );
	}

	/**
	 * Returns false when overlay drawing is already allowed. Otherwise it shows a hint, opens the
	 * system overlay settings for this package, and returns true.
	 */
	private boolean requestOverlayPermission() {
		if (android.provider.Settings.canDrawOverlays(this))
		    return false;

		Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
			   Uri.parse("package:" + getPackageName()));

		Util.msg(this, R.string.EnableOverlay);
		startActivityForResult(intent, ACTION_MANAGE_OVERLAY_PERMISSION_REQUEST_CODE);

		return true;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
	    // Only this request code is handled. The permission is checked again, and the hint is
	    // repeated if it is still missing.
	    if (requestCode == ACTION_MANAGE_OVERLAY_PERMISSION_REQUEST_CODE) {
		if (!android.provider.Settings.canDrawOverlays(this))
		    Util.msg(this, R.string.EnableOverlay);
	    }
	}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        settings = new Settings(this);

	alarmManager = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
	// The flag is saved before the broadcast, so the shortcut is requested only once for these
	// settings, whatever the launcher does with the broadcast.
	if (! Settings.shortcut_installed) {
		Settings.shortcut_installed = true;
		settings.writeBack();

	    install_shortcut();
	}

	set_title();

	LinearLayout ll = (LinearLayout)getLayoutInflater().inflate(R.layout.main, null);
	setContentView(ll);

	myfile = new MyFile(this);
	lltoday = (LinearLayout)findViewById(R.id.llToday);
	lltomorrow = (LinearLayout)findViewById(R.id.llTomorrow);
	llweek = (LinearLayout)findViewById(R.id.llWeek);
	llother = (LinearLayout)findViewById(R.id.llOther);
	buttonAddOther = (Button)findViewById(R.id.buttonAddOther);

	Button buttonAddWeek = (Button)findViewById(R.id.buttonAddWeek);

	buttonAddOther.setOnLongClickListener(new View.OnLongClickListener() {
	    @Override
	    public boolean  onLongClick(View v) {
		start_longterm();

		return true;
	    }
	});

	buttonAddWeek.setOnLongClickListener(new View.OnLongClickListener() {
	    @Override
	    public boolean  onLongClick(View v) {
                start_week();
                return true;
	    }
        });

	// list returns the number of sorted files, so the ad is added only when more than one entry
	// exists.
	if (list() > 1) {
	    LinearLayout m = (LinearLayout)findViewById(R.id.main);
	    m.addView( MyAd.get(this));
	}

	EditEnt.restart_service(this, alarmManager);

	if (Util.is_android6())
	    requestOverlayPermission();
    }

    @Override
    public void onResume() {
        super.onResume();

	// Title and sections are refreshed on every resume, since settings or entries may have changed
	// on another screen.
	set_title();

	list();
    }
    @Override
    public void onPause() {
        super.onPause();
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
	// Inflate the menu; this adds items to the action bar if it is present.
	getMenuInflater().inflate(R.menu.main, menu);
	return true;
    }

    static void open_url(Activity act, String url) {
	act.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    void open_url(String url) {
        open_url(this, url);
    }

    void startAct0(Class<?> a) {
        Intent intent = new Intent(this, a);
	startActivity(intent);
    }
    void startAct(Class<?> a) {
	Intent intent = new Intent(this, a);
	startActivityForResult(intent, AFR_HISTORY);
    }

    @Override
    public boolean  onOptionsItemSelected(MenuItem item) {
	// Handle item selection
	switch (item.getItemId()) {
	case R.id.action_settings:
	    startAct(PrefActivity.class);
	    return true;
	case R.id.add_days_of_week:
	    startAct(EditWeek.class);
	    return true;
	case R.id.AddDaysOfaMonth:
	    startAct(EditMonth.class);
	    return true;
	case R.id.display_all:
	    Intent intent = new Intent(this, MainActivity.class);
	    intent.putExtra("all", true);
	    startActivityForResult(intent, AFR_HISTORY);
	    return true;
	case R.id.history_item:
	    startAct(HistoryActivity.class);
	    return true;
	case R.id.manual:
	    open_url(getResources().getString(R.string.manual_url));
	    return true;
	case R.id.edit_holidays:
	    startAct0(HolidaysActivity.class);
	    return true;
	case R.id.ChangeLog:
	    open_url("https://play.google.com/store/apps/details?id=com.brarinor.andalarmad");
	    return true;
	case R.id.no_ad_version:
	    open_url("https://play.google.com/store/apps/details?id=com.brarinor.andalarm");
	    return true;
	case R.id.export:
	    startAct0(ExportActivity.class);
	    return true;
	case R.id.import_data:
	    startAct(ImportActivity.class);
	    return true;
	case R.id.gps_off:
	    AlarmSvc.clear_current_gps();
	    return true;
	case R.id.Find:
	    Intent intent2 = new Intent(this, FindActivity.class);
	    startActivity(intent2);
	    return true;
	case R.id.Share:
	    String url = "https://play.google.com/store/apps/details?id=com.brarinor.andalarmad";
	    Intent intent3 = new Intent(Intent.ACTION_SEND);
	    intent3.setType("text/plain");
	    intent3.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
	    String title = Util.Rstr(this, R.string.Share);
	    intent3.putExtra(Intent.EXTRA_SUBJECT, title);
	    intent3.putExtra(Intent.EXTRA_TEXT, url);
	    startActivity(Intent.createChooser(intent3, title));
	    return true;
	}
	return super.onOptionsItemSelected(item);
    }

    /**
     * Same as LongTermActivity's add, plus an indent and a long-press handler.
     */
    private void add(LinearLayout ll, String text, final String fname, boolean colored, int font_size, final int indent) {
	TextView tv = HistoryActivity.new_tv(this, fname, text, colored, indent, font_size);
	ll.addView(tv);
	    
	tv.setOnClickListener(new View.OnClickListener(){
	    @Override
	    public void	onClick(View v) {
		HistoryActivity.MyTextView mtv = (HistoryActivity.MyTextView)v;
		MainActivity.start_EditEnt_fname(MainActivity.this, mtv.fname);
	    }
	});
	// A long press rereads the entry with the reader its name matches, then copies "month/day
	// weekday h:mm action", for example "3/7 Tue 9:05 Meeting".
	tv.setOnLongClickListener(new View.OnLongClickListener() {
	    @Override
	    public boolean  onLongClick(View v) {
		MyFile myfile = new MyFile(MainActivity.this);
	    MyFilew myfilew = new MyFilew(MainActivity.this);
	    MyFileM myfileM = new MyFileM(MainActivity.this);
		Time	t;
		String	action;

	    if (MyFilew.fname_match(fname)) {
			myfilew.read_file(fname);
		    action = myfilew.action;
			t = myfilew.time ;
	    } else if (MyFileM.fname_match(fname)) {
			myfileM.read_file(fname);
		    action = myfileM.action;
			t = myfileM.time ;
		} else {
		    myfile.read_file(fname);
		    action = myfile.action;
			t = myfile.time;
		}

		DateFormatSymbols symbols = new DateFormatSymbols(Locale.getDefault());
		String []weekdays = symbols.getShortWeekdays();

		ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);

		// Time.weekDay runs 0 to 6 starting at Sunday, while getShortWeekdays is indexed by the
		// Calendar constants, where Sunday is 1; hence the +1.
		String copystr = (t.month+1) + "/" + t.monthDay + " " + weekdays[t.weekDay + 1] + " "
			+ String.format("%d:%02d",t.hour, t.minute) + " " + action;

		cm.setText(copystr);
		Util.msg(MainActivity.this, '\'' + copystr + '\'' + " " + Util.Rstr(MainActivity.this, R.string.CopiedToClipboard));

		return true;
	    }
	});
    }

    /**
     * Makes a new array with the same component type through reflection and copies the first
     * min(old, new) elements. sort_files uses it to trim its array to the filled count.
     */
    private static Object resizeArray (Object oldArray, int newSize) {
	int oldSize = java.lang.reflect.Array.getLength (oldArray);
	Class elementType = oldArray.getClass().getComponentType();
	Object newArray = java.lang.reflect.Array.newInstance (
					elementType, newSize);
	int preserveLength = Math.min (oldSize, newSize);
	if (preserveLength > 0)
	    System.arraycopy (oldArray, 0, newArray, 0, preserveLength);
	return newArray;
     }

    /**
     * Orders entries by mili ascending, so the earliest comes first.
     */
    static class miliComparator implements java.util.Comparator<Fent> {
	@Override
	public int  compare(Fent f1, Fent f2) {
	    if (f1.mili < f2.mili)
		return -1;
	    if (f1.mili > f2.mili)
		return 1;
	    return 0;
	}
    }

    /**
     * One listed entry: its file name and its time in milliseconds.
     */
    public static class Fent {
	String fname;
	long mili;
    }

    public static Fent[] sort_files(Context ctxt, boolean exclude_weekly) {
	String dirname = MyFile.get_dir(ctxt);

	File dir = new File(dirname);
	File files[] = dir.listFiles();

	// The array is sized for every directory entry. Skipped files leave nulls at the end, which
	// resizeArray trims off before sorting.
	Fent[] farray = new Fent[files.length];
	int cnt = 0;

	MyFile myfile = new MyFile(ctxt);
    MyFilew myfileW = new MyFilew(ctxt);
    MyFileM myfileM = new MyFileM(ctxt);

	// The cast to long comes before the multiplication so a large purge_days_after does not
	// overflow int. For example, 30 days gives now minus 2,592,000,000 ms.
	long purge_after_mili = System.currentTimeMillis() - (long)Settings.purge_days_after
		* 24 * 60 * 60 * 1000;

	for (int i = 0; i < files.length; i++) {
	    if (files[i].isFile() == false)
		continue;

	    boolean each_week;
	    long mili;

	    String fname = files[i].getName();

		if (MyFilew.fname_match(fname)) {
			int e = myfileW.read_file(fname);
			// A negative result from read_file means the file could not be read, so it is skipped.
			if (e < 0)
			continue;
			mili = myfileW.time.toMillis(false) ;
			each_week = true;
	    } else if (MyFileM.fname_match(fname)) {
		    int e = myfileM.read_file(fname);
		    if (e < 0)
			    continue;
		    mili = myfileM.time.toMillis(false) ;
		    each_week = false;
		} else {
			int e = myfile.read_file(fname);
			if (e < 0)
				continue;
			mili = myfile.millis;
			// Plain entries carry their own millis and each_week values. Weekly and monthly
			// entries take their time from their Time field.
			each_week = myfile.each_week;
		}

	    // The weekly filter runs before the purge test, and weekly entries are never purged.
	    if (exclude_weekly && each_week)
		continue;
		// A non-weekly entry older than the purge window is deleted through myfile and left out of
		// the result.
		if (! each_week && mili < purge_after_mili) {
			myfile.del_file();
			continue;
		}

	    Fent f = new Fent();
	    f.fname = fname;
	    f.mili = mili;
	    farray[cnt] = f;
	    cnt++;
	}
	// Trimming comes before sorting so the comparator never sees the trailing null slots.
	farray = (Fent [])resizeArray(farray, cnt);
	java.util.Arrays.sort(farray, new miliComparator());

	return farray;
    }
    /**
     * This overload keeps weekly entries; list filters them itself using all.
     */
    public static Fent[] sort_files(Context ctxt) {
    	return sort_files(ctxt, false);
    }

    private void add2(LinearLayout ll, String time, String action, String fname, boolean colored, int indent) {
	add(ll, time, fname, colored, Settings.font_size_time, indent);
	add(ll, action, fname, colored, Settings.font_size_action, indent);
    }

    /**
     * The return value counts every sorted entry, including ones later hidden or dropped below.
     */
    private int  list() {
        Time	t;

        lltoday.removeAllViews();
        lltomorrow.removeAllViews();
        llweek.removeAllViews();
        llother.removeAllViews();

        MyFile myfile = new MyFile(this);
	MyFilew myfilew = new MyFilew(this);
	MyFileM myfileM = new MyFileM(this);

	Fent[] farray = sort_files(this);

	Time today = EditEnt.get_today();
	long	now = System.currentTimeMillis();
	// tomorrow is today's date moved on by one day. It is used only for the calendar-date
	// comparison.
	Time tomorrow = EditEnt.get_today();
	EditEnt.add_one_day(tomorrow);

	for (int i = 0; i < farray.length; i++) {
	    String fname = farray[i].fname;
	    String action;
	    boolean each_week;
		int indent = 0;

		// Weekly files start at indent 2, monthly files at 1 and plain files at 0. The indent is
		// remapped after the filter.
		if (MyFilew.fname_match(fname)) {
			myfilew.read_file(fname);
			t = myfilew.time ;
			action = myfilew.action ;
			each_week = true;
			indent = 2;
		} else if (MyFileM.fname_match(fname)) {
		    myfileM.read_file(fname);
		    t = myfileM.time ;
		    action = myfileM.action ;
			each_week = false;
			indent = 1;
	    } else { 
		    myfile.read_file(fname);
		    each_week = myfile.each_week ;
		    t = myfile.time ;
		    action = myfile.action;
	    }

	    if (all == false && each_week == true)
		continue;

	    // 12-hour display: hour 13 becomes 1 pm, 12 stays 12 pm, and morning hours keep their
	    // value with am.
	    int th = t.hour;
	    String ap;
	    if (th >= 12) {
		ap = " pm";
		if (th > 12)
		    th -= 12;
	    } else
		ap = " am";

	    // Final indents are 2 for weekly, 3 for monthly and 0 for plain. An entry for today whose
	    // time has already passed is then set to 1.
	    if (each_week)
		indent = 2;
	    else if (indent != 0)
		indent = 3;


	    String timestr = String.format("%2d:%02d%s",th , t.minute, ap);
	    // Today and tomorrow are matched by calendar date, not by a 24-hour window from now.
	    if (t.year == today.year && t.month == today.month && t.monthDay == today.monthDay) {
		if (t.toMillis(false) <= now)
		    indent = 1;
		add2(lltoday, timestr, action, fname, (lltoday.getChildCount() & 2) > 0, indent);
	    } else if (t.year == tomorrow.year && t.month == tomorrow.month && t.monthDay == tomorrow.monthDay) {
		// The tomorrow section tests == 0, so its shading starts opposite to the other sections.
		add2(lltomorrow, timestr, action, fname, (lltomorrow.getChildCount() & 2) == 0, indent);
	    } else {
		// Entries beyond tomorrow show month/day and a 24-hour time.
		String timestr2 = String.format("%d/%d %2d:%02d", t.month+1, t.monthDay, t.hour, t.minute);
		long delta_mili = t.toMillis(true)  - now;
		// Past entries that are not dated today are not shown. Entries less than 604,800,000 ms
		// ahead (seven days, which fits in int) go to the week section; later ones go to other.
		if (0 <= delta_mili) {
		    if (delta_mili < 1000 * 60 * 60 * 24 * 7) {
			add2(llweek, timestr2, action, fname, (llweek.getChildCount() & 2) > 0, indent);
		    } else {
			add2(llother, timestr2, action, fname, (llother.getChildCount() & 2) > 0, indent);
		    }
		}
	    }
	}

	return farray.length;
    }

    /**
     * The add buttons call this from the layout and map to editor types 1 to 4.
     */
    public void	onClickAdd(View v) {
	switch (v.getId()) {
	case R.id.buttonAddToday:
	    start_EditEnt_type(this, EditEnt.TODAY);
	    break;
	case R.id.buttonAddTomorrow:
	    start_EditEnt_type(this, EditEnt.TOMORROW);
	    break;
	case R.id.buttonAddWeek:
	    start_EditEnt_type(this, EditEnt.DAY_OF_WEEK);
	    break;
	case R.id.buttonAddOther:
	    start_EditEnt_type(this, EditEnt.ANY_DAY);
	    break;
	}
    }

    /**
     * Relists after every returned activity, whatever the request code or result. The overlay
     * settings screen answers here too, and onRequestPermissionsResult checks its permission again.
     */
    @Override
    protected void  onActivityResult(int requestCode, int resultCode, Intent data) {
	onRequestPermissionsResult(requestCode, null, null);
	list();
    }
}
