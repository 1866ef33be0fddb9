/*
 * Robolectric tests that drive the Audio399058 screen's context menu to make a track the ringtone,
 * notification or alarm sound, and check the outcome through broadcasts, toasts, started services
 * and RingtoneManager defaults. The setup mounts storage and grants both permissions. It also
 * registers receivers that record each outcome in results, binds the services and only then builds
 * the screen. Each test changes one condition and calls choose, which selects a menu item and then
 * runs the services the screen started.
 */
package com.solvivel.laguminang2018lengkap;

import android.Manifest;
import android.app.AppOpsManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    /**
     * Prefix for the service's broadcast actions and intent extra keys; for example, SERVICE +
     * "ERROR" is the full action of the error broadcast.
     */
    private static final String SERVICE = "com.solvivel.laguminang2018lengkap.SetRingtoneService.";

    /**
     * Holds the short action name of each broadcast received, in arrival order. The synchronized
     * wrapper makes additions from receivers and reads from the test's polling go through one
     * lock.
     */
    private final List<String> results = Collections.synchronizedList(new ArrayList<String>());
    private Audio399058 screen;

    @Before
    public void grantAndStart() {
        // Every check the screen makes is satisfied here, so a refusal test only has to undo one
        // of them.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(Host.app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.WRITE_SETTINGS);
        // Writing system settings is gated by the WRITE_SETTINGS app op as well as the permission,
        // so the op is set to allowed for this package.
        shadowOf((AppOpsManager) Host.app().getSystemService(Context.APP_OPS_SERVICE))
                .setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), Host.app().getPackageName(), AppOpsManager.MODE_ALLOWED);
        // One receiver per action records the short name, so assertions compare "RINGTONE_SET"
        // rather than the prefixed action.
        for (String action : new String[]{"RINGTONE_SET", "ERROR"}) {
            LocalBroadcastManager.getInstance(Host.app()).registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    results.add(action);
                }
            }, PlaylistRulesTest.filter(SERVICE + action));
        }
        // Services are bound before the screen is built and taken through setup.
        Host.bindServices();
        screen = Robolectric.buildActivity(Audio399058.class).setup().get();
    }

    /**
     * The group picks the sound type (1 ringtone, 2 notification, 3 alarm, as the cases below pair
     * them), and the item id is the track index in the list.
     */
    private void choose(int group, int track) {
        RoboMenuItem item = new RoboMenuItem(track);
        item.setGroupId(group);
        screen.onContextItemSelected(item);
        Host.runStartedServices();
    }

    @Test
    public void eachSoundTypeBecomesTheDefaultCopyOfTheTrack() throws Exception {
        // Each pair maps a menu group to the RingtoneManager type it should set; for example, {2,
        // TYPE_NOTIFICATION}.
        int[][] cases = {{1, RingtoneManager.TYPE_RINGTONE}, {2, RingtoneManager.TYPE_NOTIFICATION}, {3, RingtoneManager.TYPE_ALARM}};
        for (int[] groupAndType : cases) {
            choose(groupAndType[0], 1);
            // Removing the recorded result empties the list again, so the next round's size() == 1
            // waits for a new broadcast.
            Host.await(() -> results.size() == 1);
            assertEquals("RINGTONE_SET", results.remove(0));
            // The default for that type must open and give at least one byte. This shows that a
            // copy of the track is readable through the content resolver.
            Uri uri = RingtoneManager.getActualDefaultRingtoneUri(Host.app(), groupAndType[1]);
            try (java.io.InputStream copy = Host.app().getContentResolver().openInputStream(uri)) {
                assertTrue(copy.read(new byte[16]) > 0);
            }
        }
    }

    @Test
    public void refusalsTheScreenChecks() {
        // A device with no phone refuses the ringtone, and unmounted storage refuses the
        // notification sound. Storage is remounted so that the third refusal depends only on the
        // stream.
        shadowOf((TelephonyManager) Host.app().getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        choose(1, 0);
        assertEquals("This device cannot make calls, so it has no ringtone", ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        choose(2, 0);
        assertEquals("No external storage to save the notification sound", ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

        // A screen whose list holds a live stream refuses it.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(Audio399058.class.getName(), "Live");
        Host.service(AudioService.class).setPlaylist(builder.addTracks(new String[]{"http://127.0.0.1:1/live"},
                new String[]{"Live"}, new String[]{""}, new String[]{"stream"}).build());
        screen = Robolectric.buildActivity(Audio399058.class).setup().get();
        choose(3, 0);
        assertEquals("A live stream cannot be set as alarm sound", ShadowToast.getTextOfLatestToast());
        // None of the three refusals broadcasts anything or leaves a service start pending.
        assertTrue(results.isEmpty());
        assertNull(shadowOf(Host.app()).getNextStartedService());
    }

    @Test
    public void aDeniedStoragePermissionSetsNothing() {
        // With the storage permission withdrawn, choosing the notification sound must start no
        // service. Idling first lets any pending main-looper work run before the check.
        shadowOf(Host.app()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        choose(2, 0);
        Host.idle();
        assertNull(shadowOf(Host.app()).getNextStartedService());
        assertTrue(results.isEmpty());
    }

    @Test
    public void aCopyThatFailsIsAnError() {
        // The screen is bypassed: an asset item named missing.ogg in folder "nowhere" is handed
        // straight to the service, so its copy fails and the test passes once ERROR is broadcast.
        Intent intent = new Intent(Host.app(), SetRingtoneService.class)
                .putExtra(SERVICE + "AUDIO_ITEM", new AudioItem("missing.ogg", "Missing", "", AudioItem.Type.ASSET))
                .putExtra(SERVICE + "AUDIO_FOLDER", "nowhere")
                .putExtra(SERVICE + "RINGTONE_TYPE", RingtoneManager.TYPE_ALARM);
        Host.service(SetRingtoneService.class).onStartCommand(intent, 0, 1);
        Host.await(() -> results.contains("ERROR"));
    }
}
