/*
 * Downloads audio tracks in the background one request at a time, showing progress in a
 * notification and reporting each step as a broadcast on BROADCAST_ACTION. onStartCommand runs on
 * the main thread for every start request: it records cancels in stopList, adds new requests to
 * inQueueDownload, answers status queries, then hands the intent to the IntentService worker.
 * onHandleIntent runs on that worker thread, skips paths on stopList or already flagged as
 * downloaded in the database, and otherwise calls downloadFile. downloadFile streams the file to
 * external storage and checks stopList before writing each chunk, so a cancel takes effect
 * mid-transfer. Both lists are shared between the two threads and guarded by the service's own
 * monitor, which every synchronized method and block here uses.
 */
package com.galrotia.qori.services;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.galrotia.qori.DownloadProgressActivity;
import com.galrotia.qori.R;
import com.galrotia.qori.business.Ultils;
import com.galrotia.qori.confs.constants;
import com.galrotia.qori.dals.TrackDal;
import com.galrotia.qori.models.DataMp3;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.UUID;

public class AudioDownloaderService extends IntentService {

    /**
     * Action of every broadcast this service sends; receivers tell progress, final results and
     * queue updates apart by which extras are present.
     */
    public static final String BROADCAST_ACTION = "com.bk.lrandom.multilpodcast.audiodownloaderService";
    public static final String DOWNLOAD_PATH = "DOWNLOAD_PATH";
    public static final String PERCENT_KEY = "PERCENT_KEY";
    /**
     * The string value differs from the constant's name, so receivers must read it through the
     * constant; a successful download puts the track id under it.
     */
    public static final String CURRENT_ID = "COMPLETE_ID";
    public static final String STOP_ID_KEY = "STOP_ID_KEY";
    /**
     * Carries one of the result codes below; plain progress broadcasts leave it out.
     */
    public static final String DOWNLOAD_STATE = "ERROR_DOWNLOAD";

    public static final int OK_CODE = 0;
    public static final int NO_NETWORK_CODE = 1;
    public static final int FILE_NOT_FOUND_CODE = 2;
    public static final int CANCEL_DOWNLOAD_CODE = 3;
    /**
     * One id shared by every download, so each new download's notification replaces the previous
     * one.
     */
    public static final int NOTIFICATION_ID = 150;
    NotificationManager notificationManager;
    NotificationCompat.Builder notificationBuilder;
    Intent broadcastIntent;
    DataMp3 currentTrack;
    /**
     * Percent of the latest chunk written; it outlives the download and is what status queries in
     * onStartCommand report.
     */
    int progressPercent = 0;
    /**
     * File being written, deleted again on cancel or failure.
     */
    String localFilePath;
    InputStream inputStream;
    OutputStream outputStream;
    /**
     * Tracks to stop or skip, matched by download path ignoring case.
     */
    private ArrayList<DataMp3> stopList = new ArrayList<>();
    /**
     * Tracks requested but not yet finished, sent whole to the UI by sendUpdateUI.
     */
    private ArrayList<DataMp3> inQueueDownload = new ArrayList<>();

    /**
     * Android creates a service through its no-argument constructor; the name only labels the
     * worker thread.
     */
    public AudioDownloaderService() {
        super("");
    }

    public AudioDownloaderService(String name) {
        super(name);
    }

    /**
     * Runs on the worker thread. Without a connection it returns at once, sending nothing and
     * leaving the track in inQueueDownload; the same holds if the download folder cannot be
     * created. Otherwise the download ends with a broadcast of CANCEL_DOWNLOAD_CODE, OK_CODE or
     * FILE_NOT_FOUND_CODE.
     */
    private void downloadFile(final DataMp3 track) {
        int count;
        // A failure deletes localFilePath, so it must not still name an earlier download's file.
        localFilePath = null;
        if (Ultils.isConnectingToInternet(this)) {
            notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationBuilder = new NotificationCompat.Builder(AudioDownloaderService.this);
            broadcastIntent = new Intent(this,DownloadProgressActivity.class);
            PendingIntent contentPendingIntent = PendingIntent.getActivity(this,0,broadcastIntent,0);
            notificationBuilder.setContentTitle(track.getTitle()).setContentText(getResources().getString(R.string.download_in_progress)).setSmallIcon(R.drawable.ic_download_light).setContentIntent(contentPendingIntent);
            // Indeterminate bar until the first chunk yields a percent.
            notificationBuilder.setProgress(0, 0, true);
            notificationManager.notify(NOTIFICATION_ID, notificationBuilder.build());
            try {
                URL downloadUrl = new URL(track.getDownloadPath());
                // This connection only supplies the content length, which is -1 when the server
                // sends none; the bytes come from a second stream opened by openStream.
                URLConnection connection = downloadUrl.openConnection();
                connection.connect();
                int lenghtOfFile = connection.getContentLength();
                boolean isCreated = Ultils.createDirOnSDCard(getResources().getString(R.string.download_folder));
                if (isCreated == true) {
                    this.inputStream = new BufferedInputStream(downloadUrl.openStream(), 8192);
                    // The random UUID prefix keeps repeated downloads of the same URL from
                    // overwriting each other.
                    this.localFilePath = Environment.getExternalStorageDirectory() + "/" + getResources().getString(R.string.download_folder) + "/" + UUID.randomUUID().toString() + Ultils.getFileName(downloadUrl);
                    this.outputStream = new FileOutputStream(localFilePath);
                    byte data[] = new byte[1024];
                    long total = 0;
                    // Reads up to 1024 bytes per pass, so a cancel added to stopList by
                    // onStartCommand stops the transfer within one chunk.
                    while ((count = inputStream.read(data)) != -1) {

                        if (findItemByDownloadPath(stopList, track.getDownloadPath()) >= 0) {
                            this.notificationBuilder.setContentText(getResources().getString(R.string.download_cancel));
                            this.notificationManager.cancel(NOTIFICATION_ID);
                            this.outputStream.flush();
                            this.outputStream.close();
                            this.inputStream.close();
                            synchronized (this) {
                                this.inQueueDownload.remove(track);
                            }
                            // The UI receives the shortened queue before the cancel result.
                            this.sendUpdateUI();
                            broadcastIntent = new Intent(AudioDownloaderService.BROADCAST_ACTION);
                            broadcastIntent.putExtra(AudioDownloaderService.DOWNLOAD_STATE, CANCEL_DOWNLOAD_CODE);
                            // Cancel and failure broadcasts name the track by getPath, while
                            // success sends its id under CURRENT_ID.
                            broadcastIntent.putExtra(AudioDownloaderService.DOWNLOAD_PATH, track.getPath());
                            broadcastIntent.putExtra(AudioDownloaderService.PERCENT_KEY, 0);
                            sendBroadcast(broadcastIntent);
                            // drop the partially downloaded file
                            try {
                                File file = new File(localFilePath);
                                file.delete();
                            } catch (Exception ex) {
                            }
                            return;
                        } else {
                            total += count;
                            // For example, 5120 of 10240 bytes gives 512000 / 10240 = 50. Without a
                            // known content length the percent stays 0.
                            progressPercent = lenghtOfFile > 0 ? (int) (total * 100 / lenghtOfFile) : 0;
                            outputStream.write(data, 0, count);
                            // The notification and a broadcast go out for every chunk, not only
                            // when the percent changes.
                            notificationBuilder.setContentText(progressPercent + " %");
                            notificationBuilder.setProgress(100, progressPercent, false);
                            notificationManager.notify(NOTIFICATION_ID, notificationBuilder.build());
                            broadcastIntent = new Intent(AudioDownloaderService.BROADCAST_ACTION);
                            broadcastIntent.putExtra(AudioDownloaderService.DOWNLOAD_PATH, track.getPath());
                            broadcastIntent.putExtra(AudioDownloaderService.PERCENT_KEY, progressPercent);
                            sendBroadcast(broadcastIntent);
                        }
                    }

                    notificationBuilder.setContentText(getResources().getString(R.string.download_ok));
                    // The notification is cancelled right after the completion text is set, so the
                    // download just leaves the status bar.
                    notificationManager.cancel(NOTIFICATION_ID);
                    outputStream.flush();
                    outputStream.close();
                    inputStream.close();
                    synchronized (this) {
                        inQueueDownload.remove(track);
                    }
                    // The OK intent holds only the id, so building it before setPath is harmless;
                    // the new local path and downloaded flag are saved through updateDownloadState
                    // before the broadcast goes out.
                    broadcastIntent = new Intent(AudioDownloaderService.BROADCAST_ACTION);
                    broadcastIntent.putExtra(AudioDownloaderService.DOWNLOAD_STATE, OK_CODE);
                    broadcastIntent.putExtra(AudioDownloaderService.CURRENT_ID, track.getId());
                    track.setPath(localFilePath);
                    track.setDownloaded(1);
                    updateDownloadState(track);
                    sendBroadcast(broadcastIntent);
                    sendUpdateUI();
                }
            } catch (Exception e) {
                // Any failure, including a bad URL, is reported as FILE_NOT_FOUND_CODE.
                Log.e("DOWNLOAD ERROR", "download error");
                notificationManager.cancel(NOTIFICATION_ID);
                broadcastIntent = new Intent(AudioDownloaderService.BROADCAST_ACTION);
                broadcastIntent.putExtra(AudioDownloaderService.DOWNLOAD_PATH, track.getPath());
                broadcastIntent.putExtra(AudioDownloaderService.DOWNLOAD_STATE, FILE_NOT_FOUND_CODE);
                synchronized (this) {
                    inQueueDownload.remove(track);
                }
                sendBroadcast(broadcastIntent);
                try {
                    // If either close throws, the empty catch skips the delete.
                    inputStream.close();
                    outputStream.close();
                    File file = new File(localFilePath);
                    file.delete();
                } catch (Exception ex) {

                }
            }
        }
    }

    /**
     * Linear search returning the first index whose download path equals path ignoring case, or
     * -1. Being synchronized on the service, it shares a monitor with onStartCommand, so the other
     * thread cannot change the list mid-scan.
     */
    private synchronized int findItemByDownloadPath(ArrayList<DataMp3> items, String path) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).getDownloadPath().equalsIgnoreCase(path)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Sends the whole inQueueDownload list under TRACKS_KEY; holding the monitor keeps the list
     * from changing while it is attached.
     */
    private synchronized void sendUpdateUI() {
        broadcastIntent = new Intent(BROADCAST_ACTION);
        broadcastIntent.putExtra(constants.TRACKS_KEY, inQueueDownload);
        this.sendBroadcast(broadcastIntent);
        Log.i("GET", "GETUPDATE");
    }

    /**
     * Upserts by download path: inserts the track when no row has that path, otherwise updates its
     * downloaded state. It opens and closes its own database connection.
     */
    private void updateDownloadState(DataMp3 item) {
        TrackDal trackDal = new TrackDal(this);
        trackDal.getConnect();
        if (!trackDal.checkExistTrackByDownloadPath(item.getDownloadPath())) {
            trackDal.insertTrack(item);
        } else {
            trackDal.updateDownloadedByDownloadPath(item);
        }
        trackDal.close();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent.hasExtra(constants.INDEX_KEY)) {
            // A local copy: onStartCommand sets the currentTrack field on the main thread meanwhile.
            DataMp3 currentTrack = (DataMp3) intent.getSerializableExtra(constants.INDEX_KEY);
            // A path on stopList is skipped; a new request for it takes it off in onStartCommand.
            if (this.findItemByDownloadPath(this.stopList, currentTrack.getDownloadPath()) < 0) {
                TrackDal trackDal = new TrackDal(this);
                trackDal.getConnect();
                // Downloads unless a row with this path is flagged 1 and none is flagged 0; a path
                // missing from the database is downloaded.
                boolean canDownload = true;
                if (trackDal.checkExisTrackByDownloadPathAndDownloadFlag(currentTrack.getDownloadPath(), 0)) {
                    canDownload = true;
                }
                else {
                    if (trackDal.checkExisTrackByDownloadPathAndDownloadFlag(currentTrack.getDownloadPath(), 1))
                    {
                        canDownload = false;
                    }
                }
                trackDal.close();
                if (canDownload) {
                    this.downloadFile(currentTrack);
                }
                else {
                    // An already downloaded track is put on stopList so requests for it that are
                    // already queued skip the database check.
                    synchronized (this) {
                        this.stopList.add(currentTrack);
                        this.inQueueDownload.remove(currentTrack);
                    }
                }
            }
        }
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
        broadcastIntent = new Intent(BROADCAST_ACTION);
    }

    @Override
    public synchronized int onStartCommand(Intent intent, int flags, int startId) {
        // getExtras returns null for an intent with no extras, so every start intent must carry at
        // least one.
        Bundle extras = intent.getExtras();
        String stopId = extras.getString(STOP_ID_KEY);
        // A cancel needs both STOP_ID_KEY and the track under TRACKS_KEY; stopId itself is only
        // logged.
        if (intent.hasExtra(STOP_ID_KEY) && intent.hasExtra(constants.TRACKS_KEY)) {
            Log.i("CANCEL", "" + stopId);
            DataMp3 item = (DataMp3) intent.getSerializableExtra(constants.TRACKS_KEY);
            // downloadFile checks stopList on every chunk, so this halts a running download of the
            // same path.
            this.stopList.add(item);
            // The row's position may be stale, so the track is found by its download path.
            int index = findItemByDownloadPath(inQueueDownload, item.getDownloadPath());
            if (index >= 0) {
                inQueueDownload.remove(index);
            }
            sendUpdateUI();

        }
        if (intent.hasExtra(constants.INDEX_KEY)) {
            // The field keeps the last requested track for the status reply below.
            currentTrack = (DataMp3) intent.getSerializableExtra(constants.INDEX_KEY);
            // A new request lifts an earlier cancel of the same path.
            int stopped = findItemByDownloadPath(this.stopList, currentTrack.getDownloadPath());
            if (stopped >= 0) {
                this.stopList.remove(stopped);
            }
            // A path already queued is not listed twice, but the intent still reaches the worker,
            // which checks the database again.
            if (findItemByDownloadPath(this.inQueueDownload, currentTrack.getDownloadPath()) < 0) {
                this.inQueueDownload.add(currentTrack);
            }
        }
        // Any intent with TRACKS_KEY, a cancel included, gets the current percent and the queue
        // back. Because intent is replaced here, what reaches super below has no INDEX_KEY, so the
        // worker does nothing with it.
        if (intent.hasExtra(constants.TRACKS_KEY)) {
            intent = new Intent(BROADCAST_ACTION);
            intent.putExtra(DOWNLOAD_PATH, currentTrack.getPath());
            intent.putExtra(AudioDownloaderService.PERCENT_KEY, progressPercent);
            this.sendBroadcast(intent);
            this.sendUpdateUI();
        }
        // super passes the intent through onStart to the worker queue and returns the start mode
        // IntentService chooses.
        return super.onStartCommand(intent, flags, startId);
    }
}
