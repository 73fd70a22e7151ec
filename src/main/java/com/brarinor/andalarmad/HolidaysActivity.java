/*
 * Edits the holiday list, kept in Settings.holidays as month/day strings separated by spaces, such
 * as " 1/1 5/3 ". Each holiday is a checkbox in a scroll list. Add checks and appends a new day,
 * Delete removes the ticked ones, and OK writes the list back and restarts the alarm service.
 * Cancel discards every change, since nothing is stored before OK.
 */
package com.brarinor.andalarmad;

import android.app.Activity;
import android.app.AlarmManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

public class HolidaysActivity extends Activity {

	AlarmManager alarmManager;
	EditText EditTextMM,EditTextDD;
	LinearLayout llScroll;
	Settings settings;

	Handler handler = new Handler();

	void addOne(String s) {
		 final CheckBox r = new CheckBox(this);
		 r.setText(s);
		 llScroll.addView(r);
	}

    /**
     * Runs 200 ms after a key release in the month field and moves focus to the day field once the
     * month is above 1; a lone 1 keeps focus because it may still become 10, 11 or 12.
     */
    private class  MyRunnable implements Runnable {
        public void run(){
            String s = EditTextMM.getText().toString();
            if(s.length() > 0) {
            	int mm = Integer.parseInt(s);
            	if(mm > 1) {
            		EditTextDD.requestFocus();
            	}
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_holidays);
        settings = new Settings(this);

		 EditTextMM = (EditText)findViewById(R.id.EditTextMM);
		 EditTextMM.requestFocus();
        EditTextDD = (EditText)findViewById(R.id.EditTextDD);
		 llScroll = (LinearLayout)findViewById(R.id.llScroll);
		 
		  // Splitting on single spaces yields empty pieces at both ends and between double spaces;
		  // these are skipped.
		  for(String s:Settings.holidays.split(" ")) {
			  if(s.length() != 0)
				  addOne(s);
		      }

        EditTextMM.setOnKeyListener(new View.OnKeyListener() {
				    
			public boolean onKey(View v, int keyCode, KeyEvent event) {
		        if (event.getAction() == KeyEvent.ACTION_UP) {
					MyRunnable mRunnable  = new MyRunnable();
					handler.postDelayed(mRunnable, 200); // 200ms
				}
				// Returning false lets the key reach the field as usual.
				return false;
			}
		});

		  alarmManager = (AlarmManager)getSystemService(ALARM_SERVICE);
	}

	/**
	 * Empty or unparsable text becomes 0, which the range checks in onClick reject.
	 */
	int toInt(String s) {
		int i = 0;
		try {
			 i = Integer.parseInt(s);
		}catch(Exception e) {
			i = 0;
		}
		return i;
	}
	int getInt(final EditText ed) {
    	String s = ed.getText().toString();
    	return toInt(s);
	}

	
    public void onClick(View v) {
    	 switch(v.getId()) {
    	 case R.id.buttonAdd: {
        	int mm = getInt(EditTextMM);
        	if(mm < 1 || mm > 12) {
        		EditEnt.err_msg(this,"Month error","should be 1..12");
        		return;
        	}
        	int dd = getInt(EditTextDD);
        	// days_of_month is indexed directly by the 1-based month, so mm=2 reads the February
        	// limit.
        	if(dd < 1 || dd > EditEnt.days_of_month[mm]) {
        		EditEnt.err_msg(this,"Day error","should be 1.."+EditEnt.days_of_month[mm]);
        		return;
        	}
        	
        	// Stored without zero padding, as in 3/5, so the duplicate check matches only this
        	// exact form.
        	String s = mm + "/" + dd;
        	
        	boolean exist = false;
        	for(int i = 0 ; i < llScroll.getChildCount() ; i++) {
        		final CheckBox cb = (CheckBox)llScroll.getChildAt(i);
        		final CharSequence s2 = cb.getText();
        		if(s2.equals(s)) {
        			exist = true;
        			break;
        		}
        	}

        	if(!exist) {
        	     addOne(s);
        	}
        	
        	EditTextMM.setText("");
        	EditTextDD.setText("");
        	
        	break;
    	 }
    	 case R.id.ButtonDel:
        	// Ticked boxes are collected first and removed afterwards, because removing during the
        	// index loop would shift later children and skip some.
        	List<CheckBox> lc = new ArrayList<CheckBox>();
        	for(int i = 0 ; i < llScroll.getChildCount() ; i++) {
        		final CheckBox cb = (CheckBox)llScroll.getChildAt(i);
        		if(cb.isChecked())
        			lc.add(cb);
        	}
        	for(int i = 0 ; i < lc.size() ; i++) {
        		final CheckBox cb = lc.get(i);
        		llScroll.removeView(cb);
        	}

        	break;
        	
    	 case R.id.buttonOK:
         	// Leading space plus a space after each item, so two holidays give " 1/1 5/3 ".
         	String s = " ";
         	for(int i = 0 ; i < llScroll.getChildCount() ; i++) {
         		final CheckBox cb = (CheckBox)llScroll.getChildAt(i);
         		final CharSequence s2 = cb.getText();
         		s += s2 + " ";
         	}

        	// The new string is assigned before writeBack is called, and the alarm service is
        	// restarted only after that.
        	Settings st = new Settings(this);
         	Settings.holidays = s;
         	st.writeBack();
    		EditEnt.restart_service(this,alarmManager);
    		
        	finish();
        	break;
    	 case R.id.buttonCancel:
        	finish();
        	break;
    	 default:
        	break;
    	 }
    }
    

}
