/* Stand-in for Google Play services' VisibleRegion (see com.google.android.gms.maps.MapFragment). */
package com.google.android.gms.maps.model;

public final class VisibleRegion {
    public final LatLngBounds latLngBounds;

    public VisibleRegion(LatLngBounds latLngBounds) {
        this.latLngBounds = latLngBounds;
    }
}
