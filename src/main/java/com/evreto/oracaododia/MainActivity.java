/*
 * Plays a daily prayer audio clip streamed over HTTP, with play and pause floating buttons, a
 * progress bar, a remaining-time label and a status notification. On the first play tap, getData
 * fetches a JSON array from a server, and the first entry's "Data" string names the MP3 that is
 * loaded and prepared synchronously before it starts. The primeiro flag separates that first load
 * from later resumes, while isPlaying decides whether the pause button acts. UpdateSongTime
 * reschedules itself every 100 ms to refresh progress and remaining time, and resets the state
 * near the clip's end so the next tap reloads it.
 */
package com.evreto.oracaododia;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.NotificationCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {

    /**
     * Single player shared by all handlers; it is reset after a load failure or at the end of a
     * clip, and released in onDestroy.
     */
    MediaPlayer mediaPlayer = new MediaPlayer();
    /**
     * primeiro stays true until a clip has been loaded and started, and goes back to true when
     * playback ends; isPlaying tracks whether the pause button may act.
     */
    boolean isPlaying = false, primeiro = true;
    private FloatingActionButton player, pause;
    ProgressBar barraProgress;
    /**
     * Duration and current position in milliseconds, read from the player and kept as doubles.
     */
    private double finalTime = 0, startTime = 0;
    private Handler myHandler = new Handler();
    private TextView tempoRestante, tempoDouble;
    String url = "";
    WebView browser;

    String endereco = "http://www.audio-app.example/oracao/_android/select.php";
    String linha = null, dataPhp = null;
    InputStream is = null;
    /**
     * Filled by getData with each array element's "Data" field in order; only val[0] is used to
     * build the audio address.
     */
    String[] val;
    public static int oneTimeOnly = 0;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        browser = (WebView) findViewById(R.id.banner);

        browser.getSettings().setLoadsImagesAutomatically(true);
        browser.getSettings().setJavaScriptEnabled(true);
        browser.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        browser.setBackgroundColor(Color.TRANSPARENT);

        // The banner page is loaded only when a network is connected; otherwise an empty address
        // is loaded.
        if (verificaConexao() == true) {
            browser.loadUrl("http://www.audio-app.example/oracao/banner.php");

        } else {
            browser.loadUrl("");
        }


        // Allows network access on the calling thread, which getData and the synchronous prepare
        // need because they run inside a click handler on the UI thread.
        final StrictMode.ThreadPolicy tp = new StrictMode.ThreadPolicy.Builder().permitNetwork().build();
        StrictMode.setThreadPolicy(tp);


        player = (FloatingActionButton) findViewById(R.id.play);
        pause = (FloatingActionButton) findViewById(R.id.pause);
        // Only one of play and pause is shown at a time, and pause starts hidden.
        pause.setVisibility(View.INVISIBLE);
        barraProgress = (ProgressBar) findViewById(R.id.progressBar2);
        barraProgress.setClickable(false);
        tempoRestante = (TextView) findViewById(R.id.tx3);
        tempoRestante.setVisibility(View.INVISIBLE);


        player.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // On the first tap, or the first after a clip ended, fetch the name and load the
                // clip; otherwise just resume the paused player.
                if (primeiro == true) {

                    // Without a network, the custom toast layout is shown and no state changes, so
                    // the next tap tries again.
                    if (verificaConexao() == false) {
                        LayoutInflater inflater = getLayoutInflater();
                        View layout = inflater.inflate(R.layout.activity_toast,
                                (ViewGroup) findViewById(R.id.toast_layout_root));

                        Toast toast = new Toast(MainActivity.this);
                        toast.setDuration(Toast.LENGTH_LONG);
                        toast.setView(layout);
                        toast.show();
                    } else {

                        Handler h = new Handler();
                        h.postDelayed(new Runnable() {
                            @Override
                            public void run() {

                            }
                        }, 3000);

                        // Blocks until the list is read; if val is still null or empty here, the
                        // val[0] access below throws a RuntimeException that the catch handles.
                        getData();
                        browser.loadUrl("http://www.audio-app.example/oracao/banner.php");
                        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                        try {
                            // For example, if val[0] is "x", the address ends in "/_audio/x.mp3".
                            url = "http://audio-app.example/oracao/_audio/" + val[0] + ".mp3";
                            mediaPlayer.setDataSource(url);
                            mediaPlayer.prepare();
                        } catch (IOException | RuntimeException e) {
                            e.printStackTrace();
                            // reset returns the player to idle so setDataSource can be called
                            // again on a later tap; primeiro stays true.
                            mediaPlayer.reset();
                            Toast.makeText(MainActivity.this, R.string.sem_conexao, Toast.LENGTH_LONG).show();
                            return;
                        }
                        mediaPlayer.start();
                        isPlaying = true;
                        primeiro = false;
                        criarNotificacao();

                        player.setVisibility(View.INVISIBLE);
                        pause.setVisibility(View.VISIBLE);

                        tempoRestante.setVisibility(View.VISIBLE);
                        // The duration becomes the bar's maximum, so its progress value is the
                        // position in milliseconds.
                        finalTime = mediaPlayer.getDuration();
                        startTime = mediaPlayer.getCurrentPosition();
                        barraProgress.setMax((int) finalTime);
                        if (oneTimeOnly == 0) {
                            oneTimeOnly = 1;
                        }
                        barraProgress.setProgress((int) startTime);
                        // Starts the refresh loop; UpdateSongTime keeps rescheduling itself from
                        // here on.
                        myHandler.postDelayed(UpdateSongTime, 100);
                    }
                } else {
                    // Resume path: the data source is already prepared, so start continues from
                    // the paused position.
                    mediaPlayer.start();
                    criarNotificacao();
                    player.setBackgroundResource(R.drawable.ic_action_pause);


                    player.setVisibility(View.INVISIBLE);
                    pause.setVisibility(View.VISIBLE);
                    isPlaying = true;
                }
            }


        });


        pause.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps are ignored when nothing is playing.
                if (isPlaying) {
                    mediaPlayer.pause();
                    pauseNotificacao();
                    player.setVisibility(View.VISIBLE);
                    pause.setVisibility(View.INVISIBLE);
                    isPlaying = false;
                }
            }
        });

    }

    /**
     * Takes a View argument, as a click handler set from a layout does, and sends a plain-text
     * recommendation to whichever app handles ACTION_SEND.
     */
    public void compartilha(View v){

        Intent cp = new Intent(Intent.ACTION_SEND);
        cp.setType("text/plain");
        cp.putExtra(Intent.EXTRA_TEXT,"Confira o aplicativo Oração do Dia para seu smartphone. Baixe agora em \n https://goo.gl/BF9sM2");
        startActivity(cp);

    }

    @Override
    public void onBackPressed() {
        // Pauses rather than stops, then sends the task to the background instead of finishing, so
        // the activity and its player stay alive.
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            pauseNotificacao();
            player.setVisibility(View.VISIBLE);
            pause.setVisibility(View.INVISIBLE);
            isPlaying = false;
        }
        moveTaskToBack(true);
    }

    @Override
    protected void onDestroy() {
        // The refresh loop is removed before release, because UpdateSongTime calls into the
        // player.
        myHandler.removeCallbacks(UpdateSongTime);
        mediaPlayer.release();
        removerNotificacao();
        super.onDestroy();
    }

    /**
     * Posts the "playing" notification under the id R.drawable.oracao_not; pauseNotificacao posts
     * under the same id, so the two replace each other, and tapping either opens this activity.
     */
    public void criarNotificacao() {
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        Intent resultIntent = new Intent(this, MainActivity.class);
        PendingIntent p = PendingIntent.getActivity(this, 0, resultIntent, 0);
        int colorID = getResources().getColor(R.color.colorPrimary);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
        builder.setContentTitle("Oração do Dia");
        builder.setContentText("Reproduzindo");


        builder.setColor(colorID);
        builder.setSmallIcon(R.drawable.oracao_not);
        // Opens this activity when the notification is tapped
        builder.setContentIntent(p);

        nm.notify(R.drawable.oracao_not, builder.build());

    }   

    public void pauseNotificacao() {
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Clears every notification of this app before posting the paused one.
        nm.cancelAll();
        Intent resultIntent = new Intent(this, MainActivity.class);
        PendingIntent p = PendingIntent.getActivity(this, 0, resultIntent, 0);
        int colorID = getResources().getColor(R.color.colorPrimary);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
        builder.setContentTitle("Oração do Dia");
        builder.setContentText("Pause");


        builder.setColor(colorID);
        builder.setSmallIcon(R.drawable.oracao_not);
        // Opens this activity when the notification is tapped
        builder.setContentIntent(p);

        nm.notify(R.drawable.oracao_not, builder.build());
    }

    public void removerNotificacao() {
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancelAll();
    }


    /**
     * Runs on the main thread every 100 ms once playback has first started, and keeps rescheduling
     * after the clip ends.
     */
    private Runnable UpdateSongTime = new Runnable() {
        @Override
        public void run() {

            startTime = mediaPlayer.getCurrentPosition();
            // Less than 300 ms left: stop and reset the player
            if ((finalTime - startTime) < 300) {
                // Within 300 ms of the end, playback is stopped and play, pause, primeiro and the
                // label return to their starting state.
                mediaPlayer.stop();
                removerNotificacao();
                player.setVisibility(View.VISIBLE);
                pause.setVisibility(View.INVISIBLE);
                isPlaying = false;
                primeiro = true;
                url = "";
                // reset puts the player back in the idle state so the next play tap can set a new
                // data source.
                mediaPlayer.reset();
                tempoRestante.setVisibility(View.INVISIBLE);
            }
            // Remaining time as mm:ss; for 125000 ms left, minutes are 2 and seconds are 125 minus
            // 120, giving "02:05".
            tempoRestante.setText(String.format("%02d:%02d", TimeUnit.MILLISECONDS.toMinutes((long) finalTime - (long) startTime), TimeUnit.MILLISECONDS.toSeconds((long) finalTime - (long) startTime) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes((long) finalTime - (long) startTime))));

            barraProgress.setProgress((int) startTime);

            myHandler.postDelayed(this, 100);
        }
    };

    /**
     * True only when there is an active network that is both available and connected; the manager
     * is queried once for each check.
     */
    public boolean verificaConexao() {
        boolean conectado;
        ConnectivityManager conectivtyManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (conectivtyManager.getActiveNetworkInfo() != null
                && conectivtyManager.getActiveNetworkInfo().isAvailable()
                && conectivtyManager.getActiveNetworkInfo().isConnected()) {
            conectado = true;

        } else {
            conectado = false;
        }
        return conectado;
    }



   /**
    * Reads the whole response body into dataPhp, parses it as a JSON array of objects and stores
    * each object's "Data" string in val. Each stage catches and prints its own exception, so a
    * failure leaves is, dataPhp or val as they were and the next stage may fail in turn.
    */
   private void getData() {
    try {
        URL url = new URL(endereco);
        HttpURLConnection con = (HttpURLConnection) url.openConnection();
        con.setRequestMethod("GET");
        is = new BufferedInputStream(con.getInputStream());

    } catch (Exception e) {
        e.printStackTrace();
    }
    try {
        BufferedReader br = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        // readLine drops line breaks, so the lines are joined directly into one string.
        while ((linha = br.readLine()) != null) {
            sb.append(linha);
        }
        is.close();
        dataPhp = sb.toString();
    } catch (Exception e) {
        e.printStackTrace();
    }
    try {
        JSONArray js = new JSONArray(dataPhp);
        // val is replaced by a new array sized to the element count; if getString fails partway,
        // earlier entries stay set and the rest stay null.
        val = new String[js.length()];
        for (int i = 0; i < js.length(); i++) {
            JSONObject jo = js.getJSONObject(i);
            val[i]=jo.getString("Data");

        }
    } catch (Exception e) {
        e.printStackTrace();
    }
}

}
