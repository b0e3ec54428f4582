/*
 * Runs each request on the IntentService worker thread: onHandleIntent reads the track, its
 * playlist folder and the sound type from the extras, turns live streams away at once, and hands
 * the rest to setSound. setSound picks the public folder from the type, opens the source,
 * describes the file for the media store, stores it by the path that fits the Android version,
 * then makes it the default for that type. Both outcomes go through answer, which sends the
 * broadcast and shows the toast.
 */
package com.ixlerel.dev470543.app725817;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;
import android.webkit.URLUtil;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes a track the default ringtone, notification or alarm sound: copies the asset, or downloads
 * the http file, into the public Ringtones, Notifications or Alarms folder, adds it to the media
 * store and sets it with RingtoneManager. Answers with a RINGTONE_SET or ERROR local broadcast and
 * tells the user with a toast.
 */
public class SetRingtoneService extends IntentService {
    static final String AUDIO_ITEM = "com.ixlerel.dev470543.app725817.SetRingtoneService.AUDIO_ITEM";
    static final String AUDIO_FOLDER = "com.ixlerel.dev470543.app725817.SetRingtoneService.AUDIO_FOLDER";
    static final String RINGTONE_TYPE = "com.ixlerel.dev470543.app725817.SetRingtoneService.RINGTONE_TYPE";
    static final String RINGTONE_SET = "com.ixlerel.dev470543.app725817.SetRingtoneService.RINGTONE_SET";
    static final String ERROR = "com.ixlerel.dev470543.app725817.SetRingtoneService.ERROR";
    /** The content uri of the new sound, in the RINGTONE_SET broadcast. */
    static final String URI = "com.ixlerel.dev470543.app725817.SetRingtoneService.URI";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
        String folder = intent.getStringExtra(AUDIO_FOLDER);
        // With no type extra the sound becomes a ringtone; any type other than notification or
        // alarm is also named a ringtone here.
        int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        String typeName = getString(type == RingtoneManager.TYPE_NOTIFICATION ? R.string.notification_sound
                : type == RingtoneManager.TYPE_ALARM ? R.string.alarm_sound : R.string.ringtone);
        if (item.type.isLiveStream()) {
            // a live stream never ends, so there is no file to copy
            answer(new Intent(ERROR).putExtra(RINGTONE_TYPE, type), getString(R.string.unable_to_set_live_stream, typeName));
            return;
        }
        try {
            // An IOException from opening the source, copying, or a media store insert that
            // returns null ends in the ERROR broadcast below.
            Uri soundUri = setSound(item, folder, type);
            // The uri travels as a string, so receivers parse it back into a Uri.
            answer(new Intent(RINGTONE_SET).putExtra(RINGTONE_TYPE, type).putExtra(URI, soundUri.toString()),
                    getString(R.string.ringtone_set, item.title, typeName));
        } catch (IOException e) {
            e.printStackTrace();
            answer(new Intent(ERROR).putExtra(RINGTONE_TYPE, type), getString(R.string.unable_to_set_ringtone, item.title, typeName));
        }
    }

    private Uri setSound(AudioItem item, String folder, int type) throws IOException {
        // Keep this type-to-folder mapping in step with the type-to-name mapping in
        // onHandleIntent.
        String dirName = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
        InputStream in;
        String name;
        if (item.isAsset()) {
            // assets lie under the playlist folder when it has one
            in = getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
            // Only the last path segment names the copy, so "sounds/bell.mp3" is saved as
            // "bell.mp3".
            name = new File(item.uri).getName();
        } else {
            in = new URL(item.uri).openStream();
            name = URLUtil.guessFileName(item.uri, null, null);
        }
        // The MIME type comes from the file name's extension; when none is known, audio/mpeg is
        // stored instead.
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name));
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
        // The flag matching the requested type is set, so the sound shows up in that type's picker
        // and not among music.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        Uri soundUri;
        try {
            // From Android Q the media store row is inserted first and gives the output stream, so
            // DATA and SIZE are not set on this path.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // the media store owns the public folders: it makes the file, the app writes it
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, dirName);
                soundUri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                if (soundUri == null) {
                    throw new IOException("The media store refused " + name);
                }
                // copy closes the output stream itself; the input is closed by the finally below.
                copy(in, getContentResolver().openOutputStream(soundUri));
            } else {
                File dir = Environment.getExternalStoragePublicDirectory(dirName);
                File file = new File(dir, name);
                // Before Q the file is written first, because DATA and SIZE below need its path
                // and final length.
                dir.mkdirs();
                copy(in, new FileOutputStream(file));
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                values.put(MediaStore.MediaColumns.SIZE, file.length());
                soundUri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
                if (soundUri == null) {
                    throw new IOException("The media store refused " + file);
                }
            }
        } finally {
            // Closes the source on success and failure alike, so an asset or a connection is not
            // left open when the insert or the copy throws.
            in.close();
        }
        // Runs only after the file is fully written and has a media store uri, so the default
        // never points at a missing sound.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, soundUri);
        return soundUri;
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            out.close();
        }
    }

    private void answer(Intent broadcast, final String message) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
        // The toast is posted to the main looper because this method is called from the worker
        // thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
            }
        });
    }
}
