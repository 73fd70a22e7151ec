/*
 * Lets the user pick a map area and hands it back to the caller as a serializable bounding box.
 * Setup runs only after the location permission is settled. If the launching intent carries a
 * non-zero box, the camera moves to it once the asynchronously loaded map exists. Otherwise one
 * network location fix centres the map at zoom 15. The map and that fix can arrive in either
 * order, so onMapReady and onLocationChanged both apply the shared pending update, and OK writes
 * the visible region back onto the launching intent as the result.
 */
package com.brarinor.andalarmad;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.io.Serializable;

public class GMapActivity extends Activity 
	implements LocationListener, OnMapReadyCallback {

    /**
     * Intent extra key, used for both the incoming box and the returned one.
     */
    static final String BOUND = "bound";
	private final int LOCATION_PERMISSION_REQUEST_CODE = 5469;

	/**
	 * Corner coordinates in degrees, as clickOK fills them: NEla and NElo are the north-east
	 * latitude and longitude, SWla and SWlo the south-west.
	 */
	public static class MyBound implements Serializable {
		private static final long serialVersionUID = 1L;
	    double NEla;
	    double NElo;
	    double SWla;
	    double SWlo;
	}

	private GoogleMap map;
	private LocationManager locationManager;
	/**
	 * Minimum interval in milliseconds and minimum distance in metres between network location
	 * updates; only the first fix is used before updates are removed.
	 */
	private static final long MIN_TIME = 400;
	private static final float MIN_DISTANCE = 1000;

	public static final int AFR_EDITENT = 3;

	public final int AFR_HISTORY = 2; 

	    @Override
	    protected void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        setContentView(R.layout.map);
	        
		    // On Android 6 and later, when the permission is still missing, setup is deferred to
		    // onRequestPermissionsResult, so onCreate_sub is not started from here.
		    if(Util.is_android6())
			    if(requestLocationPermission())
			    	return;

			onCreate_sub();
		}
	    
	    /**
	     * Returns true when a permission request was started, so that the result callback finishes
	     * setup; returns false when the permission is already granted. The rationale message
	     * appears only when the system reports that the user declined before.
	     */
	    private boolean requestLocationPermission() {
    	    if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
    	    		!= PackageManager.PERMISSION_GRANTED) {
    	        if (shouldShowRequestPermissionRationale(
    	                Manifest.permission.ACCESS_FINE_LOCATION)) {
    	            Util.msg(this, R.string.NeedGPSPermission);
    	        }
    	        // 許可を求める
    	        requestPermissions(
    	                new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
    	                LOCATION_PERMISSION_REQUEST_CODE);
    	        return true;
    	    }
    	    return false;
	    }
	    
	    @Override
	    public void onRequestPermissionsResult(int requestCode, String[] permissions,
	                                           int[] grantResults) {
	        // Granted or not, the map is set up; without the permission it shows no location.
	        if (LOCATION_PERMISSION_REQUEST_CODE == requestCode) {
        	    onCreate_sub();
	        }
	    }
	    
    
    
	/**
	 * Starts loading the map and then picks the camera source. A passed-in box wins, and then
	 * location updates are never requested, which leaves locationManager null so onMapReady does
	 * not animate.
	 */
	void onCreate_sub() {
		setUpMapIfNeeded();
		

        MyBound bound = null;
        
        Intent intent = getIntent();
        if(intent != null)
        	bound =(MyBound)intent.getSerializableExtra(BOUND);
        
        
        // A box whose four coordinates are all zero counts as absent, so a caller can pass an
        // empty MyBound to get the location path instead.
        if (bound != null && (
        	   bound.NEla != 0
        	|| bound.NElo != 0
        	|| bound.SWla != 0
        	|| bound.SWlo != 0
        	
        	)
        ) {
	       	     LatLng NE = new LatLng(bound.NEla,bound.NElo);
	       	     LatLng SW = new LatLng(bound.SWla,bound.SWlo);
	       	     Handler h = new Handler();
	       	  
	       	  // Padding 0 fits the box edge to edge; LatLngBounds takes the south-west corner
	       	  // first.
	       	  update 
	       	  = CameraUpdateFactory.newLatLngBounds(
	       			  new LatLngBounds(SW,NE),0);
	       	    
	       	  // The first try comes one second later; while the map is still loading, the runnable
	       	  // reposts itself every second until the map is ready or the activity is destroyed.
	       	  h.postDelayed(
	  	          new Runnable() {
	  	              @Override
	  	              public void run() {
	  	            	  if (map == null) { // not ready yet: again a second later, while the screen is open
	  	            		  if (!isDestroyed())
	  	            			  h.postDelayed(this, 1000);
	  	            		  return;
	  	            	  }
	  	            	  // The second argument is the animation duration in milliseconds, so the
	  	            	  // move is nearly instant.
	  	            	  map.animateCamera(update, 10, null);
	  	              }
	  	          }, 1000);
		    return;
		}

		
		// Uses the network provider only; a SecurityException when permission was refused is
		// swallowed, leaving the map without a fix.
		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		try{
			locationManager.requestLocationUpdates(
				LocationManager.NETWORK_PROVIDER, MIN_TIME, MIN_DISTANCE, this);
		}catch(SecurityException e){}
	    
	}

    @Override
    protected void onResume() {
        super.onResume();
        // getMapAsync is requested again only while no map has been delivered yet.
        setUpMapIfNeeded();
    }


    @Override
    public void onMapReady(GoogleMap googleMap) {
    	// map is assigned before the null check so the pending Handler runnable and the menu
    	// handlers can see it.
    	map = googleMap;
    	if(googleMap != null) {
		    try{
			    googleMap.setMyLocationEnabled(true);            		
		    }catch(SecurityException e){}
		    if (update != null && locationManager != null) // a location fix came before the map
			    googleMap.animateCamera(update, 10, null);
    	}else {
    		Util.msg(this, "map is null");
    	}
    }
    

    private void setUpMapIfNeeded() {
        if (map == null) {
            ((MapFragment) getFragmentManager().findFragmentById(R.id.map))
                    .getMapAsync(this);
        }
    }
    
    /**
     * Returns the region currently on screen, not the box that was passed in; the launching intent
     * is reused, so any other extras the caller set come back with it.
     */
    public void clickOK(View v) {
   	 LatLngBounds bounds
       = map.getProjection().getVisibleRegion().latLngBounds;
   	 MyBound bound = new MyBound();
   	 	bound.NEla = bounds.northeast.latitude;
   	 	bound.NElo = bounds.northeast.longitude;
   	 	bound.SWla = bounds.southwest.latitude;
   	 	bound.SWlo = bounds.southwest.longitude;
   	 	Intent intent = getIntent();
        intent.putExtra(BOUND, bound);
        setResult(RESULT_OK, intent);
   	 finish();
    }     
        
    public void clickCancel(View v) {
        setResult(RESULT_CANCELED);
        
   	 finish();
    }
    
    CameraUpdate update;
    /**
     * The update is stored so onMapReady can apply it if the map is not ready yet. Updates are
     * removed after this first fix, so later movement does not recentre the map.
     */
    public void onLocationChanged(Location location) {
        update = CameraUpdateFactory.newLatLngZoom(
         new LatLng(
        		 location.getLatitude(), location.getLongitude()), 15.0f);
         
        if (map != null) // else onMapReady moves it
            map.animateCamera(update, 10, null);
         
        locationManager.removeUpdates(this);

           
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // locationManager is set only on the location path, hence the check.
        if (locationManager != null)
            locationManager.removeUpdates(this);
    }

    public void onStatusChanged(String p, int i, Bundle b) {}
    public void onProviderDisabled(String p) {}
    public void onProviderEnabled(String p) {}

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.gmap, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Switches between the plain road map and satellite imagery with roads.
        switch(id) {
        case R.id.map_only:
        	map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            return true;
        case R.id.hybrid:
        	map.setMapType(GoogleMap.MAP_TYPE_HYBRID);
            return true;
        default:
        	return super.onOptionsItemSelected(item);
        }

    }

}
