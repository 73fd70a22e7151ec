/*
 * Lists past alarm entries, read from the files that MainActivity sorts, in three groups by age:
 * under 7 days, under 30 days and older. Entries dated before today's midnight are listed, except
 * countdown entries, whose files are deleted instead; entries from today onward are skipped. Each
 * entry becomes two clickable text rows that open it in the editor by file name. Leaving by back,
 * or after an OK result from the editor, finishes with RESULT_OK.
 */
package com.brarinor.andalarmad;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.format.Time;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;

public class HistoryActivity extends Activity {

	Settings settings;

	/**
	 * TextView that remembers which entry file it belongs to, so the shared click listener opens
	 * the right one.
	 */
	public static class MyTextView extends TextView {
		String fname;
		public MyTextView(Context c,String fname) {
			super(c);
			this.fname = fname;
		}
	}

	/**
	 * Text colours used when the default text is dark; indexed by the same fg as colors.
	 */
	static int[] colors_co = {
		Color.BLACK,
		Color.rgb(80, 80, 80),
		Color.rgb(70, 70, 20),
		Color.RED
	};

	/**
	 * Text is cut to its first 16 characters. The default text colour picks the scheme: if its RGB
	 * value, compared as one integer, is below 0x808080 (black, 0x000000, is), a pale background
	 * with colors_co is used, otherwise a dark background with colors. colored picks the bluish
	 * tint over the greenish one.
	 */
	public static MyTextView new_tv(Context context,String fname,String str,boolean colored,int fg,int font_size) {
		MyTextView tv = new MyTextView(context,fname);
		tv.setTextSize(font_size);
		tv.setText(str.substring(0,Math.min(16,str.length())));
		tv.setClickable(true);

		boolean fdark = (tv.getCurrentTextColor() & 0xffffff) < 0x808080;
		
		tv.setBackgroundColor(
			colored ?
				(fdark  ? Color.rgb(245,245,255) : Color.rgb(0,0,60))
			:
				(fdark  ? Color.rgb(245,255,245) : Color.rgb(0,40,0))
		);
		tv.setTextColor(fdark  ? colors_co[fg] : colors[fg]);

		return tv;
	}

	/**
	 * Text colours used when the default text is light; fg must be 0 to 3.
	 */
	static int[] colors = {
		Color.WHITE,
		Color.rgb(180,180,180),
		Color.YELLOW,
		Color.CYAN
	};

	private void add(LinearLayout ll,String st,String fname,boolean colored,int font_size) {
		TextView tv = new_tv(this,fname,st,colored,0,font_size);
		ll.addView(tv);

		tv.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				final MyTextView tv2 = (MyTextView)v;
				MainActivity.start_EditEnt_fname(HistoryActivity.this,tv2.fname);
			}
		});
	}

	/**
	 * One entry becomes a time row in the time font size, followed by an action row in the action
	 * font size.
	 */
	private void add2(LinearLayout ll,String s1,String s2,String fname,boolean colored) {
		add(ll,s1,fname,colored,Settings.font_size_time);
		add(ll,s2,fname,colored,Settings.font_size_action);
	}

	private void list() {
        MainActivity.Fent[] ff = MainActivity.sort_files(this,true);
        MyFile myfile = new MyFile(this);

        // today0 is midnight at the start of today in the current time zone, because only today's
        // day, month and year are copied.
        Time t = EditEnt.get_today();
        Time tt = new Time(Time.getCurrentTimezone());
        tt.set(t.monthDay,t.month,t.year);
        tt.normalize(false);
        long today0 = tt.toMillis(false);

        LinearLayout llWeek = (LinearLayout)findViewById(R.id.llWeek);
        llWeek.removeAllViews();
        LinearLayout llMonth = (LinearLayout)findViewById(R.id.llMonth);
        llMonth.removeAllViews();
        LinearLayout llOther = (LinearLayout)findViewById(R.id.llOther);
        llOther.removeAllViews();
        
        long ms = System.currentTimeMillis();

        String s_countdown = Util.Rstr(this,R.string.Countdown);

        for(int i = 0 ; i < ff.length ; i++) {
            String fname = ff[i].fname;
	        // Files matching this pattern are not alarm entries, so they are skipped.
	        if(MyFileM.fname_match(fname))
	        	continue;

            myfile.read_file(fname);
            
            long e0 = myfile.time.toMillis(false);
            
            if(e0 < today0) {
            	// Past countdown entries are deleted from storage rather than listed.
            	if(myfile.action.equals(s_countdown)) {
                    File f = new File(myfile.fullpath);
                    f.delete();    		
            	}else {
                    // Month is 0-based in Time, hence the +1; March 5 at 9:07 gives "3/5  9:07".
                    String stime = String.format("%d/%d %2d:%02d",
                        myfile.time.month + 1,
                        myfile.time.monthDay,
                        myfile.time.hour,myfile.time.minute);

                    // Whole days since the entry, counted from now rather than from midnight; an
                    // entry 10.5 days old gives 10 and goes to the month group.
                    long dw = (ms - e0)/(24*60*60*1000);

                    if(dw < 7) {
                    	// Each entry adds two views, so the child count runs 0, 2, 4, 6 and bit 2
                    	// flips on every entry, striping the list. The week and older groups start
                    	// uncoloured; the month group starts coloured.
                    	add2(llWeek, stime,myfile.action,fname,(llWeek.getChildCount() & 2) > 0);
                    }else if(dw < 30) {
                    	add2(llMonth,stime,myfile.action,fname,(llMonth.getChildCount() & 2) == 0);
                    }else {
                    	add2(llOther,stime,myfile.action,fname,(llOther.getChildCount() & 2) > 0);
                    }
            	}

            }
        }
	}


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        settings = new Settings(this);
        setContentView(R.layout.activity_history);

        list();

        LinearLayout ll = (LinearLayout)findViewById(R.id.main);
        // The ad view is appended below the lists once they are filled.
        ll.addView(MyAd.get(this));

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
        // A successful edit closes the history screen too, passing RESULT_OK on to its caller.
        if(requestCode == AFR_EDITENT && resultCode == Activity.RESULT_OK) {
        	ret_ok();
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
        // Handle item selection
        switch (item.getItemId()) {
        case R.id.action_settings:
            startActivityForResult(
            	new Intent(this,PrefActivity.class),
                AFR_HISTORY);
            return true;
        case R.id.edit_holidays:
            startActivity(
            	new Intent(this,HolidaysActivity.class)
            );
            return true;
        case R.id.display_all:
            Intent intent = new Intent(this,MainActivity.class);
            intent.putExtra("all",true);
            startActivityForResult(intent,AFR_HISTORY);
            return true;
        default:
            return super.onOptionsItemSelected(item);
        }
    }
    
    /**
     * Always reports RESULT_OK, also on back, so the caller never sees a cancelled visit.
     */
    void ret_ok() {
        setResult(RESULT_OK,new Intent());
   	 finish();
    }
    
    @Override
  	public void onBackPressed() { // 戻るボタンが押された時
    	ret_ok();
  	}
}
