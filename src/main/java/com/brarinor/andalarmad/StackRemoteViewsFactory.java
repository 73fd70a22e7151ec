/*
 * Gives the home-screen widget one collection item whose layout lists the next few upcoming
 * entries, one per row. getViewAt picks a layout by the configured row count and lets disp_current
 * reload the settings and fill the rows. It then gives each filled row a fill-in intent that
 * carries that entry's file name. disp_current is static, so it can fill any RemoteViews whose
 * layout has the same row ids.
 */
package com.brarinor.andalarmad;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.Time;
import android.util.TypedValue;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import java.io.File;

class StackRemoteViewsFactory implements RemoteViewsService.RemoteViewsFactory {

    private Context mContext;
	File[] row_files;

	/**
	 * Each row holds a date text id, a title text id, and the row container that gets the click
	 * fill-in intent; there are at most four rows.
	 */
	static int views[][] = new int[][]{
		 	{R.id.textViewDate0, R.id.textViewComment0, R.id.row0}
			,{R.id.textViewDate1, R.id.textViewComment1, R.id.row1}
			,{R.id.textViewDate2, R.id.textViewComment2, R.id.row2}
			,{R.id.textViewDate3, R.id.textViewComment3, R.id.row3}
		};
    /**
     * Only indexes 2 to 4 name a layout, so widgetRowsN must be in that range.
     */
    static int layouts[] = new int[]{
			0
			, 0
			, R.layout.widget_item2
			, R.layout.widget_item3
			, R.layout.widget_item4
		}; // indexed by the number of widget rows

    public StackRemoteViewsFactory(Context context, Intent intent) {

        mContext = context;
    }

    @Override
    public RemoteViews getViewAt(int position) {

		RemoteViews mView = new RemoteViews(mContext.getPackageName(), layouts[Settings.widgetRowsN]);
		String fname[] = disp_current(mContext, mView);
		for(int i = 0; i < Settings.widgetRowsN; i++){
			Bundle extras = new Bundle();
			// A row that disp_current filled with dashes has a null file name and gets no click
			// intent.
			if( fname[i] != null ){
				extras.putString(MyWidgetProvider.EXTRA_ITEM, fname[i]);
				Intent fillInIntent = new Intent();
				fillInIntent.putExtras(extras);
				mView.setOnClickFillInIntent(views[i][2], fillInIntent);
			}
		}
        return mView;
    }

	@Override public void onCreate() { }
	@Override public void onDataSetChanged() { }
	@Override public void onDestroy() { }
	/**
	 * There is a single item, and every row lives inside the one view that getViewAt builds.
	 */
	@Override public int getCount() { return 1; }

    @Override
    public RemoteViews getLoadingView() {
        return getViewAt(0);
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    public static String[] disp_current(Context cx, RemoteViews tv){
    	
    	// Created only for its side effect: it reloads the static settings from the config files.
    	new Settings(cx);

		String fname[] = new String[Settings.widgetRowsN];

    	MainActivity.Fent[] files = MainActivity.sort_files(cx, Settings.widget_hide_each_week);
    	if(files == null) return null;

		int num_files = files.length;
		int row_idx = 0;

		long current_msec = System.currentTimeMillis();
		Time today = EditEnt.get_today();

		MyFile read = new MyFile(cx);
		MyFilew read_w = new MyFilew(cx);
		MyFileM read_m = new MyFileM(cx);

		for(int i=0; i<num_files && row_idx < Settings.widgetRowsN ; i++){
			MainActivity.Fent f = files[i];
			long mil = f.mili;
			// Past entries are skipped, so the rows take the first upcoming entries in the order
			// sort_files returns them.
			if(mil < current_msec) continue;

			Time t = new Time(Time.getCurrentTimezone());
			t.set(mil);
			String ts = String.format("%d:%02d", t.hour, t.minute);
			boolean is_today = t.year==today.year && t.month==today.month && t.monthDay==today.monthDay;

			// Time.month is zero-based, so an entry on another day at 9:05 on the fourth of March
			// shows as "3/4 9:05".
			if( ! is_today ){
				String m = Integer.toString(t.month+1);
				String d = Integer.toString(t.monthDay);
				ts = m + "/" + d + " " + ts;
			}

			String tit = "";

			if(MyFilew.fname_match(f.fname)){
				read_w.read_file(f.fname);
				tit = read_w.action;
			}
			else if(MyFileM.fname_match(f.fname)){
				read_m.read_file(f.fname);
				tit = read_m.action;
			}
			else{
				read.read_file(f.fname);
				tit = read.action;
			}
			int cutlen = Settings.widget_title_charN;
			// Today's label has no date prefix, so the title gets five more characters: with the
			// default of 15 it can be up to 20.
			if(is_today) cutlen = cutlen + 5;

			tit = tit.substring(0, Math.min(tit.length(), cutlen));
			tv.setTextViewText(views[row_idx][0], ts);
			tv.setTextViewText(views[row_idx][1], tit);

			tv.setTextViewTextSize(views[row_idx][0], TypedValue.COMPLEX_UNIT_SP, Settings.font_size_widget_date);
			tv.setTextViewTextSize(views[row_idx][1], TypedValue.COMPLEX_UNIT_SP, Settings.font_size_widget_title);
			
			fname[row_idx] = f.fname;
			row_idx++;
		}

		// Rows with no upcoming entry show a dash in both text views.
		for( ; row_idx< Settings.widgetRowsN; row_idx ++){
			tv.setTextViewText(views[row_idx][0], "-");
			tv.setTextViewText(views[row_idx][1], "-");
		}

		return fname;
		
        
    }
}
