/*
 * Builds the ad banner from the myad layout and returns it for the caller to attach; both screens
 * append it to their main layout. Tapping the banner or its text view opens the store page through
 * MainActivity.open_url.
 */
package com.brarinor.andalarmad;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

public class MyAd {
    static View get(final Activity act) {
	LayoutInflater inflater=(LayoutInflater)act.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	View v = inflater.inflate(R.layout.myad, null);

	View.OnClickListener lst = new View.OnClickListener() {
	    @Override
	    public void	onClick(View v) {
		MainActivity.open_url(act, "https://play.google.com/store/apps/details?id=com.brarinor.andalarm");
	    }
	};

	TextView textView = (TextView)v.findViewById(R.id.textView);

	v.setOnClickListener(lst);
	textView.setOnClickListener(lst);

	return v;
    }
}
