/*
 * Downloads HTTP and HTTPS videos into a private cache directory, reports each download's status
 * to listeners, and hands out finished files under reference counts so cleanup never deletes a
 * file in use. Each URL maps through a SHA-256 key to three sibling files: the finished video, a
 * partial download and a properties file holding the URL, size and timestamps. prepare either
 * answers at once or joins a CacheJob held in the shared jobs map. The job runs on the single
 * cache thread, streams into the partial file, renames it to the finished file, writes metadata,
 * notifies listeners and then trims the cache by least-recent access. Deletion, expiry sweeps and
 * downloads all share that one thread, so they run one at a time in the order they were queued.
 * Every tryRetainCompletedSource must be paired with release, and shutdown ends all queued work.
 */
package com.belderio.video_player;

import android.content.Context;
import android.net.Uri;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

final class SoftwareVideoCacheManager {
    /**
     * Cap on the summed size of finished video files, retained ones included. It is only enforced
     * after a download completes or after clearCacheForUrl, so the cache can run over it for a
     * while.
     */
    private static final long MAX_CACHE_BYTES = 500L * 1024L * 1024L;
    /**
     * Age limit measured from createdAt, not from last access. Reading a file keeps createdAt
     * unchanged, so use never extends a file's 48 hours.
     */
    private static final long MAX_CACHE_AGE_MS = 48L * 60L * 60L * 1000L;
    private static final int CONNECT_TIMEOUT_MS = 15000;
    private static final int READ_TIMEOUT_MS = 30000;
    /**
     * Chunk size for both the network copy and the fallback file copy in movePartToComplete.
     */
    private static final int BUFFER_SIZE = 128 * 1024;
    /**
     * Together with the next two suffixes, this turns one key into its finished, partial and
     * metadata file names.
     */
    private static final String CACHE_SUFFIX = ".mp4";
    private static final String PART_SUFFIX = ".part";
    private static final String META_SUFFIX = ".properties";

    /**
     * Status values passed to Listener: none means the URL cannot be cached; ready and failed are
     * terminal and carry a file or an error message.
     */
    static final String STATUS_NONE = "none";
    static final String STATUS_DOWNLOADING = "downloading";
    static final String STATUS_READY = "ready";
    static final String STATUS_FAILED = "failed";

    private final File cacheDir;
    private final ExecutorService executor;
    /**
     * Holds at most one live job per key. A job removes itself when it ends, and clearCacheForUrl
     * may remove a job that has no listeners.
     */
    private final ConcurrentHashMap<String, CacheJob> jobs = new ConcurrentHashMap<>();
    /**
     * Per-key count of retained CacheSource handles. While a key's count is above zero, expiry,
     * LRU eviction and clearCacheForUrl all leave its files alone.
     */
    private final ConcurrentHashMap<String, AtomicInteger> activeRefs = new ConcurrentHashMap<>();

    interface Listener {
        /**
         * file is non-null only with ready, and errorMessage is set only with failed. Calls can
         * arrive on the caller's thread during prepare or on the cache thread.
         */
        void onCacheStatus(String url, String status, File file, String errorMessage);
    }

    interface Subscription {
        void cancel();

        /**
         * Returned when nothing was registered, so cancel does nothing.
         */
        Subscription EMPTY = () -> {
        };
    }

    /**
     * Handle returned by tryRetainCompletedSource; pass it to release once to drop the reference
     * it holds. uri is the file: URI form of file.
     */
    static final class CacheSource {
        final String url;
        final String key;
        final File file;
        final String uri;

        CacheSource(String url, String key, File file, String uri) {
            this.url = url;
            this.key = key;
            this.file = file;
            this.uri = uri;
        }
    }

    /**
     * Paths derived from one key; built fresh on each use and holds no state of its own.
     */
    private static final class CacheRecord {
        final String url;
        final String key;
        final File completeFile;
        final File partFile;
        final File metadataFile;

        CacheRecord(String url, String key, File completeFile, File partFile, File metadataFile) {
            this.url = url;
            this.key = key;
            this.completeFile = completeFile;
            this.partFile = partFile;
            this.metadataFile = metadataFile;
        }
    }

    /**
     * The constructor queues the expiry sweep on the cache thread instead of running it on the
     * caller's thread.
     */
    SoftwareVideoCacheManager(Context context) {
        cacheDir = new File(context.getCacheDir(), "acme_libvlc_software_cache");
        executor = Executors.newSingleThreadExecutor(new CacheThreadFactory());
        ensureCacheDir();
        evictExpiredEntries();
    }

    /**
     * A non-HTTP URL gets none and a valid cached file gets ready, both synchronously. Anything
     * else joins or starts a job. The returned subscription only detaches the listener; it never
     * stops the download.
     */
    Subscription prepare(String videoUrl, Listener listener) {
        if (!isCacheableUrl(videoUrl)) {
            listener.onCacheStatus(videoUrl, STATUS_NONE, null, null);
            return Subscription.EMPTY;
        }

        File completeFile = getCompletedFile(videoUrl);
        if (completeFile != null) {
            listener.onCacheStatus(videoUrl, STATUS_READY, completeFile, null);
            return Subscription.EMPTY;
        }

        String key = keyForUrl(videoUrl);
        CacheRecord record = recordFor(videoUrl, key);
        // compute is atomic, so concurrent prepare calls for one URL share a single job. A
        // finished job is replaced, so asking again after a failure downloads again.
        CacheJob job = jobs.compute(key, (ignored, current) -> {
            if (current == null || current.isFinished()) {
                return new CacheJob(record);
            }
            return current;
        });
        if (job == null) {
            listener.onCacheStatus(videoUrl, STATUS_FAILED, null, "Unable to create cache job.");
            return Subscription.EMPTY;
        }
        // addListener replays the job's last status. When that status is already terminal, the
        // replay is the listener's answer and downloading is not sent.
        job.addListener(listener);
        if (!job.hasTerminalStatus()) {
            listener.onCacheStatus(videoUrl, STATUS_DOWNLOADING, null, null);
        }
        // Only the first start call queues the download; later calls return at once.
        job.start();
        return () -> job.removeListener(listener);
    }

    /**
     * Returns null for non-HTTP URLs and for missing, mismatched or expired files; otherwise it
     * returns a handle the caller must release.
     */
    CacheSource tryRetainCompletedSource(String videoUrl) {
        if (!isCacheableUrl(videoUrl)) {
            return null;
        }

        File completeFile = getCompletedFile(videoUrl);
        if (completeFile == null) {
            return null;
        }

        String key = keyForUrl(videoUrl);
        // Raised inside compute, so releaseByKey cannot remove the counter while it is raised.
        activeRefs.compute(key, (ignored, refCount) -> {
            AtomicInteger count = refCount == null ? new AtomicInteger(0) : refCount;
            count.incrementAndGet();
            return count;
        });

        // The count is raised before this re-check. A deletion that already happened shows up
        // here, and any deletion after the increment is skipped because the key is now active.
        if (!completeFile.isFile()) {
            releaseByKey(key);
            return null;
        }

        return new CacheSource(videoUrl, key, completeFile, Uri.fromFile(completeFile).toString());
    }

    /**
     * A null source is ignored, so callers may release unconditionally.
     */
    void release(CacheSource source) {
        if (source == null) {
            return;
        }
        releaseByKey(source.key);
    }

    /**
     * A job is cancelled only when nobody listens to it. The two-argument remove drops the entry
     * only if it still maps to that same job. Files of a retained key survive.
     */
    void clearCacheForUrl(String videoUrl) {
        if (!isCacheableUrl(videoUrl)) {
            evictExpiredEntries();
            return;
        }
        String key = keyForUrl(videoUrl);
        CacheRecord record = recordFor(videoUrl, key);
        CacheJob job = jobs.get(key);
        if (job != null && !job.hasListeners() && jobs.remove(key, job)) {
            job.cancel();
        }
        // With one cache thread, this deletion waits until any running download has ended.
        executor.execute(() -> {
            deleteRecordFilesIfInactive(record);
            evictExpiredEntriesNow();
            evictLruIfNeeded();
        });
    }

    /**
     * shutdownNow interrupts the running task and drops queued ones. Nothing that queues work may
     * be called afterwards, because the executor rejects new tasks.
     */
    void shutdown() {
        executor.shutdownNow();
        jobs.clear();
    }

    /**
     * A file counts as complete only if it exists, its metadata names exactly this URL and it is
     * not expired. Expired files are deleted unless retained. A hit rewrites the metadata with a
     * fresh lastAccessAt, which the LRU order relies on.
     */
    private File getCompletedFile(String videoUrl) {
        if (!isCacheableUrl(videoUrl)) {
            return null;
        }

        String key = keyForUrl(videoUrl);
        CacheRecord record = recordFor(videoUrl, key);
        if (!record.completeFile.isFile()) {
            return null;
        }

        Properties meta = readMetadata(record.metadataFile);
        // Missing or unreadable metadata yields "" here, so a video file without metadata is never
        // served.
        if (!videoUrl.equals(meta.getProperty("url", ""))) {
            return null;
        }

        long now = System.currentTimeMillis();
        if (isExpired(record, meta, record.completeFile, now)) {
            deleteRecordFilesIfInactive(record);
            return null;
        }

        // touch is true, so createdAt is kept and only the access time moves forward.
        writeMetadata(record, meta, record.completeFile.length(), true);
        return record.completeFile;
    }

    /**
     * computeIfPresent lowers the counter and drops the entry at 0 in one step, so a retain of the
     * same key made meanwhile is not lost.
     */
    private void releaseByKey(String key) {
        activeRefs.computeIfPresent(key, (ignored, refCount) -> refCount.decrementAndGet() <= 0 ? null : refCount);
    }

    private void ensureCacheDir() {
        if (!cacheDir.exists()) {
            //noinspection ResultOfMethodCallIgnored
            cacheDir.mkdirs();
        }
    }

    private boolean isCacheableUrl(String videoUrl) {
        if (videoUrl == null) {
            return false;
        }
        String lower = videoUrl.toLowerCase(Locale.US);
        return lower.startsWith("http://") || lower.startsWith("https://");
    }

    private CacheRecord recordFor(String videoUrl, String key) {
        return new CacheRecord(
            videoUrl,
            key,
            new File(cacheDir, key + CACHE_SUFFIX),
            new File(cacheDir, key + PART_SUFFIX),
            new File(cacheDir, key + META_SUFFIX)
        );
    }

    /**
     * Yields 64 lowercase hex characters. Masking with 0xff turns a signed byte such as -1 into
     * "ff" instead of a sign-extended value. URLs that differ in any character, case included, get
     * different keys.
     */
    private String keyForUrl(String videoUrl) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hash = digest.digest(videoUrl.getBytes(StandardCharsets.UTF_8));
            StringBuilder builder = new StringBuilder(hash.length * 2);
            for (byte value : hash) {
                builder.append(String.format(Locale.US, "%02x", value & 0xff));
            }
            return builder.toString();
        } catch (NoSuchAlgorithmException error) {
            throw new IllegalStateException("SHA-256 is unavailable.", error);
        }
    }

    /**
     * Never returns null. A missing file, and a read error, hands callers an object without the
     * keys they look up, so their defaults apply.
     */
    private Properties readMetadata(File metadataFile) {
        Properties properties = new Properties();
        if (!metadataFile.isFile()) {
            return properties;
        }
        try (InputStream input = new FileInputStream(metadataFile)) {
            properties.load(input);
        } catch (IOException ignored) {
            return properties;
        }
        return properties;
    }

    /**
     * Copies the old entries, then overwrites url, contentLength and lastAccessAt. createdAt
     * resets to now unless touch is set and a value exists: with touch and createdAt=1000 it stays
     * 1000, without touch it becomes now. Write errors are ignored.
     */
    private void writeMetadata(CacheRecord record, Properties existing, long contentLength, boolean touch) {
        ensureCacheDir();
        long now = System.currentTimeMillis();
        Properties meta = new Properties();
        meta.putAll(existing);
        meta.setProperty("url", record.url);
        meta.setProperty("contentLength", Long.toString(contentLength));
        meta.setProperty("lastAccessAt", Long.toString(now));
        if (!touch || meta.getProperty("createdAt") == null) {
            meta.setProperty("createdAt", Long.toString(now));
        }
        try (OutputStream output = new FileOutputStream(record.metadataFile)) {
            meta.store(output, "Acme LibVLC software video cache");
        } catch (IOException ignored) {
        }
    }

    /**
     * Keeps an earlier createdAt if the metadata already had one. ETag and Last-Modified are
     * stored only when the server sent them; getLastModified gives 0 when the header is absent.
     */
    private void writeCompletedMetadata(CacheRecord record, long completedBytes, String etag, long lastModified) {
        long now = System.currentTimeMillis();
        Properties meta = readMetadata(record.metadataFile);
        meta.setProperty("url", record.url);
        meta.setProperty("contentLength", Long.toString(completedBytes));
        meta.setProperty("createdAt", meta.getProperty("createdAt", Long.toString(now)));
        meta.setProperty("lastAccessAt", Long.toString(now));
        if (etag != null) {
            meta.setProperty("etag", etag);
        }
        if (lastModified > 0) {
            meta.setProperty("lastModified", Long.toString(lastModified));
        }
        try (OutputStream output = new FileOutputStream(record.metadataFile)) {
            meta.store(output, "Acme LibVLC software video cache");
        } catch (IOException ignored) {
        }
    }

    /**
     * The old finished file is removed first so the rename has a free target. If renaming fails,
     * the data is copied and the partial file deleted. A failed copy deletes the half-written
     * target and rethrows, so download then removes the partial file too.
     */
    private void movePartToComplete(File partFile, File completeFile) throws IOException {
        if (completeFile.isFile() && !completeFile.delete()) {
            throw new IOException("Unable to replace existing cache file.");
        }
        if (partFile.renameTo(completeFile)) {
            return;
        }

        // Rename failed, fall back to copying the data over.
        try (InputStream input = new FileInputStream(partFile);
             OutputStream output = new FileOutputStream(completeFile)) {
            byte[] buffer = new byte[BUFFER_SIZE];
            int read;
            while ((read = input.read(buffer)) != -1) {
                output.write(buffer, 0, read);
            }
        } catch (IOException error) {
            if (completeFile.isFile()) {
                //noinspection ResultOfMethodCallIgnored
                completeFile.delete();
            }
            throw error;
        }

        if (!partFile.delete()) {
            throw new IOException("Unable to remove temporary cache file.");
        }
    }

    /**
     * Sums every finished file, retained ones included, then deletes only unretained files in
     * order of oldest lastAccessAt until the total is at or under the cap. Example: 300, 200 and
     * 100 MiB make 600; deleting the oldest 300 leaves 300 and stops. If only retained files
     * remain, the total stays above the cap.
     */
    private void evictLruIfNeeded() {
        ensureCacheDir();
        File[] entries = cacheDir.listFiles((dir, name) -> name.endsWith(CACHE_SUFFIX));
        if (entries == null || entries.length == 0) {
            return;
        }

        List<File> candidates = new ArrayList<>();
        long totalBytes = 0L;

        for (File entry : entries) {
            totalBytes += Math.max(0L, entry.length());
            // Strips ".mp4" to recover the key used in activeRefs.
            String key = entry.getName().substring(0, entry.getName().length() - CACHE_SUFFIX.length());
            AtomicInteger refCount = activeRefs.get(key);
            if (refCount == null || refCount.get() <= 0) {
                candidates.add(entry);
            }
        }

        if (totalBytes <= MAX_CACHE_BYTES) {
            return;
        }

        candidates.sort(Comparator.comparingLong(this::lastAccessAtForFile));
        for (File candidate : candidates) {
            if (totalBytes <= MAX_CACHE_BYTES) {
                break;
            }
            long size = Math.max(0L, candidate.length());
            String key = candidate.getName().substring(0, candidate.getName().length() - CACHE_SUFFIX.length());
            // Metadata goes only when the video delete succeeds; partial files are not counted or
            // touched here.
            if (candidate.delete()) {
                totalBytes -= size;
                File meta = new File(cacheDir, key + META_SUFFIX);
                if (meta.isFile()) {
                    //noinspection ResultOfMethodCallIgnored
                    meta.delete();
                }
            }
        }
    }

    private void evictExpiredEntries() {
        executor.execute(this::evictExpiredEntriesNow);
    }

    /**
     * Skips retained keys and keys that still have a job. Partial files with no job are removed
     * once their modification time passes the age limit.
     */
    private void evictExpiredEntriesNow() {
        ensureCacheDir();
        File[] entries = cacheDir.listFiles();
        if (entries == null || entries.length == 0) {
            return;
        }

        long now = System.currentTimeMillis();
        for (File entry : entries) {
            String name = entry.getName();
            if (name.endsWith(CACHE_SUFFIX)) {
                String key = name.substring(0, name.length() - CACHE_SUFFIX.length());
                if (isKeyActive(key) || jobs.containsKey(key)) {
                    continue;
                }
                // The URL is left empty because expiry and deletion use only the key-derived
                // paths.
                CacheRecord record = recordFor("", key);
                Properties meta = readMetadata(record.metadataFile);
                if (isExpired(record, meta, entry, now)) {
                    deleteRecordFilesIfInactive(record);
                }
            } else if (name.endsWith(PART_SUFFIX)) {
                String key = name.substring(0, name.length() - PART_SUFFIX.length());
                if (!jobs.containsKey(key) && isFileExpired(entry, now)) {
                    //noinspection ResultOfMethodCallIgnored
                    entry.delete();
                }
            }
        }
    }

    /**
     * createdAt falls back to the file's modification time when the property is missing or
     * unparsable, and a value of 0 or less counts as expired. Example: created at hour 0, checked
     * at hour 49, is expired; checked at exactly hour 48, it is not.
     */
    private boolean isExpired(CacheRecord ignored, Properties meta, File completeFile, long now) {
        long createdAt = longProperty(meta, "createdAt", completeFile.lastModified());
        if (createdAt <= 0L) {
            return true;
        }
        return now - createdAt > MAX_CACHE_AGE_MS;
    }

    /**
     * lastModified returns 0 for a missing file, which is treated as expired.
     */
    private boolean isFileExpired(File file, long now) {
        long lastModified = file.lastModified();
        return lastModified <= 0L || now - lastModified > MAX_CACHE_AGE_MS;
    }

    /**
     * Checks only the reference count; whether a job exists for the key is up to callers.
     */
    private void deleteRecordFilesIfInactive(CacheRecord record) {
        if (isKeyActive(record.key)) {
            return;
        }
        if (record.completeFile.isFile()) {
            //noinspection ResultOfMethodCallIgnored
            record.completeFile.delete();
        }
        if (record.partFile.isFile()) {
            //noinspection ResultOfMethodCallIgnored
            record.partFile.delete();
        }
        if (record.metadataFile.isFile()) {
            //noinspection ResultOfMethodCallIgnored
            record.metadataFile.delete();
        }
    }

    private boolean isKeyActive(String key) {
        AtomicInteger refCount = activeRefs.get(key);
        return refCount != null && refCount.get() > 0;
    }

    /**
     * Sort key for eviction: stored lastAccessAt, or the file's modification time when that is
     * absent or unparsable.
     */
    private long lastAccessAtForFile(File file) {
        String key = file.getName().substring(0, file.getName().length() - CACHE_SUFFIX.length());
        Properties meta = readMetadata(new File(cacheDir, key + META_SUFFIX));
        String last = meta.getProperty("lastAccessAt");
        if (last == null) {
            return file.lastModified();
        }
        try {
            return Long.parseLong(last);
        } catch (NumberFormatException ignored) {
            return file.lastModified();
        }
    }

    private long longProperty(Properties meta, String key, long fallback) {
        String value = meta.getProperty(key);
        if (value == null) {
            return fallback;
        }
        try {
            return Long.parseLong(value);
        } catch (NumberFormatException ignored) {
            return fallback;
        }
    }

    /**
     * One download of one record. started lets it be queued once; finished is set by cancel or
     * when download ends. The last* fields let a late listener get the latest status, and the
     * concurrent listener set can change while a notification is running.
     */
    private final class CacheJob {
        private final CacheRecord record;
        private final Set<Listener> listeners = ConcurrentHashMap.newKeySet();
        private final AtomicBoolean started = new AtomicBoolean(false);
        private final AtomicBoolean finished = new AtomicBoolean(false);
        private volatile String lastStatus;
        private volatile File lastFile;
        private volatile String lastErrorMessage;
        private volatile HttpURLConnection activeConnection;

        CacheJob(CacheRecord record) {
            this.record = record;
        }

        boolean isFinished() {
            return finished.get();
        }

        boolean hasTerminalStatus() {
            String status = lastStatus;
            return STATUS_READY.equals(status) || STATUS_FAILED.equals(status);
        }

        boolean hasListeners() {
            return !listeners.isEmpty();
        }

        /**
         * Setting finished makes the copy loop throw at its next chunk, and disconnect unblocks a
         * read that is waiting. Clearing listeners means the failure download reports afterwards
         * reaches nobody.
         */
        void cancel() {
            finished.set(true);
            HttpURLConnection connection = activeConnection;
            if (connection != null) {
                connection.disconnect();
            }
            notifyListeners(STATUS_FAILED, null, "Cache task cancelled");
            listeners.clear();
        }

        /**
         * The listener is added only while unfinished. It is removed again if the job finished
         * meanwhile, so it is not kept after the job's final clear.
         */
        void addListener(Listener listener) {
            if (!finished.get()) {
                listeners.add(listener);
            }
            String status = lastStatus;
            if (status != null) {
                listener.onCacheStatus(record.url, status, lastFile, lastErrorMessage);
            }
            if (finished.get()) {
                listeners.remove(listener);
            }
        }

        void removeListener(Listener listener) {
            listeners.remove(listener);
        }

        void start() {
            if (!started.compareAndSet(false, true)) {
                return;
            }
            executor.execute(this::download);
        }

        /**
         * Rechecks the cache first, because an earlier job for the same key may have finished
         * while this one was queued. The connection is wrapped by Firebase Performance, and
         * identity encoding keeps the declared length equal to the bytes written.
         */
        private void download() {
            HttpURLConnection connection = null;
            try {
                ensureCacheDir();
                File completeFile = getCompletedFile(record.url);
                if (completeFile != null) {
                    notifyListeners(STATUS_READY, completeFile, null);
                    return;
                }

                if (record.partFile.isFile()) {
                    //noinspection ResultOfMethodCallIgnored
                    record.partFile.delete();
                }

                URL remote = new URL(record.url);
                connection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(remote.openConnection());
                activeConnection = connection;
                connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
                connection.setReadTimeout(READ_TIMEOUT_MS);
                connection.setInstanceFollowRedirects(true);
                connection.setRequestProperty("Accept-Encoding", "identity");
                connection.connect();

                int statusCode = connection.getResponseCode();
                // Any non-2xx reply fails the job; a 404 gives the message "HTTP 404".
                if (statusCode < 200 || statusCode >= 300) {
                    throw new IOException("HTTP " + statusCode);
                }

                long contentLength = connection.getContentLengthLong();
                long writtenBytes = 0L;

                try (InputStream input = new BufferedInputStream(connection.getInputStream());
                     OutputStream output = new BufferedOutputStream(new FileOutputStream(record.partFile))) {
                    byte[] buffer = new byte[BUFFER_SIZE];
                    int read;
                    while ((read = input.read(buffer)) != -1) {
                        // Checked once per chunk, so cancellation lands within one buffer of data.
                        if (finished.get()) {
                            throw new IOException("Cache task cancelled");
                        }
                        output.write(buffer, 0, read);
                        writtenBytes += read;
                    }
                }

                // The length is -1 when unknown, and the check is then skipped. A header of 1000
                // with 900 bytes written fails.
                if (contentLength >= 0L && writtenBytes != contentLength) {
                    throw new IOException("Incomplete cache file: " + writtenBytes + " of " + contentLength + " bytes.");
                }

                movePartToComplete(record.partFile, record.completeFile);
                writeCompletedMetadata(
                    record,
                    writtenBytes,
                    connection.getHeaderField("ETag"),
                    connection.getLastModified()
                );
                notifyListeners(STATUS_READY, record.completeFile, null);
                evictLruIfNeeded();
            } catch (Exception error) {
                if (record.partFile.isFile()) {
                    //noinspection ResultOfMethodCallIgnored
                    record.partFile.delete();
                }
                notifyListeners(STATUS_FAILED, null, error.getMessage());
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
                activeConnection = null;
                finished.set(true);
                jobs.remove(record.key, this);
                listeners.clear();
            }
        }

        /**
         * Status is stored before fan-out, so a listener added concurrently gets it through the
         * replay in addListener.
         */
        private void notifyListeners(String status, File file, String errorMessage) {
            lastStatus = status;
            lastFile = file;
            lastErrorMessage = errorMessage;
            for (Listener listener : listeners) {
                listener.onCacheStatus(record.url, status, file, errorMessage);
            }
        }
    }

    /**
     * The thread is a daemon, so a pending download does not keep the process alive.
     */
    private static final class CacheThreadFactory implements ThreadFactory {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "acme-libvlc-cache");
            thread.setDaemon(true);
            return thread;
        }
    }
}
