/*
 * Shows a searchable list of entries and lets the user open any of them in the editor. list()
 * rebuilds the list from scratch on each call: when the screen opens, after every edit of the
 * search field, and when the editor returns. For each entry whose action contains the search text,
 * it adds two rows, a date/time row and an action row. Both rows share a background shade and open
 * the editor for that entry's file.
 */
package com.brarinor.andalarmad;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.Time;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

public class FindActivity extends Activity {

	/**
	 * The Settings object is built in onCreate; list reads the font sizes from Settings' static
	 * fields.
	 */
	Settings settings;
	EditText editTextFind;

	/**
	 * onActivityResult rebuilds the list only for this request code.
	 */
	public static final int AFR_EDITENT = 3;

	/**
	 * The click handler casts the clicked view to MyTextView to read the file name back, so new_tv
	 * must return that type.
	 */
	private void add(LinearLayout ll,String st,String fname,boolean colored,int font_size) {
		TextView tv = HistoryActivity.new_tv(this,fname,st,colored,0,font_size);
		ll.addView(tv);

		tv.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				final HistoryActivity.MyTextView tv2 = (HistoryActivity.MyTextView)v;
				MainActivity.start_EditEnt_fname(FindActivity.this,tv2.fname);
			}
		});
	}

	// entries whose action holds the text in the field; all when it is empty
	private void list() {
		String text = editTextFind.getText().toString();
		LinearLayout llFind = (LinearLayout)findViewById(R.id.llFind);
		// Clearing the list first keeps rows from piling up over repeated calls.
		llFind.removeAllViews();

		MainActivity.Fent[] ff = MainActivity.sort_files(this);
		Time t = new Time(Time.getCurrentTimezone());

		for(int i = 0 ; i < ff.length ; i++) {
			MyFile0 ent = AlarmSvc.read_myfile(ff[i].fname,this);
			if(!ent.action.contains(text))
				continue;

			t.set(ff[i].mili);
			// Time.month is zero-based, hence the +1, and %2d pads the hour with a space. For
			// example, March 5 at 9:07 gives "3/5  9:07".
			String stime = String.format("%d/%d %2d:%02d",
				t.month + 1,t.monthDay,t.hour,t.minute);
			// Before an entry's pair of rows is added, the child count is 0, 2, 4, 6 and so on, so
			// bit 2 alternates false, true, false, true from one entry to the next. Both rows of
			// an entry get the same shade.
			boolean colored = (llFind.getChildCount() & 2) > 0;
			add(llFind,stime,ff[i].fname,colored,Settings.font_size_time);
			add(llFind,ent.action,ff[i].fname,colored,Settings.font_size_action);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		settings = new Settings(this);
		setContentView(R.layout.activity_find);

		editTextFind = (EditText)findViewById(R.id.editTextFind);
		editTextFind.addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s,int start,int count,int after) {}
			public void onTextChanged(CharSequence s,int start,int before,int count) {}
			public void afterTextChanged(Editable s) {
				list();
			}
		});

		list();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The result code is not checked, so the list is rebuilt whether the editor saved, deleted
		// or was cancelled.
		if(requestCode == AFR_EDITENT) {
			list();
		}
	}
}
