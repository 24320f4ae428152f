package com.privelor.wallpapers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.media.AudioManager;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BrandSoundTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final AudioManager audio = app.getSystemService(AudioManager.class);
    private final List<ShadowMediaPlayer> players = new ArrayList<>();

    @Before public void setUp() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(250, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        audio.setStreamVolume(AudioManager.STREAM_SYSTEM, 3, 0);
    }

    @Test public void playsWhenTheScreenOpensAndReleasesAfterPlayback() {
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(1, players.size());
        assertEquals(State.STARTED, players.get(0).getState());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(State.END, players.get(0).getState());
    }

    @Test public void staysSilentForSilentRingerDoNotDisturbOrZeroVolume() {
        BrandSound sound = new BrandSound(app);
        audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
        sound.play();
        audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        app.getSystemService(NotificationManager.class).setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_PRIORITY);
        sound.play();
        app.getSystemService(NotificationManager.class).setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_ALL);
        audio.setStreamVolume(AudioManager.STREAM_SYSTEM, 0, 0);
        sound.play();
        assertTrue(players.isEmpty());
    }

    @Test public void holdsOnePlayer() {
        BrandSound sound = new BrandSound(app);
        sound.play();
        sound.play();
        assertEquals(State.END, players.get(0).getState());
        assertEquals(State.STARTED, players.get(1).getState());
    }
}
