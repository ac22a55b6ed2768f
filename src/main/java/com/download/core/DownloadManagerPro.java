/*
 * Before anything else, init must set the folder, the chunk limit and the listener that addTask
 * and startDownload use. addTask stores a task row and returns its id. startDownload checks the
 * target, then a background thread splits the file into ranges kept as chunk rows. The thread
 * downloads each range into a part file, checks its length and joins the parts in order. Listener
 * callbacks run on that thread, and an IOException there marks the task END and reports
 * connectionLost.
 */
package com.download.core;

import android.content.ContentValues;
import android.content.Context;

import com.download.core.enums.TaskStates;
import com.download.database.DatabaseHelper;
import com.download.database.elements.Chunk;
import com.download.report.listener.DownloadManagerListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

/**
 * Downloads a link in chunks (byte ranges), each into a part file, then joins the parts.
 **/
public class DownloadManagerPro {

    private final DatabaseHelper db;
    private String folder;
    private int maxChunks;
    private DownloadManagerListener listener;

    public DownloadManagerPro(Context context) {
        db = new DatabaseHelper(context);
    }

    public void init(String folder, int maxChunks, DownloadManagerListener listener) {
        this.folder = folder;
        this.maxChunks = maxChunks;
        this.listener = listener;
    }

    public int addTask(String saveName, String url, boolean overwrite, boolean priority) {
        String fileName = url.substring(url.lastIndexOf('/') + 1);
        ContentValues task = new ContentValues();
        task.put("name", saveName);
        task.put("url", url);
        task.put("extension", fileName.substring(fileName.lastIndexOf('.') + 1));
        task.put("save_address", folder);
        task.put("state", TaskStates.INIT);
        // Removing the old file keeps startDownload from treating it as already done.
        if (overwrite) file(task).delete();
        return db.insertTask(task);
    }

    public void startDownload(final int taskId) throws IOException {
        ContentValues task = db.getTask(taskId);
        final File file = file(task);
        File dir = file.getParentFile();
        // This failure is thrown to the caller, not reported to the listener.
        if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("Cannot write in " + dir);
        if (file.exists()) { // kept, as the task was added without overwrite
            listener.OnDownloadCompleted(taskId);
            return;
        }
        final URL url = new URL(task.getAsString("url"));
        setState(taskId, TaskStates.READY);
        new Thread(new Runnable() {
            public void run() {
                try {
                    transfer(taskId, url, file);
                } catch (IOException e) {
                    e.printStackTrace();
                    setState(taskId, TaskStates.END);
                    listener.connectionLost(taskId);
                }
            }
        }).start();
    }

    private void transfer(int taskId, URL url, File file) throws IOException {
        HttpURLConnection head = (HttpURLConnection) url.openConnection();
        head.setRequestMethod("HEAD");
        // This is -1 when the server gives no length.
        long size = head.getContentLengthLong();
        boolean ranges = "bytes".equals(head.getHeaderField("Accept-Ranges"));
        head.disconnect();

        // A ranged split is used only when the size is known and the server accepts byte ranges:
        // 100000 bytes with maxChunks 10 gives 10 chunks, and 7 bytes gives 7 one-byte chunks.
        int count = size > 0 && ranges ? (int) Math.min(maxChunks, size) : 1;
        for (int i = 0; i < count; i++) {
            Chunk chunk = new Chunk(taskId);
            // Integer division spreads any remainder: for 100000 bytes in 10 chunks, chunk 0 is
            // 0-9999 and chunk 9 is 90000-99999. With size -1 the single chunk spans 0 to -2,
            // which is harmless because one chunk sends no Range and skips the length check.
            chunk.begin = size * i / count;
            chunk.end = size * (i + 1) / count - 1;
            db.insertChunk(chunk);
        }
        ContentValues values = new ContentValues();
        values.put("size", size);
        values.put("state", TaskStates.DOWNLOADING);
        db.updateTask(taskId, values);

        long downloaded = 0;
        byte[] buffer = new byte[8192];
        // Chunks are read back ordered by begin, so their ids are filled and the join below
        // follows byte order.
        List<Chunk> chunks = db.getChunks(taskId);
        for (Chunk chunk : chunks) {
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            if (count > 1) conn.setRequestProperty("Range", "bytes=" + chunk.begin + "-" + chunk.end);
            long received = 0;
            try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(part(file, chunk))) {
                for (int n; (n = in.read(buffer)) != -1; ) {
                    // downloaded is zero only before the first write, so this fires once per
                    // transfer.
                    if (downloaded == 0) listener.OnDownloadStarted(taskId);
                    out.write(buffer, 0, n);
                    received += n;
                    downloaded += n;
                    // The percent covers the whole file across chunks, so 25000 of 100000 bytes
                    // gives 25.0; an unknown size reports 0.
                    listener.onDownloadProcess(taskId, size > 0 ? downloaded * 100.0 / size : 0, downloaded);
                }
            }
            // A short chunk aborts the transfer: the parts stay on disk, the final file is not
            // written and the thread reports connectionLost.
            if (size > 0 && received != chunk.end - chunk.begin + 1)
                throw new IOException("Chunk " + chunk.id + " got " + received + " bytes");
            chunk.completed = true;
            db.updateChunk(chunk);
        }
        listener.OnDownloadFinished(taskId);

        listener.OnDownloadRebuildStart(taskId);
        // The rebuild truncates the target and appends the parts in chunk order, deleting each
        // part once it is copied.
        try (OutputStream out = new FileOutputStream(file)) {
            for (Chunk chunk : chunks) {
                File part = part(file, chunk);
                try (InputStream in = new FileInputStream(part)) {
                    for (int n; (n = in.read(buffer)) != -1; ) out.write(buffer, 0, n);
                }
                part.delete();
            }
        }
        listener.OnDownloadRebuildFinished(taskId);
        setState(taskId, TaskStates.DOWNLOAD_FINISHED);
        listener.OnDownloadCompleted(taskId);
    }

    private void setState(int taskId, int state) {
        ContentValues values = new ContentValues();
        values.put("state", state);
        db.updateTask(taskId, values);
    }

    private static File file(ContentValues task) {
        return new File(task.getAsString("save_address"), task.getAsString("name") + "." + task.getAsString("extension"));
    }

    private static File part(File file, Chunk chunk) {
        // For example, nes.apk with chunk id 12 gives nes.apk.12 in the same folder.
        return new File(file.getPath() + "." + chunk.id);
    }

}
