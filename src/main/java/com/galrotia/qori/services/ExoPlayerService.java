/*
 * Plays a list of DataMp3 tracks through one ExoPlayer inside an Android service that clients both
 * bind to and start, streaming URLs or reading local files while a foreground notification offers
 * previous, play/pause, next and close buttons. A client binds through PlayerBinder, hands over
 * the list with play, then moves through it with playTrack, nextSong, prevSong, playStop and seek.
 * Notification buttons come back as action intents in onStartCommand, which call those same
 * methods. Each track change runs stopPlayer, which releases the player, and then
 * sendTackToPlayer, which has startExoPlayer build a fresh player once audio focus is granted. A
 * listener on that player keeps isPlaying, buffering and isOnerrorLink current and redraws the
 * notification, while a phone-state receiver pauses playback during calls.
 */
package com.galrotia.qori.services;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.RequiresApi;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.RemoteViews;

import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.LoadControl;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.extractor.ExtractorsFactory;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.ExoTrackSelection;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.trackselection.TrackSelector;
import com.google.android.exoplayer2.upstream.BandwidthMeter;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.FileDataSource;
import com.google.android.exoplayer2.util.Util;
import com.galrotia.qori.NavigationDrawerMain;
import com.galrotia.qori.R;
import com.galrotia.qori.dals.TrackDal;
import com.galrotia.qori.models.DataMp3;

import java.io.File;
import java.util.ArrayList;
import java.util.Random;

public class ExoPlayerService extends Service implements AudioManager.OnAudioFocusChangeListener{
    /**
     * ID passed to NotificationManager.cancel on the stop-foreground action on Lollipop and later;
     * the foreground notification itself is posted under NOTIFICATION_ID.
     */
    private static final int NOTIFICATION_TAG = 7953;
    /**
     * Path or URL of the current track, copied from track.getPath() just before each
     * sendTackToPlayer call; being static, it is shared by every instance of the class.
     */
    private static String streamURL = "";
    private final String LOG_TAG = "NotificationService";
    /**
     * Static so it can be read without a binding; the listener sets it false on timeline change,
     * buffering, end and error, and copies playWhenReady into it on STATE_READY.
     */
    public static boolean isPlaying;
    /**
     * Assigned in startExoPlayer; onDestroy abandons audio focus only when this has been set.
     */
    private AudioManager mAudioManager;
    private SimpleExoPlayer exoPlayer;
    /**
     * Set true after a playback error or a failed prepare and cleared when a new track is chosen
     * or the player reaches READY; showNotification reads it to choose the play-button icon.
     */
    private boolean isOnerrorLink;
    private MediaSession mSession;
    private MediaController mController;
    /**
     * Position of track within tracks; nextSong and prevSong wrap it at both ends of the list.
     */
    private Integer indexLagu;
    /**
     * Held by reference from play; every navigation method indexes into it, so play must run
     * before any of them.
     */
    private ArrayList<DataMp3> tracks;
    /**
     * The list entry, or the stored TrackDal record with the same download path when one exists;
     * its getPath() is what gets played.
     */
    private DataMp3 track;
    /**
     * Records on focus loss whether playback had been requested.
     */
    private boolean shouldResumeAfterInterruption;
    NotificationManager notificationManager;
    Notification notification;
    Intent initIntent;
    private WifiManager.WifiLock wifiLock;
    /**
     * Only stored and returned by getRepeat; what happens at the end of a track is decided by
     * replaying.
     */
    boolean repeat;
    boolean shuffle;
    /**
     * True from STATE_BUFFERING until STATE_READY or an error; while it is set, and no error is
     * flagged, the notification shows the buffering image in place of play/pause.
     */
    boolean buffering = false;
    boolean playAfterBuffering = true;
    /**
     * Reset to 0 on each granted startExoPlayer call and read through getBufferingDownload.
     */
    private int buffer;
    /**
     * Read at STATE_ENDED: 2 replays the same track from the start, 1 advances with nextSong, and
     * any other value leaves the player stopped.
     */
    private int replaying;
    public ExoPlayerService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void initMediaSessions() {
        mSession = new MediaSession(getApplicationContext(), "Player Session");
        mController = new MediaController(getApplicationContext(), mSession.getSessionToken());
        mSession.setCallback(new MediaSession.Callback() {
            @Override
            public void onPause() {
                super.onPause();

            }

            @Override
            public void onSkipToNext() {
                super.onSkipToNext();

            }

            @Override
            public void onSkipToPrevious() {
                super.onSkipToPrevious();
            }

            @Override
            public void onPlay() {
                super.onPlay();
            }
        });
    }

    private static final int NOTIFICATION_ID = 111;
    @Override
    public void onCreate() {
        super.onCreate();
        exoPlayer = null;
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        initIntent = new Intent("com.galrotia.qori.services.init");
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.intent.action.PHONE_STATE");
        registerReceiver(phoneStateReceiver, filter);
    }

    /**
     * Opens the file source up front so getUri returns the opened file's URI, and closes it once
     * the media source holds that URI. The factory always hands back this same instance, which the
     * extractor opens again. A failed open is only logged.
     */
    private MediaSource prepareExoPlayerFromFileUri(Uri uri){
        // The URI comes from Uri.parse on a plain file path, so it has no scheme and
        // FileDataSource reads its path component.
        DataSpec dataSpec = new DataSpec(uri);
        final FileDataSource fileDataSource = new FileDataSource();
        try {
            fileDataSource.open(dataSpec);
        } catch (FileDataSource.FileDataSourceException e) {
            e.printStackTrace();
        }
        DataSource.Factory factory = new DataSource.Factory() {
            @Override
            public DataSource createDataSource() {
                return fileDataSource;
            }
        };
        MediaSource audioSource = new ProgressiveMediaSource.Factory(factory, new DefaultExtractorsFactory()).createMediaSource(MediaItem.fromUri(fileDataSource.getUri()));
        try {
            fileDataSource.close();
        } catch (FileDataSource.FileDataSourceException e) {
            e.printStackTrace();
        }

        return audioSource;
    }

    /**
     * One binder serves every client; its getService hands back this service so clients can call
     * its public methods directly.
     */
    private final IBinder mBinder = new PlayerBinder();

    public boolean isPlay(){
        return isPlaying;
    }
    public boolean getErrorLink(){
        return isOnerrorLink;
    }
    public DataMp3 getTrack(){
        return  track;
    }

    /**
     * Returns 0 when there is no player; otherwise the player's duration in milliseconds, cast to
     * int.
     */
    public int getTotalTime() {
        int total = 0;
        if (exoPlayer != null) {
            total = (int) exoPlayer.getDuration();
        }
        return total;
    }
    public void setBuffering(boolean buffering) {
        this.buffering = buffering;
    }
    public Integer getPosindexlagu(){
        return indexLagu;
    }
    public Boolean isBuffering() {
        return buffering;
    }

    public boolean getPlayAfterBuffering() {
        return playAfterBuffering;
    }

    public int getBufferingDownload() {
        return buffer;
    }
    public void setReplaying(int replaying) {
        this.replaying = replaying;
    }
    /**
     * Returned from onBind so bound clients can get the running service instance.
     */
    public class PlayerBinder extends Binder {
        public ExoPlayerService getService() {
            return ExoPlayerService.this;
        }
    }

    /**
     * Needs tracks to have been set by play. stopPlayer must run before sendTackToPlayer: it nulls
     * the player, so sendTackToPlayer builds a new one and prepares the new source instead of just
     * resuming the old one.
     */
    public void playTrack(Integer indexLagu){
        this.indexLagu = indexLagu;
        isOnerrorLink = false;
        track = tracks.get(this.indexLagu);
        TrackDal trackDal = new TrackDal(this);
        trackDal.getConnect();
        if (trackDal.checkExistTrackByDownloadPath(track.getDownloadPath())) {
            track = trackDal.getTrackByDownloadPath(track.getDownloadPath());
        }
        trackDal.close();
        stopPlayer();
        streamURL = track.getPath();
        sendTackToPlayer(streamURL);
    }


    /**
     * Same steps as playTrack, but first replaces the track list with the caller's list, keeping a
     * reference rather than a copy.
     */
    public void play(final ArrayList<DataMp3> tracks, final Integer position) {
        this.indexLagu = position;
        this.tracks= tracks;
        isOnerrorLink = false;
        track = tracks.get(indexLagu);
        TrackDal trackDal = new TrackDal(this);
        trackDal.getConnect();
        if (trackDal.checkExistTrackByDownloadPath(track.getDownloadPath())) {
            track = trackDal.getTrackByDownloadPath(track.getDownloadPath());
        }
        trackDal.close();
        stopPlayer();
        streamURL = track.getPath();
        sendTackToPlayer(streamURL);
    }
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
    public void playStop(){
            if (exoPlayer != null){
                if (isPlaying){
                    exoPlayer.setPlayWhenReady(false);
                    isPlaying = false;
                    if (wifiLock != null && wifiLock.isHeld()) wifiLock.release();
                }else{
                    exoPlayer.setPlayWhenReady(true);
                    isPlaying = true;
                }
                showNotification();
            }
    }
    /**
     * Position is in milliseconds, and a player must exist.
     */
    public void seek(int position) {
        exoPlayer.seekTo(position);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public void resume() {
        if (exoPlayer != null) {
            try {
                exoPlayer.setPlayWhenReady(true);
                showNotification();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * Acts only while playing and, unlike playStop, removes the foreground notification rather
     * than redrawing it.
     */
    public void pause(){
        if (exoPlayer != null){
            try {
                if (isPlaying){
                    exoPlayer.setPlayWhenReady(false);
                    isPlaying = false;
                    cancelNotification();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public boolean getBuffering() {
        return buffering;
    }

    public void setRepeat(boolean key) {
        repeat = key;
    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
    public void setPlayAfterBuffering(boolean key) {
        if (!key) {
            cancelNotification();
        } else {
            showNotification();
        }
        playAfterBuffering = key;
    }

    /*Set Shuffle*/
    public void setShuffle(boolean key) {
        shuffle = key;
    }

    public boolean getShuffle() {
        return shuffle;
    }

    public boolean getRepeat() {
        return repeat;
    }

    public int getElapsedTime() {
        int total = 0;
        if (exoPlayer != null) {
            total = (int) exoPlayer.getCurrentPosition();
        }
        return total;
    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
    public void prevSong() {
        stopPlayer();
        isOnerrorLink = false;
        indexLagu -= 1;
        if (indexLagu < 0) {
            indexLagu = tracks.size() - 1;
        }
        track = tracks.get(indexLagu);
        TrackDal trackDal = new TrackDal(this);
        trackDal.getConnect();
        if (trackDal.checkExistTrackByDownloadPath(track.getDownloadPath())) {
            track = trackDal.getTrackByDownloadPath(track.getDownloadPath());
        }
        trackDal.close();
        streamURL = track.getPath();
        sendTackToPlayer(streamURL);
    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
    public void nextSong() {
        stopPlayer();
        if (!shuffle) {
            indexLagu += 1;
            isOnerrorLink = false;
            if (indexLagu >= tracks.size()) {
                indexLagu = 0;
            }
        } else {
            Random r = new Random();
            int index = r.nextInt(tracks.size());
            while (index == indexLagu && tracks.size() > 2) {
                index = r.nextInt(tracks.size());
            }
            indexLagu = index;
        }

        track = tracks.get(indexLagu);

        // As in playTrack, a stored record with the same download path replaces the list entry, so
        // its path is the one played.
        TrackDal trackDal = new TrackDal(this);
        trackDal.getConnect();
        if (trackDal.checkExistTrackByDownloadPath(track.getDownloadPath())) {
            track = trackDal.getTrackByDownloadPath(track.getDownloadPath());
        }
        trackDal.close();
        streamURL = track.getPath();
        sendTackToPlayer(streamURL);
    }


    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
    private void showNotification() {
        RemoteViews mRemoteViews = new RemoteViews(getPackageName(), R.layout.status_bar);
        RemoteViews mExpandedView = new RemoteViews(getPackageName(), R.layout.status_bar_expanded);
        mRemoteViews.setViewVisibility(R.id.status_bar_icon, View.VISIBLE);
        mRemoteViews.setViewVisibility(R.id.status_bar_album_art, View.GONE);
        mExpandedView.setImageViewBitmap(R.id.status_bar_album_art, Constants.getDefaultAlbumArt(this));
        Intent notificationIntent = new Intent(this, NavigationDrawerMain.class);
        notificationIntent.setAction("com.galrotia.qori.services.main");
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
        // All four service intents share request code 0 but carry different actions, so each gets
        // its own PendingIntent, which returns to onStartCommand.
        Intent previousIntent = new Intent(this, ExoPlayerService.class);
        previousIntent.setAction("com.galrotia.qori.services.prev");
        PendingIntent ppreviousIntent = PendingIntent.getService(this, 0, previousIntent, 0);
        Intent playIntent = new Intent(this, ExoPlayerService.class);
        playIntent.setAction("com.galrotia.qori.services.play");
        PendingIntent pplayIntent = PendingIntent.getService(this, 0, playIntent, 0);
        Intent nextIntent = new Intent(this, ExoPlayerService.class);
        nextIntent.setAction("com.galrotia.qori.services.next");
        PendingIntent pnextIntent = PendingIntent.getService(this, 0, nextIntent, 0);
        Intent stopIntent = new Intent(this, ExoPlayerService.class);
        stopIntent.setAction("com.galrotia.qori.services.stopforeground");
        PendingIntent pstopIntent = PendingIntent.getService(this, 0, stopIntent, 0);

        mRemoteViews.setOnClickPendingIntent(R.id.status_bar_play, pplayIntent);
        mExpandedView.setOnClickPendingIntent(R.id.status_bar_play, pplayIntent);

        mRemoteViews.setOnClickPendingIntent(R.id.status_bar_next, pnextIntent);
        mExpandedView.setOnClickPendingIntent(R.id.status_bar_next, pnextIntent);

        mRemoteViews.setOnClickPendingIntent(R.id.status_bar_prev, ppreviousIntent);
        mExpandedView.setOnClickPendingIntent(R.id.status_bar_prev, ppreviousIntent);

        mRemoteViews.setOnClickPendingIntent(R.id.status_bar_collapse, pstopIntent);
        mExpandedView.setOnClickPendingIntent(R.id.status_bar_collapse, pstopIntent);
        // Buffering with no error shows the buffering image; a player that is not buffering shows
        // pause while playing and play otherwise. With no player and no buffering, neither branch
        // sets an image.
        if (buffering && !getErrorLink()) {
            mRemoteViews.setImageViewResource(R.id.status_bar_play, R.drawable.circle_bg_white);
            mExpandedView.setImageViewResource(R.id.status_bar_play, R.drawable.circle_bg_white);
        } else if (exoPlayer != null && !buffering) {
            if (isPlaying) {
                mRemoteViews.setImageViewResource(R.id.status_bar_play, R.drawable.apollo_holo_dark_pause);
                mExpandedView.setImageViewResource(R.id.status_bar_play, R.drawable.apollo_holo_dark_pause);
            } else {
                mRemoteViews.setImageViewResource(R.id.status_bar_play, R.drawable.apollo_holo_dark_play);
                mExpandedView.setImageViewResource(R.id.status_bar_play, R.drawable.apollo_holo_dark_play);
            }
        }
        mRemoteViews.setTextViewText(R.id.status_bar_track_name, track.getTitle());
        mExpandedView.setTextViewText(R.id.status_bar_track_name, track.getTitle());

        Notification.Builder builder = new Notification.Builder(this);
        notification = builder.build();
        // The custom views are assigned to fields of the already built notification rather than
        // set through the builder.
        notification.contentView = mRemoteViews;
        notification.bigContentView = mExpandedView;
        // An ongoing notification cannot be swiped away; the collapse button, which sends the
        // stop-foreground action, is the way to close it.
        notification.flags = Notification.FLAG_ONGOING_EVENT;
        notification.icon = R.drawable.ic_launcher;
        notification.contentIntent = pendingIntent;

        startForeground(NOTIFICATION_ID,
                notification);
        Log.d("debugging", track.getPath());
    }

    public void cancelNotification() {
        // Removes the notification and leaves the foreground state; the service itself keeps
        // running.
        stopForeground(true);
    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // A sticky restart after the service was killed brings no intent and no tracks.
        if (intent == null) {
            return START_STICKY;
        }
        // The media session is created lazily on the first intent on Lollipop and later, and only
        // when mSession is still null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (mSession == null) {
                initMediaSessions();
            }
        }
        // Routes each notification action to the matching player method; the action is compared
        // with equals on getAction(), so every intent reaching here must carry an action.
        if (intent.getAction().equals("com.galrotia.qori.services.startforeground")) {
            showNotification();
        } else if (intent.getAction().equals("com.galrotia.qori.services.prev")) {
            Log.i(LOG_TAG, "Clicked Previous");
            prevSong();
        } else if (intent.getAction().equals("com.galrotia.qori.services.play")) {
            Log.i(LOG_TAG, "Clicked Play");
            playStop();
        } else if (intent.getAction().equals("com.galrotia.qori.services.next")) {
            Log.i(LOG_TAG, "Clicked Next");
            nextSong();
        } else if (intent.getAction().equals("com.galrotia.qori.services.stopforeground")) {
            Log.i(LOG_TAG, "Received Stop Foreground Intent");
            // Same teardown as stopPlayer, except that no notification is redrawn, because
            // stopForeground removes it right after.
            if (exoPlayer != null) {
                exoPlayer.stop();
                exoPlayer.seekTo(1);
                isPlaying = false;
                exoPlayer.release();
                exoPlayer = null;
            }
            if (wifiLock != null && wifiLock.isHeld()) wifiLock.release();
            stopForeground(true);
            stopSelf();
        }
        // On Lollipop and later the same action is also sent through the media controller's
        // transport controls, after the direct handling above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (intent.getAction().equals("com.galrotia.qori.services.startforeground")) {
                // Do nothing
            } else if (intent.getAction().equals("com.galrotia.qori.services.prev")) {
                mController.getTransportControls().skipToPrevious();
            } else if (intent.getAction().equals("com.galrotia.qori.services.play")) {
                mController.getTransportControls().play();
            } else if (intent.getAction().equals("com.galrotia.qori.services.next")) {
                mController.getTransportControls().skipToNext();
            } else if (intent.getAction().equals("com.galrotia.qori.services.stopforeground")) {
                NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.cancel(NOTIFICATION_TAG);
            }
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Gives up audio focus and releases the player and the Wi-Fi lock before unregistering the
        // phone-state receiver.
        if (mAudioManager != null) {
            mAudioManager.abandonAudioFocus(this);
        }
        if (exoPlayer != null) {
            exoPlayer.release();
        }
        if (wifiLock != null && wifiLock.isHeld()) wifiLock.release();
        unregisterReceiver(phoneStateReceiver);
        Log.i("DESTROY SERVICE", "destroy");
    }

    @Override
    public boolean onUnbind(Intent intent) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (mSession != null) {
                mSession.release();
            }
        }
        return super.onUnbind(intent);
    }




    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public void sendTackToPlayer(final String streamURL) {
        // Captured before startExoPlayer, because that call may create the player; when a player
        // already existed, only playWhenReady is set and its current source keeps playing, which
        // is why callers run stopPlayer first.
        boolean newPlayer = exoPlayer == null;
        startExoPlayer();
        Log.d("texxxnya", streamURL);
        if (newPlayer) {
            try {
                // Strings with a scheme URLUtil accepts go through DefaultDataSourceFactory, which
                // handles network and local URIs; a bare path falls to the file branch and plays
                // only if the file exists, and a missing file is only logged, leaving the player
                // unprepared.
                if (URLUtil.isValidUrl(streamURL)) {
                    Log.d("texxxnyasssss",streamURL);
                    DefaultBandwidthMeter defaultBandwidthMeter = new DefaultBandwidthMeter();
                    DataSource.Factory dataSourceFactory =
                            new DefaultDataSourceFactory(this, Util.getUserAgent(this, "MediaStreamClient"), defaultBandwidthMeter);
                    ExtractorsFactory extractorsFactory = new DefaultExtractorsFactory();
                    MediaSource audioSource = new ProgressiveMediaSource.Factory(dataSourceFactory, extractorsFactory).createMediaSource(MediaItem.fromUri(Uri.parse(streamURL)));
                    exoPlayer.prepare(audioSource);
                    exoPlayer.setPlayWhenReady(true);
                }else{
                    File f = new File(streamURL);
                    if (f.exists()){
                        Log.d("texxxnyasssss","play from file");
                        MediaSource audioSource = prepareExoPlayerFromFileUri(Uri.parse(streamURL));
                        exoPlayer.prepare(audioSource);
                        exoPlayer.setPlayWhenReady(true);
                    }else{
                        Log.d("texxxnyasssss","not found file");
                    }

                }
            } catch (Exception e) {
                // Any failure while preparing redraws the notification, drops the player
                // reference, flags the error for showNotification and getErrorLink, and stops the
                // service.
                e.printStackTrace();
                showNotification();
                exoPlayer = null;
                isOnerrorLink = true;
                stopSelf();
            }
        } else {
            exoPlayer.setPlayWhenReady(true);
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public void stopPlayer() {
        if (exoPlayer != null) {
            exoPlayer.stop();
            exoPlayer.seekTo(1);
            isPlaying = false;
            exoPlayer.release();
            exoPlayer = null;
        }
        if (wifiLock != null && wifiLock.isHeld()) wifiLock.release();
        stopSelf();
        showNotification();
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        // Loss values are zero or negative and gains are positive: a transient loss of -2 records
        // whether playWhenReady was set at that moment.
        if ( focusChange <= 0 ) {
            try {
                shouldResumeAfterInterruption = (exoPlayer != null) && (exoPlayer.getPlayWhenReady());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }else if (shouldResumeAfterInterruption) {
        }
    }
    /**
     * The "state" extra of a phone-state broadcast holds the call state: IDLE resumes playback,
     * and ringing or an active call pauses it.
     */
    BroadcastReceiver phoneStateReceiver = new BroadcastReceiver() {
        @Override
        @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
        public void onReceive(Context context, Intent intent) {
            String phoneState = intent.getStringExtra("state");
            if(phoneState.equals(TelephonyManager.EXTRA_STATE_IDLE)) {
                resume();
            }
            else{
                pause();
            }
        }
    };
    public void startExoPlayer() {
        // Audio focus is requested on every call; when it is denied, nothing else runs and the
        // player stays as it was.
        mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        int result = mAudioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN);
        if (result != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
        } else {
            WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            // A full-mode lock keeps Wi-Fi active while streaming. It is released on pause in
            // playStop, in stopPlayer, on the stop-foreground action, on a playback error and at
            // destroy.
            wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "wifiLock");
            wifiLock.acquire();
            buffer = 0;
            // The player is built only when none exists, so the listener below is attached once
            // per player instance.
            if (exoPlayer == null) {
                BandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
                ExoTrackSelection.Factory trackSelectionFactory = new AdaptiveTrackSelection.Factory();
                TrackSelector trackSelector =
                        new DefaultTrackSelector(trackSelectionFactory);
                LoadControl loadControl = new DefaultLoadControl();
                // The player is built with adaptive track selection, the default load control and
                // a new bandwidth meter.
                exoPlayer =
                        new SimpleExoPlayer.Builder(this).setTrackSelector(trackSelector).setLoadControl(loadControl).setBandwidthMeter(bandwidthMeter).build();

                exoPlayer.addListener(
                        new Player.EventListener() {
                            @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
                            @Override
                            public void onTimelineChanged(
                                    Timeline timeline, int reason) {
                                // A timeline change follows preparing a new source; playback is
                                // marked stopped until STATE_READY reports otherwise.
                                isPlaying = false;
                                Log.d("LOG", "onTimelineChanged()");
                                showNotification();
                            }

                            @Override
                            public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {

                            }

                            @Override
                            public void onSeekProcessed() {

                            }

                            @Override
                            public void onRepeatModeChanged(@Player.RepeatMode int repeatMode) {

                            }

                            @Override
                            public void onTracksChanged(
                                    TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
                            }

                            @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
                            @Override
                            public void onLoadingChanged(boolean isLoading) {
                            }

                            @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
                            @Override
                            public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                                // At the end of a track, replaying 2 seeks to 1 ms and plays
                                // again, and replaying 1 calls nextSong, which releases this
                                // player and builds a new one before the notification is redrawn.
                                if (playbackState == Player.STATE_ENDED) {
                                    isPlaying = false;
                                    if (replaying == 2) {
                                        isOnerrorLink = false;
                                        exoPlayer.seekTo(1);
                                        exoPlayer.setPlayWhenReady(true);
                                    } else if (replaying == 1) {
                                        nextSong();
                                    }
                                    showNotification();
                                } else if (playbackState == Player.STATE_BUFFERING) {
                                    isPlaying = false;
                                    buffering = true;

                                    showNotification();
                                } else if (playbackState == Player.STATE_READY) {
                                    // Copying playWhenReady means toggles from playStop, pause and
                                    // resume all end up updating isPlaying here.
                                    isPlaying = playWhenReady;
                                    buffering = false;
                                    isOnerrorLink = false;
                                    showNotification();
                                }
                            }

                            @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
                            @Override
                            public void onPlayerError(ExoPlaybackException error) {
                                error.printStackTrace();
                                // The player is released and dropped, so the next track request
                                // creates and prepares a new player.
                                isOnerrorLink = true;
                                buffering = false;
                                exoPlayer.release();
                                exoPlayer = null;
                                if (wifiLock != null && wifiLock.isHeld()) wifiLock.release();
                                isPlaying = false;
                                showNotification();
                                stopSelf();
                            }

                            @Override
                            public void onPositionDiscontinuity(int reason) {
                            }

                            @Override
                            public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
                            }
                        });
            }
        }
    }
}
