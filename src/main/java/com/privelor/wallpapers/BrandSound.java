/*
 * Plays a short interface sound from the app's assets, but only when the ringer is normal, Do Not
 * Disturb is off and the system stream is audible. At most one MediaPlayer is held in the player
 * field. play releases any earlier player before building a new one, and stop releases it when
 * playback completes, when setup fails, or when a caller asks.
 */
package com.privelor.wallpapers;

import android.app.NotificationManager;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;

final class BrandSound {
    private final Context context;
    private MediaPlayer player;
    BrandSound(Context context) { this.context = context; }

    void play() {
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Any one of these skips the sound: silent or vibrate mode, any interruption filter other
        // than ALL, or system volume 0.
        if (audio.getRingerMode() != AudioManager.RINGER_MODE_NORMAL || notifications.getCurrentInterruptionFilter() != NotificationManager.INTERRUPTION_FILTER_ALL || audio.getStreamVolume(AudioManager.STREAM_SYSTEM) == 0) return;
        // Releasing the previous player first keeps a single player alive when play is called
        // repeatedly.
        stop();
        try (AssetFileDescriptor file = context.getAssets().openFd("assets/audio/surfaces-open.wav")) {
            player = new MediaPlayer();
            player.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build());
            player.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            // Scales the clip to 32% of the stream volume on both channels.
            player.setVolume(.32f, .32f);
            // Releases the player as soon as the clip ends, so the player does not stay allocated
            // until the next play.
            player.setOnCompletionListener(finished -> stop());
            player.prepare();
            player.start();
        } catch (Exception ignored) { stop(); }
    }

    /**
     * Safe to call repeatedly: with no player it returns at once, and release errors are swallowed
     * so the field is always reset.
     */
    void stop() {
        if (player == null) return;
        try { player.release(); } catch (Exception ignored) {}
        player = null;
    }
}
