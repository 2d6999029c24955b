/*
 * Buffers session-replay records in memory per RUM view and writes each finished batch to disk as
 * one gzip-compressed JSON file. Callers feed records through writeRecords or writeRecordsForView.
 * These open a Batch bound to the view's identifiers and append record JSON to it. The batch is
 * flushed when it holds a snapshot and a time, count or size limit is reached, or when the view or
 * session changes. Flushing writes the batch to a ".tmp" file, renames it to ".dat" and hands the
 * ready file to the FlushListener. One reentrant lock guards the shared batch field, and the
 * constructor creates and prunes the records directory.
 */
package com.tordenix.rum.android.sdk.sessionstorage;

import android.content.Context;
import android.text.TextUtils;

import com.tordenix.rum.android.sdk.logging.Logger;
import com.tordenix.rum.android.sdk.time.ClockUtils;
import com.tordenix.rum.android.sdk.view.ViewInfo;
import com.tordenix.rum.capture.sessionreplay.model.Record;
import com.tordenix.rum.capture.sessionreplay.model.ViewEndRecord;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.zip.GZIPOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RecordStorageManager {
    public static final String TAG = "RecordStorageManager";
    /**
     * A batch that holds a snapshot becomes due once this much time has passed since
     * Batch.createdAt.
     */
    public static final long FLUSH_INTERVAL_MS = 5000; // 5 seconds
    public static final int MAX_BATCH_RECORDS = 200; // max records per batch
    /**
     * 10 MiB, i.e. 10,485,760; compared against Batch.byteSize, which counts characters of record
     * JSON rather than encoded bytes.
     */
    public static final long MAX_BATCH_BYTES = 10 * 1024 * 1024;
    public static final String RECORDS_FILE_PREFIX = "records_";
    public static final String TEMP_SUFFIX = ".tmp";
    public static final String READY_SUFFIX = ".dat";
    /**
     * Set once getTestMethod has finished its lookup, whether or not it found the method; volatile
     * so the unsynchronized fast path sees the write.
     */
    public static volatile boolean testExporterReady = false;
    public static volatile Method testExporterMethod = null;
    /**
     * 604,800,000 ms; cleanupOldFiles deletes any file in the records directory whose
     * last-modified time is older than this.
     */
    public static final long MAX_FILE_AGE_MS = 7 * 24 * 60 * 60 * 1000L; // 7 days
    /**
     * 52,428,800 bytes, summed over every file in the records directory, temp and ready alike.
     */
    public static final long MAX_STORAGE_BYTES = 50 * 1024 * 1024; // 50 MB

    public final Context context;
    public final String storageKey;
    /**
     * Reentrant so that forceFlush, updateSessionId and writeRecordsForView can call flushBatch,
     * which takes the lock again, without blocking themselves.
     */
    public final Lock lock = new ReentrantLock();

    /**
     * Called with the renamed .dat file after each successful flush, on the flushing thread and
     * while the lock is still held.
     */
    public interface FlushListener {
        void onFileReady(File file);
    }

    public FlushListener flushListener;
    /**
     * Used in temp file names; the metadata written into a batch takes its session id from the
     * ViewInfo instead.
     */
    public String sessionId;
    /**
     * The open in-memory batch, or null between batches; the public methods read and replace it
     * under the lock.
     */
    public Batch batch;

    /**
     * Initialize storage manager.
     * Automatically cleans up expired or oversized files on startup.
     *
     * @param context    Android context
     * @param storageKey Sub-directory of the app files dir used for storage
     * @param sessionId  Current session ID
     */
    public RecordStorageManager(Context context, String storageKey, String sessionId) {
        this.context = context;
        this.storageKey = storageKey;
        this.sessionId = sessionId;

        File recordsDir = getRecordsDir();
        if (!recordsDir.exists()) {
            recordsDir.mkdirs();
            Logger.info(TAG, "Created records directory: %s", recordsDir.getAbsolutePath());
        }

        // Cleanup runs synchronously here, so construction costs a full scan of the records
        // directory.
        cleanupOldFiles();
    }

    /**
     * Looks up the optional testing exporter once by reflection, using double-checked locking on
     * the class. If the class is absent or the lookup fails, the result stays null. The ready flag
     * is set in finally, so the lookup is never retried.
     */
    public static Method getTestMethod() {
        if (testExporterReady) {
            return testExporterMethod;
        }
        synchronized (RecordStorageManager.class) {
            if (testExporterReady) {
                return testExporterMethod;
            }
            try {
                Class<?> clazz = Class.forName("com.tordenix.rum.testsupport.AlibabaCloudTestingSpanExporter");
                testExporterMethod = clazz.getMethod("addSessionReplayRecordFile", File.class);
            } catch (ClassNotFoundException e) {
                // no-op: testing module not present
            } catch (Throwable e) {
                Logger.warn(TAG, "Failed to initialize SessionReplay testing exporter: %s", e.getMessage());
            } finally {
                testExporterReady = true;
            }
            return testExporterMethod;
        }
    }

    public void setFlushListener(FlushListener listener) {
        this.flushListener = listener;
    }

    /**
     * Holds one view's pending records as a JSONArray together with the counters that shouldFlush
     * checks; file is only a target path until flushBatch writes it.
     */
    public static class Batch {
        public File file;
        public BufferedOutputStream stream;
        public long createdAt;
        public int recordCount;
        public long byteSize;
        /**
         * Set when a full or incremental snapshot is appended; batches without it are dropped
         * rather than flushed on a view or session change.
         */
        public boolean hasSnapshot;
        public JSONArray records;
        /**
         * Written into the flushed metadata under session.id, view.id and view.name when
         * non-empty.
         */
        public final String sessionId;
        public final String viewId;
        public final String viewName;

        public Batch(File file, String sessionId, String viewId, String viewName) throws IOException {
            this.file = file;
            this.createdAt = System.currentTimeMillis();
            this.recordCount = 0;
            this.byteSize = 0;
            this.hasSnapshot = false;
            this.records = new JSONArray();
            this.sessionId = sessionId;
            this.viewId = viewId;
            this.viewName = viewName;
        }

        /**
         * Does nothing while stream is null; a close failure is logged and swallowed so the
         * discard paths can continue.
         */
        public void closeStream() {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                    Logger.error(TAG, "Failed to close output stream: %s", e.getMessage());
                }
            }
        }
    }

    /**
     * An empty incoming view id never rolls the batch, so records keep going to the current view.
     * Example: the batch is bound to view A and view B arrives. If a snapshot is present, a
     * ViewEndRecord is appended and the batch is flushed. Without a snapshot the batch is dropped
     * and nothing reaches disk.
     */
    public final void rollBatchIfViewChanged(ViewInfo viewInfo) {
        if (batch == null) {
            return;
        }
        String newViewId = viewInfo.viewId;
        if (TextUtils.isEmpty(newViewId) || newViewId.equals(batch.viewId)) {
            return;
        }
        Logger.info(TAG, "RUM view changed: %s -> %s, rolling batch (records=%d)", batch.viewId, newViewId, batch.recordCount);
        if (!batch.hasSnapshot) {
            Logger.debug(TAG, "Discarding batch without snapshot due to view change", new Object[0]);
            batch.closeStream();
            batch = null;
            return;
        }
        // A failed view-end append is only logged; the flush still goes ahead so the batch's
        // records are kept.
        try {
            appendRecord(new ViewEndRecord(ClockUtils.now()));
        } catch (Exception e) {
            Logger.error(TAG, "Failed to append view-end on roll: %s", e.getMessage());
        }
        flushBatch();
    }

    /**
     * Flush current batch to disk and convert to .dat file
     */
    public void flushBatch() {
        lock.lock();
        try {
            if (batch == null) {
                return;
            }

            // An empty batch is left in place rather than cleared, so the next records append to
            // it.
            if (batch.recordCount == 0) {
                Logger.warn(TAG, "Cannot flush empty batch");
                return;
            }

            // Create batch metadata JSON
            JSONObject stateObj = new JSONObject();
            putIfNotEmpty(stateObj, "session.id", batch.sessionId);
            putIfNotEmpty(stateObj, "view.id", batch.viewId);
            putIfNotEmpty(stateObj, "view.name", batch.viewName);

            JSONObject batchJson = new JSONObject();
            // Resulting shape: {"meta":{"state":{...}},"records":[...]}, serialized as a single
            // line.
            batchJson.put("meta", new JSONObject().put("state", stateObj));
            batchJson.put("records", batch.records);

            // Write JSON to file as single line, gzip-compressed
            String jsonContent = batchJson.toString();
            byte[] jsonBytes = jsonContent.getBytes("UTF-8");
            int rawSize = jsonBytes.length;
            // Closing through try-with-resources finishes the gzip stream, so the file length read
            // below is the final compressed size.
            try (FileOutputStream fos = new FileOutputStream(batch.file);
                    GZIPOutputStream gzipOut = new GZIPOutputStream(fos);
                    BufferedOutputStream bufferedOut = new BufferedOutputStream(gzipOut)) {
                bufferedOut.write(jsonBytes);
                bufferedOut.flush();
            }

            long compressedSize = batch.file.length();
            Logger.info(TAG, "Flushed batch to file: %s (records=%d, raw_size=%d bytes, compressed=%d bytes)",
                    batch.file.getName(), batch.recordCount, rawSize, compressedSize);

            // Example: records_1000_s1.tmp becomes records_1000_s1.dat in the same directory;
            // listReadyFiles sees only .dat files, so this rename is what publishes the batch.
            File readyFile = new File(batch.file.getParent(),
                    batch.file.getName().replace(TEMP_SUFFIX, READY_SUFFIX));

            if (batch.file.renameTo(readyFile)) {
                Logger.info(TAG, "Renamed to ready file: %s", readyFile.getName());
                if (flushListener != null) {
                    flushListener.onFileReady(readyFile);
                }
            } else {
                Logger.error(TAG, "Failed to rename file: %s", batch.file.getName());
                // On rename failure the written data is deleted, so the batch is lost rather than
                // retried.
                deleteTempFile(batch.file);
            }

            // Cleared after success and after a rename failure alike; the next write creates a
            // fresh batch.
            batch = null;

        } catch (Exception e) {
            // Any write or JSON error deletes the partial temp file and drops the in-memory batch.
            Logger.error(TAG, "Failed to flush batch: %s", e.getMessage());
            if (batch != null) {
                batch.closeStream();
                deleteTempFile(batch.file);
                batch = null;
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * Force flush current batch if it has a snapshot
     */
    public void forceFlush() {
        lock.lock();
        try {
            // Batches without a snapshot stay open; the lock is taken here and again inside
            // flushBatch.
            if (batch != null && batch.hasSnapshot) {
                Logger.debug(TAG, "Force flushing batch (records=%d)", batch.recordCount);
                flushBatch();
            }
        } finally {
            lock.unlock();
        }
    }

    public List<File> listReadyFiles() {
        File recordsDir = getRecordsDir();
        // listFiles returns null when the directory is missing or unreadable, which is treated
        // below as having no files.
        File[] files = recordsDir.listFiles((dir, name) -> name.endsWith(READY_SUFFIX));

        if (files == null || files.length == 0) {
            return new ArrayList<>();
        }

        // Sort by last modified time (oldest first)
        Arrays.sort(files, Comparator.comparingLong(File::lastModified));

        // The returned list is fixed-size and backed by the array.
        return Arrays.asList(files);
    }

    /**
     * Get the records directory
     */
    public final File getRecordsDir() {
        // Resolves to <files dir>/<storageKey>/sessionreplay/records and is rebuilt on every call.
        return new File(context.getFilesDir(), storageKey + "/sessionreplay/records");
    }

    public String getSessionId() {
        return sessionId;
    }

    /**
     * Get storage summary for current state
     */
    public String getStorageSummary() {
        File recordsDir = getRecordsDir();
        File[] files = recordsDir.listFiles();

        int tmpCount = 0;
        int datCount = 0;
        long totalBytes = 0;

        if (files != null) {
            for (File file : files) {
                if (file.getName().endsWith(TEMP_SUFFIX)) {
                    tmpCount++;
                } else if (file.getName().endsWith(READY_SUFFIX)) {
                    datCount++;
                }
                // Every entry counts toward the total, including files with neither suffix.
                totalBytes += file.length();
            }
        }

        // Read once: a write or flush may clear the field meanwhile.
        Batch current = batch;
        return String.format("Storage: temp=%d, ready=%d, total=%d bytes, current=%s",
                tmpCount, datCount, totalBytes,
                current != null ? current.recordCount + " records" : "none");
    }

    /**
     * Check if batch should be flushed
     */
    public final boolean shouldFlush() {
        // Called under the lock after records are appended. Time is checked first, then count,
        // then size, and any one is enough. Example: a snapshot batch 3000 ms old with 200 records
        // flushes by count, while the same batch with 150 records and 2 MB does not flush yet.
        if (batch == null) {
            return false;
        }

        // Only flush if batch contains a snapshot (full or incremental)
        if (!batch.hasSnapshot) {
            return false;
        }

        long now = System.currentTimeMillis();

        if (now - batch.createdAt >= FLUSH_INTERVAL_MS) {
            Logger.debug(TAG, "Flush triggered by time: %d ms", now - batch.createdAt);
            return true;
        }

        if (batch.recordCount >= MAX_BATCH_RECORDS) {
            Logger.debug(TAG, "Flush triggered by count: %d", batch.recordCount);
            return true;
        }

        if (batch.byteSize >= MAX_BATCH_BYTES) {
            Logger.warn(TAG, "Flush triggered by max size exceeded: %d bytes", batch.byteSize);
            return true;
        }

        return false;
    }

    /**
     * Write records to storage
     * Appends to current batch and converts to .dat file when batch is full or time elapsed
     *
     * @param records List of records to write
     */
    public void writeRecords(List<Record> records) {
        // Default to the current ViewInfo
        writeRecordsForView(records, ViewInfo.current());
    }

    /**
     * Write records to storage bound to a specific RUM View snapshot.
     * If the current batch is bound to a different view, it will be rolled and flushed.
     */
    public void writeRecordsForView(List<Record> records, ViewInfo viewInfo) {
        // Empty input returns before the lock is taken or any batch is created.
        if (records == null || records.isEmpty()) {
            return;
        }

        if (viewInfo == null) {
            viewInfo = ViewInfo.current();
        }

        lock.lock();
        try {
            // Rolling comes before creation, so a view change flushes or drops the old batch and
            // the records below start a new one bound to viewInfo.
            rollBatchIfViewChanged(viewInfo);
            if (batch == null) {
                createBatch(viewInfo);
            }

            for (Record record : records) {
                appendRecord(record);
            }

            // The check runs once per call, after the whole list, so a single call can push a
            // batch past MAX_BATCH_RECORDS.
            if (shouldFlush()) {
                flushBatch();
            }

        } catch (Exception e) {
            // On failure the in-memory batch is dropped and its records are lost, while files on
            // disk are left untouched.
            Logger.error(TAG, "Failed to write records: %s", e.getMessage());
            if (batch != null) {
                batch.closeStream();
                batch = null;
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * Append a record to current batch
     */
    public final void appendRecord(Record record) throws Exception {
        // Requires a non-null batch and the caller holding the lock. byteSize grows by the JSON
        // string length, so a 500-character record adds 500 whatever its encoded size.
        JSONObject recordJson = record.toJson();
        batch.records.put(recordJson);
        batch.recordCount++;
        batch.byteSize += recordJson.toString().length();

        if (isSnapshot(record)) {
            batch.hasSnapshot = true;
        }

        Logger.debug(TAG, "Wrote record: type=%s, count=%d, size=%d",
                record.getType(), batch.recordCount, batch.byteSize);
    }

    /**
     * Returns true only if the session id changed
     */
    public boolean updateSessionId(String newSessionId) {
        // A null id is ignored and reports no change. On a real change, the old batch is flushed
        // if it has a snapshot and dropped otherwise, before the new id is stored. The next temp
        // file name therefore carries the new id.
        if (newSessionId == null) {
            return false;
        }
        lock.lock();
        try {
            if (newSessionId.equals(this.sessionId)) {
                return false;
            }
            Logger.info(TAG, "SessionId changed: %s -> %s", this.sessionId, newSessionId);
            // Flush current batch if it has a snapshot, otherwise discard it
            if (batch != null && batch.hasSnapshot) {
                Logger.debug(TAG, "Force flushing batch due to sessionId change (records=%d)", batch.recordCount);
                flushBatch();
            } else if (batch != null) {
                Logger.debug(TAG, "Discarding batch without snapshot due to sessionId change", new Object[0]);
                batch.closeStream();
                batch = null;
            }
            this.sessionId = newSessionId;
            return true;
        } finally {
            lock.unlock();
        }
    }

    /**
     * Delete a temp file after failed flush/rename
     */
    public final void deleteTempFile(File file) {
        // Missing or null files are skipped silently; a failed delete is only logged.
        if (file == null || !file.exists()) {
            return;
        }
        if (file.delete()) {
            Logger.debug(TAG, "Deleted temp file after failed flush: %s", file.getName());
        } else {
            Logger.warn(TAG, "Failed to delete temp file after failed flush: %s", file.getName());
        }
    }

    /**
     * Discard current batch without flushing
     */
    public void discardBatch() {
        lock.lock();
        try {
            // Drops the in-memory records only; no file is written or removed.
            if (batch != null) {
                batch.closeStream();
                batch = null;
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * Create a new batch file
     */
    public final void createBatch(ViewInfo viewInfo) throws IOException {
        // The temp name embeds this manager's sessionId field, while the Batch metadata below uses
        // the view's session id, which can differ.
        String fileName = RECORDS_FILE_PREFIX + System.currentTimeMillis() + "_" + sessionId + TEMP_SUFFIX;
        File file = new File(getRecordsDir(), fileName);

        // This local shadows the sessionId field for the rest of the method.
        String sessionId = viewInfo.sessionId;
        String viewId = viewInfo.viewId;
        String viewName = viewInfo.viewName;

        batch = new Batch(file, sessionId, viewId, viewName);

        Logger.debug(TAG, "Initialized batch: %s (session=%s, viewId=%s, viewName=%s)",
                file.getName(), sessionId, viewId, viewName);
    }

    /**
     * Check if record is a snapshot (full or incremental)
     */
    public final boolean isSnapshot(Record record) {
        Record.RecordType type = record.getType();
        // Only these two types make a batch eligible for flushing.
        return type == Record.RecordType.FULL_SNAPSHOT || type == Record.RecordType.INCREMENTAL_SNAPSHOT;
    }

    /**
     * Clean up old files based on age and total storage size
     */
    public void cleanupOldFiles() {
        File recordsDir = getRecordsDir();
        File[] files = recordsDir.listFiles();

        if (files == null) {
            return;
        }

        long now = System.currentTimeMillis();
        long totalBytes = 0;
        int deletedCount = 0;

        // Calculate total storage size
        for (File file : files) {
            // The total includes temp files too, so an in-flight temp file counts toward the limit
            // and can be deleted below.
            totalBytes += file.length();
        }

        // Delete expired files first
        for (File file : files) {
            long age = now - file.lastModified();
            // Example: a file last modified eight days ago has an age of 691,200,000 ms, which
            // exceeds MAX_FILE_AGE_MS, so it is deleted.
            if (age > MAX_FILE_AGE_MS) {
                long size = file.length();
                if (file.delete()) {
                    deletedCount++;
                    totalBytes -= size;
                    Logger.debug(TAG, "Deleted expired file: %s (age=%d days)",
                            file.getName(), age / (24 * 60 * 60 * 1000));
                }
            }
        }

        // If storage is still over limit, delete oldest files
        if (totalBytes > MAX_STORAGE_BYTES) {
            // Sorting the same array means files already deleted above come round again; their
            // length reads 0 and delete fails, so they leave the total unchanged.
            Arrays.sort(files, Comparator.comparingLong(File::lastModified));

            for (File file : files) {
                // Stops as soon as the total is within the limit. Example: 60 MB in total, with
                // oldest files of 8 MB and 5 MB, deletes both and leaves 47 MB.
                if (totalBytes <= MAX_STORAGE_BYTES) {
                    break;
                }
                long size = file.length();
                if (file.delete()) {
                    deletedCount++;
                    totalBytes -= size;
                    Logger.debug(TAG, "Deleted file to reduce storage: %s (size=%d bytes)",
                            file.getName(), size);
                }
            }
        }

        if (deletedCount > 0) {
            Logger.info(TAG, "Cleaned up %d files, remaining total size: %d bytes",
                    deletedCount, totalBytes);
        }
    }

    /**
     * Delete a file
     */
    public boolean deleteFile(File file) {
        // Returns true only when a file existed and was actually removed.
        if (file == null || !file.exists()) {
            return false;
        }

        if (file.delete()) {
            Logger.debug(TAG, "Deleted file: %s", file.getName());
            return true;
        } else {
            Logger.error(TAG, "Failed to delete file: %s", file.getName());
            return false;
        }
    }

    public static void putIfNotEmpty(JSONObject json, String key, String value) {
        // Null and empty values are skipped, so the key is absent rather than blank in the
        // metadata.
        if (!TextUtils.isEmpty(value)) {
            try {
                json.put(key, value);
            } catch (JSONException e) {
                Logger.warn(TAG, "Failed to put snapshot field %s: %s", key, e.getMessage());
            }
        }
    }

    /**
     * Append a record to the current batch if one exists and already has a snapshot.
     */
    public void appendRecordIfBatched(Record record) {
        // Unlike writeRecords, this never creates a batch. The record is dropped when there is no
        // batch or the batch has no snapshot yet, and append errors are only logged.
        if (record == null) {
            return;
        }
        lock.lock();
        try {
            if (batch == null || !batch.hasSnapshot) {
                return;
            }
            appendRecord(record);
        } catch (Exception e) {
            Logger.error(TAG, "Failed to append view-end record: %s", e.getMessage());
        } finally {
            lock.unlock();
        }
    }

    public static void releaseFile(File file) {
    }
}
