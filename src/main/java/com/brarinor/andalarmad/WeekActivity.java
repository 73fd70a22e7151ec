/*
 * Shows a six-column week view of upcoming entries, with one column per weekday, starting two days
 * ahead. list reads each entry file with the reader that matches its name pattern and keeps
 * entries between one and eight days ahead. For each kept entry it adds a time label and an action
 * label to the column for that entry's weekday, shading alternate entries. The "all" intent extra
 * keeps weekly entries even when the settings hide them. onCreate loads the settings and binds the
 * column views before the first list call, and a result for request AFR_EDITENT rebuilds the
 * lists.
 */
package com.brarinor.andalarmad;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.Time;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.DateFormatSymbols;
import java.util.Locale;

public class WeekActivity extends Activity {

	DateFormatSymbols symbols = new DateFormatSymbols(Locale.getDefault());
	/**
	 * getShortWeekdays is indexed by Calendar day constants: Sunday is at 1 and index 0 is empty.
	 */
	String dayNames[] = symbols.getShortWeekdays();
	int 	llids[] 	= { R.id.llW0, R.id.llW1, R.id.llW2, R.id.llW3, R.id.llW4, R.id.llW5,	};
	int 	tvids[] 	= { R.id.textViewW0, R.id.textViewW1, R.id.textViewW2, R.id.textViewW3, R.id.textViewW4, R.id.textViewW5,	};

	/**
	 * Both arrays are filled in onCreate, and list relies on them being bound.
	 */
	TextView tvs[] = new TextView[llids.length];
	LinearLayout lls[] = new LinearLayout[llids.length];
	Settings settings;

	/**
	 * The click handler casts the view to HistoryActivity.MyTextView to get its file name, so
	 * new_tv must return that type.
	 */
	private void add(LinearLayout ll, final String ts, final String fname, boolean gray, int ftype, int fontSize)
	{
		TextView tv = HistoryActivity.new_tv(this, fname, ts, gray, ftype, fontSize);

		ll.addView(tv);

		tv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				HistoryActivity.MyTextView tv = (HistoryActivity.MyTextView)v;
				MainActivity.start_EditEnt_fname(WeekActivity.this, tv.fname);
			}
		});

	}


	private void add2(LinearLayout ll, final String t0, final String t1, final String fname, boolean gray, int ftype){
		add(ll, t0, fname, gray, ftype, Settings.font_size_time);
		add(ll, t1, fname, gray, ftype, Settings.font_size_action);
	}

	private void list(){
		boolean all = false;
		Bundle bu = getIntent().getExtras();
		if(bu != null){
			// The title changes whenever the intent has an extras bundle at all, while all is true
			// only when the "all" extra is set.
			all = bu.getBoolean("all");
			setTitle( getResources().getString(R.string.All_include_weekly));
		}
		MainActivity.Fent[] files = MainActivity.sort_files(this);
		MyFile myFile = new MyFile(this);
		MyFilew myFilew = new MyFilew(this);
		MyFileM myFileM = new MyFileM(this);

		int col_weekdays[]= new int[llids.length];

		Time today = EditEnt.get_today();

		for(int i=0; i< llids.length; i++){
			LinearLayout ll = lls[i];
			ll.removeAllViews();
			// The columns cover today+2 through today+7. On a Monday (weekDay 1), column 0 is
			// Wednesday (3) and column 5 is Monday again, so tomorrow's weekday has no column.
			int d = (today.weekDay + 2 + i ) % 7; // weekday of column i; day names are indexed from 1
			col_weekdays[i] = d;
			tvs[i].setText(dayNames[d+1]);
		}

		int ri = 0;

		long current_msec = System.currentTimeMillis();

		for(int fi = 0; fi < files.length ; fi++ ){
			MainActivity.Fent f = files[fi];
			String fname = f.fname;


			boolean each_week = false;
			Time time;
			long mil ;
			String action;

			if(MyFilew.fname_match(fname)){
				each_week = true;
				myFilew.read_file(fname);
				time = myFilew.time;
				mil = time.toMillis(false);
				action = myFilew.action;
			}
			else if(MyFileM.fname_match(fname)){
				myFileM.read_file(fname);
				time = myFileM.time;
				mil = time.toMillis(false);
				action = myFileM.action;
			}
			else{
				myFile.read_file(fname);
				each_week  = myFile.each_week;
				time = myFile.time;
				mil = myFile.millis;
				action = myFile.action;
			}

			// The setting hides weekly entries unless the "all" view was requested. Entries
			// matched by MyFileM are never treated as weekly.
			if(!all && each_week && Settings.hide_each_week) continue;

			String ts = String.format("%d/%d %2d:%02d" , time.month+1 , time.monthDay  , time.hour, time.minute );


			// Integer division truncates toward zero, so an entry less than 24 hours ahead, or any
			// past entry, gives a negative value and is dropped. 30 hours ahead gives 0 and is
			// kept; 8.5 days ahead gives 7 and is dropped.
			int ndays  = (int)((mil - current_msec)/(1000*60*60*24)) - 1  ; // like floor
			if(ndays < 0 || ndays >= 7) continue;

			// Finds the column for the entry's weekday. If none matches, as for tomorrow's
			// weekday, ri ends at llids.length and the entry is not added.
			for(ri=0 ; ri < llids.length && col_weekdays[ri] != time.weekDay; ri++) { }
			int ftype = each_week ? 2 : 0;
			if(ri < llids.length) {
				LinearLayout ll = lls[ri];
				// Each entry adds two views, so bit 1 of the child count flips from one entry to
				// the next. XOR with the column's parity gives a checkerboard: the second entry in
				// column 1 is true ^ true, so it is not gray.
				add2(ll, ts, action, fname, (ri&1 )>0 ^ (ll.getChildCount() & 2)>0 , ftype);
			}
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must come before list, which reads the static font sizes and the hide flag.
		settings = new Settings(this);
		
		setContentView(R.layout.activity_week);

		for(int i=0; i< llids.length; i++){
			TextView tv = (TextView)findViewById(tvids[i]);
			tvs[i] = tv;
			lls[i] = (LinearLayout)findViewById(llids[i]);
		}

		list();
		LinearLayout main = (LinearLayout)findViewById(R.id.main);
		main.addView(MyAd.get(this));
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}

    public static final int AFR_EDITENT = 3;
    public final int AFR_HISTORY = 2;
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only AFR_EDITENT results rebuild the lists; results for AFR_HISTORY requests do nothing
		// here.
		switch(requestCode) {
		case AFR_EDITENT:
			list();
		}
	}



    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.history, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if(id == R.id.action_settings){
            Intent intent = new Intent(this, PrefActivity.class);
            startActivityForResult(intent, AFR_HISTORY);
            return true;
        }else if(id == R.id.display_all){
            Intent intent = new Intent(this, WeekActivity.class);
			intent.putExtra("all", true);
            startActivityForResult(intent, AFR_HISTORY);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }


	@Override
	public void onBackPressed (){
		Intent intent =  new Intent();

		// Reports RESULT_OK with an empty intent, so the caller's onActivityResult gets a success
		// code.
		setResult(RESULT_OK, intent);
		finish();
	}

}
