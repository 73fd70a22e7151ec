/*
 * Lists alarm entries that lie further ahead, in three sections by how many days away they are: up
 * to 30 days, under 91 days, and beyond. Entries come from MainActivity.sort_files with weekly
 * ones left out. Each entry is read with the reader its name matches (MyFileM for days-of-month
 * entries, else MyFile) for its time and action. Tapping a row
 * opens the matching editor under AFR_EDITENT. When the editor returns, list runs again so edits
 * show at once, and Back always reports RESULT_OK.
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

public class LongTermActivity extends Activity {
	Settings	settings;
	public final static int AFR_EDITENT = 3;
	public final int AFR_HISTORY = 2;

	/**
	 * The row comes from HistoryActivity.new_tv with no indent. The click handler casts the view
	 * back to MyTextView to read its file name, so rows must be built by new_tv.
	 */
	private void add(LinearLayout ll, String text, final String fname, boolean colored, int font_size) {
		TextView tv = HistoryActivity.new_tv(this, fname, text, colored, 0, font_size);
		ll.addView(tv);

		tv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void	onClick(View v) {
				HistoryActivity.MyTextView mtv = (HistoryActivity.MyTextView)v;
				MainActivity.start_EditEnt_fname(LongTermActivity.this, mtv.fname);
			}
		});
	}

	/**
	 * Each entry adds exactly two views, time then action. The alternating shading in list relies
	 * on that pair.
	 */
	private void add2(LinearLayout ll, String time, String action, String fname, boolean colored) {
		add(ll, time, fname, colored, Settings.font_size_time);
		add(ll, action, fname, colored, Settings.font_size_action);
	}

	/**
	 * The views are cleared first, so calling this again after an edit rebuilds the sections
	 * instead of appending duplicate rows.
	 */
	private void list() {
		MainActivity.Fent[] farray = MainActivity.sort_files(this, true);
		MyFile myfile = new MyFile(this);
		MyFileM myfileM = new MyFileM(this);

		LinearLayout llm = (LinearLayout)findViewById(R.id.llMonth);
		llm.removeAllViews();
		LinearLayout llq = (LinearLayout)findViewById(R.id.llQuarter);
		llq.removeAllViews();
		LinearLayout lly = (LinearLayout)findViewById(R.id.llYear);
		lly.removeAllViews();

		long now = System.currentTimeMillis();
		// This cutoff lies one week after now. Entries timed before it are skipped, so only
		// entries at least a week ahead appear here.
		long a_week_later = now + 1000 * 60 * 60 * 24 * 7;

		for (int i = 0; i < farray.length; i++) {
			String fname = farray[i].fname;
			Time time;
			String action;
			if (MyFileM.fname_match(fname)) {
				myfileM.read_file(fname);
				time = myfileM.time;
				action = myfileM.action;
			} else {
				myfile.read_file(fname);
				time = myfile.time;
				action = myfile.action;
			}

			long mili = time.toMillis(false);

			if (mili < a_week_later)
				continue;

			String timestr = String.format("%d/%d %2d:%02d",
				time.month+1, time.monthDay, time.hour, time.minute);

			// Integer division truncates, so an entry 30.9 days away gives 30 and goes to the
			// month section. An entry exactly 91 days away goes to the year section.
			long delta_days = (mili - now) / 86400000;
			if (delta_days <= 30) {
				// Because every entry adds two views, the child count runs 0, 2, 4, and bit 2
				// flips on each entry, so the first entry is plain and the second is coloured. The
				// quarter section tests == 0, so its first entry starts coloured.
				add2(llm, timestr, action, fname, (llm.getChildCount() & 2) > 0);
			} else if (delta_days < 91) {
				add2(llq, timestr, action, fname, (llq.getChildCount() & 2) == 0);
			} else {
				add2(lly, timestr, action, fname, (lly.getChildCount() & 2) > 0);
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		settings = new Settings(this);

		setContentView(R.layout.activity_longterm);

		// The list is filled before the ad view is appended, so the ad comes after the layout's
		// existing contents in main.
		list();

		LinearLayout m = (LinearLayout)findViewById(R.id.main);
		m.addView( MyAd.get(this));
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

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only editor results trigger a rebuild. Returns from settings or the display-all screen
		// leave the sections unchanged.
		if (requestCode == AFR_EDITENT) {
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
	public boolean	onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		Intent intent;
		switch (item.getItemId()) {
		case R.id.action_settings:
			intent = new Intent(this, PrefActivity.class);
			startActivityForResult(intent, AFR_HISTORY);
			return true;
		case R.id.display_all:
			intent = new Intent(this, MainActivity.class);
			intent.putExtra("all", true);
			startActivityForResult(intent, AFR_HISTORY);
			return true;
		case R.id.edit_holidays:
			intent = new Intent(this, HolidaysActivity.class);
			startActivity(intent);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

    @Override public void onBackPressed() {
        Intent intent = new Intent();
        // RESULT_OK is always set before finishing, so a caller that started this screen with
        // AFR_HISTORY receives it.
        setResult(RESULT_OK, intent);
        finish();
    }
}
