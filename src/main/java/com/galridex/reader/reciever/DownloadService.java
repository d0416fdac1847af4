/*
 * Runs as a started service that hands each start request to one single-thread executor, so
 * downloads happen strictly in arrival order and never overlap. onStartCommand publishes QUEUED at
 * once; the worker's download() then streams the body to a target file, either straight into an
 * encrypted recording or into a plain cache zip that unpackCourse re-encrypts entry by entry.
 * Every state change goes through publish(), the one place that updates stored status, broadcasts
 * and the per-item notification. Destroying the service interrupts the running download, which
 * ends as CANCELLED.
 */
package com.galridex.reader.reciever;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.reader.activity.LiveClassActivity;
import com.galridex.reader.utility.CourseDecryptManager;
import com.swadcooking.android.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import utils.DownloadUtils;
import utils.PreferenceHelper;

/**
 * Downloads course content for offline use, one request after another on a worker thread, and
 * stores it encrypted in the CourseDecryptManager format:
 * <ul>
 * <li>ITEM_TYPE "liveclass" (LiveClassActivity): the recording at DOWNLOAD_URL. COURSE_PATH is
 * the item's folder inside the course folder; the file goes to the course folder's
 * videos/{RECORDING_ID}.mp4, where the player screen looks for it by recording id; its path is
 * kept under "recording_{RECORDING_ID}" so that deleting the recording removes the file.</li>
 * <li>ITEM_TYPE "course" (CourseDownloadTask): a zip of course_toc.json, items/{id}.json and
 * assets/{itemId}/{name} unpacked into COURSE_PATH. course_toc.json stays plain and is written
 * last, so a course counts as downloaded only once everything is there.</li>
 * </ul>
 * The state of each download (QUEUED, DOWNLOADING, DOWNLOADED, FAILED, CANCELLED) is kept through
 * DownloadUtils (a recording's FAILED or CANCELLED only until it is sent) and sent with its
 * progress as the local broadcast PUBLISH_LIVE_CLASS_DOWNLOAD_PROGRESS {COURSE_ID, ITEM_ID,
 * PROGRESS, STATUS}, and shown in a notification; tapping a recording's notification reopens its
 * live class screen.
 */
public class DownloadService extends Service {

    /**
     * Public so receivers register for the exact action string publish uses.
     */
    public static final String PROGRESS_ACTION = "PUBLISH_LIVE_CLASS_DOWNLOAD_PROGRESS";
    /**
     * Used both to create the channel and to build every notification; from Android O a
     * notification must name an existing channel.
     */
    private static final String CHANNEL_ID = "downloads";
    private static final String COURSE_TOC = "course_toc.json";

    /**
     * One thread, so queued downloads run one at a time in start order.
     */
    private ExecutorService worker;
    private NotificationManager notificationManager;

    @Override
    public void onCreate() {
        super.onCreate();
        worker = Executors.newSingleThreadExecutor();
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Channels exist only from Android O; IMPORTANCE_LOW keeps the frequent progress updates
        // silent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.downloads_channel), NotificationManager.IMPORTANCE_LOW));
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent carries no extras to download, so this start is simply ended.
        if (intent == null) {
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        Bundle extras = intent.getExtras();
        // Published on the main thread before the worker reaches this job, so screens show it as
        // queued while an earlier download runs.
        publish(extras, "QUEUED", 0);
        worker.execute(() -> {
            download(extras);
            // stopSelf(startId) stops the service only if no later start has arrived, so it lives
            // until the last queued job ends.
            stopSelf(startId);
        });
        // The service is not recreated after its process is killed, so unfinished jobs are not
        // resumed.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Interrupts the running job, which the read loop turns into CANCELLED, and drops jobs
        // still waiting without publishing anything more for them.
        worker.shutdownNow();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Start-only service; binding is not supported.
        return null;
    }

    private void download(Bundle extras) {
        String courseId = extras.getString("COURSE_ID");
        File coursePath = new File(extras.getString("COURSE_PATH"));
        boolean isCourse = "course".equals(extras.getString("ITEM_TYPE"));
        // Courses land as a plain temporary zip in the cache; recordings go straight to their
        // encrypted file, e.g. COURSE_PATH .../c1/item9 and RECORDING_ID r5 give
        // .../c1/videos/r5.mp4.
        File target = isCourse ? new File(getCacheDir(), "course_" + courseId + ".zip")
                : new File(coursePath.getParentFile(), "videos/" + extras.getString("RECORDING_ID") + ".mp4");
        publish(extras, "DOWNLOADING", 0);
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(extras.getString("DOWNLOAD_URL")).openConnection();
            connection.setInstanceFollowRedirects(true);
            // Any status other than 200 becomes an IOException and so ends as FAILED with the
            // target deleted.
            if (connection.getResponseCode() != 200) {
                throw new IOException("download answered " + connection.getResponseCode());
            }
            // -1 when the server sends no length.
            long total = connection.getContentLengthLong();
            try (InputStream in = connection.getInputStream();
                 OutputStream out = isCourse ? new FileOutputStream(target) : CourseDecryptManager.createEncryptedFile(courseId, target)) {
                byte[] buffer = new byte[8192];
                long done = 0;
                int lastProgress = 0;
                int n;
                while ((n = in.read(buffer)) != -1) {
                    // Checked between reads, so cancellation takes effect once the current read
                    // returns.
                    if (Thread.currentThread().isInterrupted()) {
                        throw new InterruptedIOException();
                    }
                    out.write(buffer, 0, n);
                    done += n;
                    // Integer percent: 500,000 of 2,000,000 bytes gives 25; with an unknown length
                    // it stays 0 until the end.
                    int progress = total > 0 ? (int) (done * 100 / total) : 0;
                    // Only a changed percentage is published, so a download sends at most about
                    // 100 progress updates however many chunks arrive.
                    if (progress != lastProgress) {
                        lastProgress = progress;
                        publish(extras, "DOWNLOADING", progress);
                    }
                }
            }
            // The zip is removed only after a successful unpack; on failure the catch below
            // removes it.
            if (isCourse) {
                unpackCourse(courseId, target, coursePath);
                target.delete();
            } else {
                // Stored only after the stream is closed, so a saved path always points at a
                // complete file.
                PreferenceHelper.getInstance(this).putString("recording_" + extras.getString("RECORDING_ID"), target.getAbsolutePath());
            }
            publish(extras, "DOWNLOADED", 100);
        } catch (InterruptedIOException e) {
            target.delete();
            publish(extras, "CANCELLED", 0);
        } catch (Exception e) {
            e.printStackTrace();
            target.delete();
            publish(extras, "FAILED", 0);
        }
    }

    /** Encrypts every entry of the course zip into the course folder, the contents file last. */
    private static void unpackCourse(String courseId, File zip, File coursePath) throws Exception {
        // Held in memory until every other entry is written.
        byte[] toc = null;
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
            ZipEntry entry;
            while ((entry = in.getNextEntry()) != null) {
                String name = entry.getName();
                // Directory entries are skipped because createEncryptedFile makes parent folders
                // itself; names containing ".." are skipped too, which drops any name that would
                // climb out of coursePath.
                if (entry.isDirectory() || name.contains("..")) {
                    continue;
                }
                if (name.equals(COURSE_TOC)) {
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    // copy stops at the end of the current entry, as ZipInputStream reports -1
                    // there.
                    copy(in, bytes);
                    toc = bytes.toByteArray();
                } else {
                    // Each entry's stream is closed before the next so the cipher writes its final
                    // padded block; the ZipInputStream itself stays open.
                    try (OutputStream out = CourseDecryptManager.createEncryptedFile(courseId, new File(coursePath, name))) {
                        copy(in, out);
                    }
                }
            }
        }
        // Entries already written stay on disk, but without the contents file the course still
        // does not count as downloaded.
        if (toc == null) {
            throw new IOException("no " + COURSE_TOC + " in the course download");
        }
        try (OutputStream out = new FileOutputStream(new File(coursePath, COURSE_TOC))) {
            out.write(toc);
        }
    }

    /**
     * Closes neither stream; the callers' try blocks own them.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
    }

    /** Stores the state, tells the open screens, and shows it in the notification. */
    private void publish(Bundle extras, String status, int progress) {
        // Called from the main thread for QUEUED and from the worker for every later state.
        String courseId = extras.getString("COURSE_ID");
        String itemId = extras.getString("ITEM_ID");
        // Stored before the broadcast so a receiver reading the saved state sees the new one.
        DownloadUtils.updateItemStatus(PreferenceHelper.getInstance(this), courseId, itemId, status, progress);

        Intent update = new Intent(PROGRESS_ACTION);
        update.putExtra("COURSE_ID", courseId);
        update.putExtra("ITEM_ID", itemId);
        update.putExtra("PROGRESS", progress);
        update.putExtra("STATUS", status);
        // A local broadcast reaches only receivers inside this app.
        LocalBroadcastManager.getInstance(this).sendBroadcast(update);
        // A recording that failed or was cancelled is not under way: drop its state, so its
        // live class screen offers the download again.
        if ("liveclass".equals(extras.getString("ITEM_TYPE")) && (status.equals("FAILED") || status.equals("CANCELLED"))) {
            DownloadUtils.removeItemStatus(PreferenceHelper.getInstance(this), courseId, itemId);
        }

        ApplicationLevel appLevel = ApplicationLevel.getInstance();
        // setOnlyAlertOnce keeps the repeated updates under one id from alerting again.
        NotificationCompat.Builder notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle(extras.getString("ITEM_TITLE"))
                .setOnlyAlertOnce(true);
        // FAILED and any other status fall to default.
        switch (status) {
            case "DOWNLOADING":
                notification.setSmallIcon(android.R.drawable.stat_sys_download)
                        .setContentText(appLevel.getFormattedString(R.string.download_progress, "download_progress", progress))
                        .setProgress(100, progress, false)
                        .setOngoing(true);
                break;
            case "DOWNLOADED":
                notification.setSmallIcon(android.R.drawable.stat_sys_download_done)
                        .setContentText(appLevel.getLocalizedString(R.string.download_complete, "download_complete"));
                break;
            case "QUEUED":
                notification.setSmallIcon(android.R.drawable.stat_sys_download)
                        .setContentText(appLevel.getLocalizedString(R.string.starting_download, "starting_download"));
                break;
            case "CANCELLED":
                notification.setSmallIcon(android.R.drawable.stat_notify_error)
                        .setContentText(appLevel.getLocalizedString(R.string.download_cancelled, "download_cancelled"));
                break;
            default:
                notification.setSmallIcon(android.R.drawable.stat_notify_error)
                        .setContentText(appLevel.getLocalizedString(R.string.download_failed, "download_failed"));
                break;
        }
        // Only recordings get a tap action; a course notification opens nothing.
        if ("liveclass".equals(extras.getString("ITEM_TYPE"))) {
            Intent reopen = new Intent(this, LiveClassActivity.class).putExtras(extras);
            // The per-item request code keeps one PendingIntent per item, FLAG_UPDATE_CURRENT
            // refreshes its extras, and newer Android versions require a mutability flag such as
            // FLAG_IMMUTABLE.
            notification.setContentIntent(PendingIntent.getActivity(this, (courseId + itemId).hashCode(), reopen,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
        // One id per course and item, e.g. "c1" and "i2" give "c1i2".hashCode(), so each publish
        // replaces that item's previous notification.
        notificationManager.notify((courseId + itemId).hashCode(), notification.build());
    }
}
