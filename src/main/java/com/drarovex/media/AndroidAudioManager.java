package com.drarovex.media;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;

/**
 * The app's sound goes to the music stream: the activity's volume keys set it, and the app asks
 * for its focus when it comes to the front. One per process, told the current activity by
 * getInstance.
 */
public class AndroidAudioManager {
    private static AndroidAudioManager sInstance;
    private Context mContext;

    public static synchronized AndroidAudioManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new AndroidAudioManager();
        }
        sInstance.mContext = context;
        return sInstance;
    }

    public void onCreate() {
        ((Activity) mContext).setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }

    public void onResume() {
        AudioManager audio = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        audio.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
    }
}
