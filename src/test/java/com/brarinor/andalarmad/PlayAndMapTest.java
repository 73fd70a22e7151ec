/*
 * Robolectric tests of two screens the entry editor opens for a result. One is the play settings
 * screen: sound choice, length, ramp-up, start offset, vibration, saving as default, and volume
 * during a test play. The other is the map screen, which returns an area around a location fix.
 * Each test opens EditEnt with editor(), taps a button, builds the started child with child(),
 * drives it, then passes its result back with back(). Several tests finish by saving the entry and
 * reading its data file with MyFile to check the stored values.
 */
package com.brarinor.andalarmad;

import static com.brarinor.andalarmad.EditEntTest.ok;
import static com.brarinor.andalarmad.EditEntTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.Spinner;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

public class PlayAndMapTest extends AppTest {

    /**
     * Opens a fresh editor of type ANY_DAY with setup() run, ready for taps.
     */
    EditEnt editor() {
        return Robolectric.buildActivity(EditEnt.class,
                new Intent(app, EditEnt.class).putExtra("type", EditEnt.ANY_DAY)).setup().get();
    }

    <T extends Activity> T child(Activity parent, Class<T> cls) {
        // Takes the oldest started intent not yet taken and fails unless it targets cls. It builds
        // the child from that same intent so the extras set by the parent reach it.
        Intent intent = shadowOf(parent).getNextStartedActivity();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** hands the child's result back to the editor */
    static void back(Activity parent, Activity child) {
        // receiveResult finds the parent's pending request by the intent the child was started
        // with, then hands over the child's result code and data. Call it only after the child has
        // set its result.
        shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(),
                shadowOf(child).getResultIntent());
    }

    @Test
    public void playSettingsChosenAndSavedAsDefault() {
        EditEnt ent = editor();
        tap(ent, R.id.buttonPlay);
        PlaySettings ps = child(ent, PlaySettings.class);
        assertTrue(((RadioButton) ps.findViewById(R.id.radioNotifi)).isChecked());

        tap(ps, R.id.radioSound);
        // With the sound choice made, the file button opens the document picker. In
        // ringtonePickedOrCancelled, where that choice is not tapped, it opens the ringtone picker
        // instead.
        tap(ps, R.id.buttonSoundFile);
        Intent pick = shadowOf(ps).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
        String song = "content://com.android.externalstorage.documents/document/primary%3AMusic%2Fsong.mp3";
        shadowOf(ps).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse(song)));

        ((Spinner) ps.findViewById(R.id.spinnerSeconds)).setSelection(5);      // 120 s
        ((Spinner) ps.findViewById(R.id.spinnerIncrSeconds)).setSelection(2);  // 10 s ramp-up
        ((EditText) ps.findViewById(R.id.editTextSeekSeconds)).setText("1.5");
        ((CheckBox) ps.findViewById(R.id.checkBoxVibrate)).setChecked(false);
        ((CheckBox) ps.findViewById(R.id.checkBoxSaveAsDefault)).setChecked(true);
        // OK with save-as-default checked writes the chosen values into the static Settings fields
        // and returns RESULT_OK.
        tap(ps, R.id.buttonOK);
        assertEquals(Activity.RESULT_OK, shadowOf(ps).getResultCode());

        assertEquals(120, Settings.default_play_seconds);
        new Settings(app);               // read back from the settings files
        assertEquals(song, Settings.default_sound_path);
        // The 1.5 seconds typed are kept as 1500 milliseconds.
        assertEquals(1500, Settings.default_skip_milli);
        assertEquals(10, Settings.defIncrSeconds);
        assertFalse(Settings.default_vibrate);

        back(ent, ps);
        // The editor's play button label ends with the chosen length, here 120s.
        assertTrue(((Button) ent.findViewById(R.id.buttonPlay)).getText().toString().endsWith(" 120s"));

        // opened again on a phone with a decimal comma, the start offset is kept
        java.util.Locale phone = java.util.Locale.getDefault();
        // The German locale uses a decimal comma, so the start offset must survive being shown and
        // read back there. The finally block restores the default locale so later tests are
        // unaffected.
        java.util.Locale.setDefault(java.util.Locale.GERMANY);
        try {
            tap(ent, R.id.buttonPlay);
            PlaySettings again = child(ent, PlaySettings.class);
            tap(again, R.id.buttonOK);
            back(ent, again);
        } finally {
            java.util.Locale.setDefault(phone);
        }
        // Still 1500 ms after the screen was opened and closed with OK under the comma locale.
        assertEquals(1500, ent.ps.skip_milli);
        ((EditText) ent.findViewById(R.id.editTextAction)).setText("Concert");
        EditEntTest.enter(ent, at(9, 19, 0));
        ok(ent);
        MyFile f = new MyFile(app);
        // The only data file is the entry just saved, and it carries each play setting chosen
        // above.
        f.read_file(dataFiles()[0]);
        assertEquals(song, f.sound_path);
        assertEquals(120, f.play_seconds);
        assertEquals(1500, f.skip_milli);
        assertEquals(10, f.incrSeconds);
        assertFalse(f.vibrate);
    }

    @Test
    public void ringtonePickedOrCancelled() {
        EditEnt ent = editor();
        tap(ent, R.id.buttonPlay);
        PlaySettings ps = child(ent, PlaySettings.class);
        tap(ps, R.id.buttonSoundFile);
        Intent pick = shadowOf(ps).getNextStartedActivityForResult().intent;
        // No sound choice was tapped, so the file button opens the system ringtone picker.
        assertEquals(android.media.RingtoneManager.ACTION_RINGTONE_PICKER, pick.getAction());
        Uri bell = Uri.parse("content://media/internal/audio/media/9");
        shadowOf(ps).receiveResult(pick, Activity.RESULT_OK,
                new Intent().putExtra(android.media.RingtoneManager.EXTRA_RINGTONE_PICKED_URI, bell));
        tap(ps, R.id.buttonOK);
        back(ent, ps);
        // The picked ringtone URI is kept as its string.
        assertEquals(bell.toString(), ent.ps.sound_path);

        tap(ent, R.id.buttonPlay);
        PlaySettings ps2 = child(ent, PlaySettings.class);
        tap(ps2, R.id.buttonCancel);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(ps2).getResultCode());
        back(ent, ps2);
        // Cancel returns RESULT_CANCELED, and the editor keeps the ringtone chosen before.
        assertEquals(bell.toString(), ent.ps.sound_path);
        assertEquals(60, Settings.default_play_seconds);
    }

    @Test
    public void testPlaysPutTheMusicVolumeBack() {
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // The music volume starts at 5. The 180-second media info lets the shadow player prepare
        // and play RINGTONE.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(RINGTONE)),
                new ShadowMediaPlayer.MediaInfo(180_000, 0));
        EditEnt ent = editor();
        tap(ent, R.id.buttonPlay);
        PlaySettings ps = child(ent, PlaySettings.class);
        SeekBar bar = ps.findViewById(R.id.seekBarVolume);
        for (int level : new int[]{8, 12}) {     // moved twice within one test play
            bar.setProgress(level);
            // The volume listener acts on onStopTrackingTouch, which setProgress does not call, so
            // it is fired by hand.
            shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
            assertEquals(level, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        }
        ShadowLooper.idleMainLooper(5, java.util.concurrent.TimeUnit.SECONDS);
        // After five idle seconds, the volume is back at 5. That is the level from before the
        // first move, not the 8 set by it.
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    GMapActivity map(EditEnt ent) {
        // Both location permissions are granted before the tap. Idling the main looper then lets
        // the map finish setting up.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        tap(ent, R.id.buttonGPS);
        GMapActivity map = child(ent, GMapActivity.class);
        shadowOf(Looper.getMainLooper()).idle();
        return map;
    }

    @Test
    public void mapReturnsTheAreaAroundTheLocationFix() {
        EditEnt ent = editor();
        GMapActivity map = map(ent);
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(35.6812);
        fix.setLongitude(139.7671);
        fix.setTime(java.lang.System.currentTimeMillis());
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // A network fix is fed to the location service and delivered by idling the main looper.
        shadowOf(lm).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();

        shadowOf(map).clickMenuItem(R.id.hybrid);
        int hybrid = ((ColorDrawable) map.getFragmentManager().findFragmentById(R.id.map).getView().getBackground()).getColor();
        shadowOf(map).clickMenuItem(R.id.map_only);
        int normal = ((ColorDrawable) map.getFragmentManager().findFragmentById(R.id.map).getView().getBackground()).getColor();
        // The hybrid and map-only menu items must leave different background colours on the map
        // fragment's view.
        assertTrue(hybrid != normal);

        map.clickOK(null);
        GMapActivity.MyBound b = (GMapActivity.MyBound) shadowOf(map).getResultIntent().getSerializableExtra("bound");
        // The returned area holds the fix and spans less than 0.1 degree of latitude and of
        // longitude.
        assertTrue(b.SWla < 35.6812 && 35.6812 < b.NEla && b.SWlo < 139.7671 && 139.7671 < b.NElo);
        assertTrue(b.NEla - b.SWla < 0.1 && b.NElo - b.SWlo < 0.1);

        back(ent, map);
        // A returned area ticks the editor's GPS check box, and saving stores the area in the
        // entry's file.
        assertTrue(((CheckBox) ent.findViewById(R.id.checkBoxGPS)).isChecked());
        ((EditText) ent.findViewById(R.id.editTextAction)).setText("Buy milk");
        EditEntTest.enter(ent, at(9, 19, 0));
        ok(ent);
        MyFile f = new MyFile(app);
        f.read_file(dataFiles()[0]);
        assertTrue(f.gps_enabled);
        assertEquals(b.NEla, f.NEla, 1e-6);
        assertEquals(b.SWlo, f.SWlo, 1e-6);
    }

    @Test
    public void mapRefusedTheLocationAsksOnceAndStillShowsTheArea() {
        EditEnt ent = editor();
        ent.gps_bound.NEla = 35.70;
        ent.gps_bound.SWla = 35.60;
        // Only coarse location is granted, so the map requests permission. The answer is fed in as
        // denied.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        tap(ent, R.id.buttonGPS);
        GMapActivity map = child(ent, GMapActivity.class);
        ShadowActivity.PermissionsRequest asked = shadowOf(map).getLastRequestedPermission();
        map.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        // The same request object is still the last one, so after the refusal the map asks no
        // second time.
        assertSame(asked, shadowOf(map).getLastRequestedPermission());
        // With no fix, OK returns the area the editor passed in, NE latitude 35.70.
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        map.clickOK(null);
        GMapActivity.MyBound b = (GMapActivity.MyBound) shadowOf(map).getResultIntent().getSerializableExtra("bound");
        assertEquals(35.70, b.NEla, 1e-9);
    }

    @Test
    public void mapKeepsAnAreaAlreadySetAndCancelReturnsNothing() {
        EditEnt ent = editor();
        ent.gps_bound.NEla = 35.70;
        ent.gps_bound.NElo = 139.80;
        ent.gps_bound.SWla = 35.60;
        ent.gps_bound.SWlo = 139.70;
        GMapActivity map = map(ent);
        // No fix is simulated, so OK returns the full preset area unchanged.
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        map.clickOK(null);
        GMapActivity.MyBound b = (GMapActivity.MyBound) shadowOf(map).getResultIntent().getSerializableExtra("bound");
        assertEquals(35.70, b.NEla, 1e-9);
        assertEquals(139.70, b.SWlo, 1e-9);

        tap(ent, R.id.buttonGPS);
        GMapActivity map2 = child(ent, GMapActivity.class);
        // Cancel returns RESULT_CANCELED with no result intent, so the editor gets no area.
        map2.clickCancel(null);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(map2).getResultCode());
        assertNull(shadowOf(map2).getResultIntent());
    }
}
