/*
 * Stand-in for Google Play services' GoogleMap (see MapFragment). It keeps the camera it was last
 * moved to and computes the visible region from it and the map view's size: bounds are shown as
 * they are; a centre and zoom show the Web Mercator area that the view covers at that zoom, the
 * world being 256 dp wide at zoom 0.
 */
package com.google.android.gms.maps;

import android.view.View;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public final class GoogleMap {
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_HYBRID = 4;

    private static final int NORMAL_COLOR = 0xFFB5D6A7;  // light land
    private static final int HYBRID_COLOR = 0xFF3E5C36;  // dark imagery

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }

    private final View view;
    private CameraUpdate camera = CameraUpdateFactory.newLatLngZoom(new LatLng(0, 0), 0);

    GoogleMap(View view) {
        this.view = view;
        setMapType(MAP_TYPE_NORMAL);
    }

    // the placeholder draws no location dot
    public void setMyLocationEnabled(boolean enabled) {
    }

    public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
        camera = update;
        if (callback != null) {
            callback.onFinish();
        }
    }

    public void setMapType(int type) {
        view.setBackgroundColor(type == MAP_TYPE_HYBRID ? HYBRID_COLOR : NORMAL_COLOR);
    }

    public Projection getProjection() {
        return new Projection(new VisibleRegion(visibleBounds()));
    }

    private LatLngBounds visibleBounds() {
        if (camera.bounds != null) {
            return camera.bounds;
        }
        float density = view.getResources().getDisplayMetrics().density;
        double worldDp = 256 * Math.pow(2, camera.zoom);
        double halfWidth = view.getWidth() / density / worldDp / 2;
        double halfHeight = view.getHeight() / density / worldDp / 2;
        double x = (camera.target.longitude + 180) / 360;
        double y = mercatorY(camera.target.latitude);
        return new LatLngBounds(
                new LatLng(latitude(y + halfHeight), (x - halfWidth) * 360 - 180),
                new LatLng(latitude(y - halfHeight), (x + halfWidth) * 360 - 180));
    }

    // 0 at the top of the world, 1 at the bottom
    private static double mercatorY(double latitude) {
        double sin = Math.sin(Math.toRadians(latitude));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    private static double latitude(double y) {
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y))));
    }
}
