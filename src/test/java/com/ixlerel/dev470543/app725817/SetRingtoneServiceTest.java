/*
 * Runs SetRingtoneService synchronously for one audio item and ringtone type, then checks the
 * local broadcast it answers with and the system setting it changes. A receiver registered before
 * each test collects the broadcasts in order, so answers.get(0) is the reply to the single
 * request.
 */
package com.ixlerel.dev470543.app725817;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final List<Intent> answers = new ArrayList<>();

    /**
     * Registered before the service runs; the filter holds both actions, so either reply reaches
     * it.
     */
    @Before
    public void listen() {
        // as the screens register their SetRingtoneReceiver
        IntentFilter filter = new IntentFilter(SetRingtoneService.RINGTONE_SET);
        filter.addAction(SetRingtoneService.ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                answers.add(intent);
            }
        }, filter);
    }

    private void set(AudioItem item, int type) {
        Intent intent = new Intent(context, SetRingtoneService.class);
        intent.putExtra(SetRingtoneService.AUDIO_ITEM, item);
        // The cast picks the String overload of putExtra, so the folder extra is present but null.
        intent.putExtra(SetRingtoneService.AUDIO_FOLDER, (String) null);
        intent.putExtra(SetRingtoneService.RINGTONE_TYPE, type);
        // handleIntent runs the service's work directly on the test thread; idling the main looper
        // then delivers the local broadcasts queued on it.
        Robolectric.buildIntentService(SetRingtoneService.class, intent).handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void assetTrackBecomesTheDefaultRingtone() throws Exception {
        set(new AudioItem("bundled1.mp3", "Bundled One", "", AudioItem.Type.ASSET), RingtoneManager.TYPE_RINGTONE);
        Intent answer = answers.get(0);
        assertEquals(SetRingtoneService.RINGTONE_SET, answer.getAction());
        // The URI sent back is the one now stored as the default ringtone.
        assertEquals(answer.getStringExtra(SetRingtoneService.URI),
                Settings.System.getString(context.getContentResolver(), Settings.System.RINGTONE));
        // the whole asset went into the media store's file
        InputStream copy = context.getContentResolver().openInputStream(Uri.parse(answer.getStringExtra(SetRingtoneService.URI)));
        // Reads the media-store copy byte by byte to count its length.
        int size = 0;
        while (copy.read() != -1) {
            size++;
        }
        copy.close();
        assertEquals(1353, size);
        // The confirmation toast begins with the track title.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Bundled One"));
    }

    @Test
    public void liveStreamIsRefused() {
        set(new AudioItem("http://localhost:18471/live", "Live", "", AudioItem.Type.STREAM), RingtoneManager.TYPE_ALARM);
        // A stream gets the ERROR reply, and the alarm setting stays unset.
        assertEquals(SetRingtoneService.ERROR, answers.get(0).getAction());
        assertNull(Settings.System.getString(context.getContentResolver(), Settings.System.ALARM_ALERT));
    }
}
