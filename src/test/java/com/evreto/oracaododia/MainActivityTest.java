/*
 * Robolectric tests that launch MainActivity through its launcher intent and check banner loading,
 * playback, notifications, progress, toasts, sharing and teardown against shadowed Android
 * services. Once per class, StubServer starts and serves select.php with today's date as ddMM, and
 * the matching audio URL is built. Before each test, the shadow media player is given a 5000 ms
 * clip for that URL, and a fresh activity is set up. Helpers go offline through the shadow
 * connectivity manager, advance time on the main looper, and read posted notifications.
 */
package com.evreto.oracaododia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.List;

import audioapp.StubServer;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Clip length in ms. It is also the expected progress bar maximum, and the time passed to idle
     * to reach the clip's end.
     */
    static final int DURATION = 5000;
    static String audio;
    Application app = RuntimeEnvironment.getApplication();
    MainActivity activity;
    ActivityController<MainActivity> controller;

    @BeforeClass
    public static void startServer() throws Exception {
        // StubServer starts its HttpServer and returns, so the server thread keeps answering for
        // every later test. With no arguments, the port comes from http.proxyPort, or 8089.
        StubServer.main(new String[0]);
        // Example: on 7 March the path ends in 0703.mp3, the same ddMM that the stub returns as
        // "Data".
        audio = "http://audio-app.example/oracao/_audio/" + new SimpleDateFormat("ddMM").format(new Date()) + ".mp3";
    }

    @Before
    public void launch() {
        // Registered before launching so the player knows the clip's length. MediaInfo's second
        // argument, 0, is the preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(audio), new MediaInfo(DURATION, 0));
        activity = start();
    }

    MainActivity start() {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup() drives the activity through create, start and resume, so its views and the
        // banner request exist before the test body runs. The controller is kept so
        // destroyReleasesThePlayer can destroy this same activity.
        controller = Robolectric.buildActivity(MainActivity.class, launcher).setup();
        return controller.get();
    }

    void offline() {
        // A null active network is what the app's connectivity check sees as having no connection.
        // It also applies to activities started afterwards, as in the relaunch below.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    void idle(int ms) {
        // Advances the main looper's clock and runs the delayed messages that fall due. Progress
        // updates and clip completion happen only through this call.
        shadowOf(activity.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    int visibility(int id) {
        return activity.findViewById(id).getVisibility();
    }

    List<Notification> notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    String notificationText() {
        // Requires exactly one notification before reading its text, so a duplicate post fails
        // here.
        assertEquals(1, notifications().size());
        return notifications().get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    void assertPlaying(boolean playing) {
        assertEquals(playing, activity.mediaPlayer.isPlaying());
        // Playing shows only the pause button, and stopped shows only the play button.
        assertEquals(playing ? View.INVISIBLE : View.VISIBLE, visibility(R.id.play));
        assertEquals(playing ? View.VISIBLE : View.INVISIBLE, visibility(R.id.pause));
    }

    @Test
    public void startLoadsBannerOnlyWhenConnected() {
        assertEquals("http://www.audio-app.example/oracao/banner.php", shadowOf(activity.browser).getLastLoadedUrl());
        assertPlaying(false);
        assertEquals(View.INVISIBLE, visibility(R.id.tx3));

        offline();
        // The relaunch after going offline takes the no-connection path, so nothing is loaded and
        // the last loaded URL is empty.
        activity = start();
        assertEquals("", shadowOf(activity.browser).getLastLoadedUrl());
    }

    @Test
    public void playFetchesTheDaysPrayer() {
        activity.findViewById(R.id.play).performClick();

        assertEquals(DataSource.toDataSource(audio), shadowOf(activity.mediaPlayer).getDataSource());
        assertPlaying(true);
        Notification n = notifications().get(0);
        assertEquals("Oração do Dia", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Reproduzindo", notificationText());
        assertEquals(MainActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
        assertEquals(DURATION, activity.barraProgress.getMax());

        idle(2000);
        // Example: if played is 1950, then (5000 - 1950) / 1000 is 3 by integer division, so the
        // label must read "00:03".
        int played = activity.barraProgress.getProgress();
        assertTrue(played >= 1900);
        assertEquals(View.VISIBLE, visibility(R.id.tx3));
        assertEquals(String.format("00:%02d", (DURATION - played) / 1000), ((TextView) activity.findViewById(R.id.tx3)).getText().toString());
    }

    @Test
    public void endResetsAndNextTapFetchesAgain() {
        activity.findViewById(R.id.play).performClick();
        // Idling the full clip length lets the shadow player finish, which should reset the
        // player, the notification and the views.
        idle(DURATION);

        assertEquals(ShadowMediaPlayer.State.IDLE, shadowOf(activity.mediaPlayer).getState());
        assertTrue(notifications().isEmpty());
        assertPlaying(false);
        assertEquals(View.INVISIBLE, visibility(R.id.tx3));

        // val is cleared before the second tap, which must then set the same day's URL as a fresh
        // data source.
        activity.val = null;
        activity.findViewById(R.id.play).performClick();
        assertPlaying(true);
        assertEquals(DataSource.toDataSource(audio), shadowOf(activity.mediaPlayer).getDataSource());
    }

    @Test
    public void playWithoutConnectionShowsToast() {
        offline();
        activity.findViewById(R.id.play).performClick();

        View toast = ShadowToast.getLatestToast().getView();
        assertEquals(activity.getString(R.string.sem_conexao), ((TextView) ((ViewGroup) toast).getChildAt(0)).getText().toString());
        assertEquals(ShadowMediaPlayer.State.IDLE, shadowOf(activity.mediaPlayer).getState());
        assertTrue(notifications().isEmpty());
    }

    @Test
    public void playWhenThePrayerCantBeHadStaysStopped() {
        String endereco = activity.endereco;
        // Replacing "select" points the request at a path the stub has no context for, so the
        // fetch fails and the no-connection toast is expected.
        activity.endereco = endereco.replace("select", "missing");
        activity.findViewById(R.id.play).performClick();
        assertPlaying(false);
        assertTrue(notifications().isEmpty());
        assertEquals(activity.getString(R.string.sem_conexao), ShadowToast.getTextOfLatestToast());

        activity.endereco = endereco;
        // The date request now succeeds, but setting the data source throws IOException, so
        // playback must stay off and no notification may appear.
        ShadowMediaPlayer.addException(DataSource.toDataSource(audio), new IOException("unreachable"));
        activity.findViewById(R.id.play).performClick();
        assertPlaying(false);
        assertTrue(notifications().isEmpty());
    }

    @Test
    public void pauseAndResume() {
        activity.findViewById(R.id.play).performClick();
        idle(500);
        activity.findViewById(R.id.pause).performClick();
        assertPlaying(false);
        assertEquals("Pause", notificationText());
        int stopped = activity.mediaPlayer.getCurrentPosition();

        idle(1000);
        activity.findViewById(R.id.play).performClick();
        assertPlaying(true);
        assertEquals("Reproduzindo", notificationText());
        int resumed = activity.mediaPlayer.getCurrentPosition();
        // Resume must continue from the paused position. The 1000 ms spent paused must not count,
        // and 100 ms of slack allows for clock steps.
        assertTrue(resumed >= stopped && resumed < stopped + 100);
    }

    @Test
    public void backKeyPausesAndKeepsActivity() {
        activity.findViewById(R.id.play).performClick();
        // The back press must pause playback instead of finishing the activity.
        activity.onBackPressed();

        assertPlaying(false);
        assertEquals("Pause", notificationText());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void destroyReleasesThePlayer() {
        activity.findViewById(R.id.play).performClick();
        idle(500);
        // Destroy must put the player in END and clear the notification. The unchanged progress
        // after another 1000 ms shows that no updates keep running.
        controller.destroy();

        assertEquals(ShadowMediaPlayer.State.END, shadowOf(activity.mediaPlayer).getState());
        assertTrue(notifications().isEmpty());
        int shown = activity.barraProgress.getProgress();
        idle(1000);
        assertEquals(shown, activity.barraProgress.getProgress());
    }

    @Test
    public void shareSendsInvitation() {
        activity.findViewById(R.id.compartilha).performClick();

        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("text/plain", sent.getType());
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).startsWith("Confira o aplicativo Oração do Dia"));
    }

    @Test
    public void novaActivityOpensOnItsLayout() throws Exception {
        NovaActivity nova = Robolectric.setupActivity(NovaActivity.class);

        // getActivityInfo throws NameNotFoundException when NovaActivity is not declared in the
        // manifest, so this call checks the declaration.
        app.getPackageManager().getActivityInfo(nova.getComponentName(), 0);
        // One child under android.R.id.content means the activity set its own layout on create.
        assertEquals(1, ((ViewGroup) nova.findViewById(android.R.id.content)).getChildCount());
    }
}
