/*
 * Manages over-the-air web bundles for a Capacitor app. sync() reads latest.json from the
 * configured server, downloads that bundle into private storage and stores its directory as the
 * WebView's next server base path. Files are fetched into a temp directory, reusing any file whose
 * manifest checksum matches the running bundle, and then copied into place under INSTALL_LOCK. A
 * rollback timer, armed at launch or by reload(), points the WebView back at built-in assets
 * unless sync() or stopRollbackTimerExternal() cancels it in time. SharedPreferences keep the last
 * version code, last applied bundle, a launch-success flag and per-bundle crash counts and block
 * times, which the constructor checks on a background thread to block a bundle that keeps failing.
 */
package rbi.android.app.LiveUpdates;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import com.getcapacitor.JSObject;
import com.getcapacitor.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import okhttp3.ResponseBody;

import okio.Buffer;
import okio.BufferedSink;
import okio.BufferedSource;
import okio.Okio;
import okio.Source;

import org.json.JSONArray;
import org.json.JSONObject;

public class LiveUpdates {

    /**
     * Single-thread executor shared by every instance; here it only runs the previous-launch crash
     * check, so that work stays off the constructing thread.
     */
    private static final ExecutorService LIVE_UPDATE_EXECUTOR =
        Executors.newSingleThreadExecutor();
    /**
     * Bound to the main looper so the timer's rollback changes the bridge path and reloads on the
     * UI thread.
     */
    private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());

    private final LiveUpdatesConfig config;
    private final LiveUpdatesPlugin plugin;
    private final LiveUpdatesHttpClient httpClient;

    /**
     * Doubles as the asset folder inside the APK and as the bundle id that means "built-in assets"
     * everywhere in this class, for example in getCurrentBundleId and the rollback checks.
     */
    private final String defaultWebAssetDir = "public";
    private final String bundlesDirectory = "rbi-live-updates";
    private final String manifestFileName = "live-updates-manifest.json";

    /**
     * preferences holds this class's own launch and crash state; webViewSettings holds the
     * "serverBasePath" value that setNextCapacitorServerPath writes and reload() reads back.
     */
    private final SharedPreferences preferences;
    private final SharedPreferences webViewSettings;

    private final String sharedPreferencesName = "RbiLiveUpdates";
    private final String lastVersionCodeKey = "lastVersionCode";
    private final String lastAppliedBundleKey = "lastAppliedBundleId";
    private final String lastAppliedTimestampKey = "lastAppliedTimestamp";
    private final String lastLaunchSucceededKey = "lastLaunchSucceeded";
    /**
     * Per-bundle keys are built by appending the bundle id, e.g. "crashCount_b7" and
     * "blockedUntil_b7".
     */
    private final String crashCountKeyPrefix = "crashCount_";   // crashCount_<bundleId>
    private final String blockedUntilKeyPrefix = "blockedUntil_"; // blockedUntil_<bundleId>

    /**
     * The no-argument Handler binds to the looper of the thread running the constructor, and it
     * throws if that thread has none.
     */
    private final Handler rollbackHandler = new Handler();

    /**
     * Three counted crashes inside the window block a bundle. The window is 2 * 60 * 1000 = 120000
     * ms (2 minutes) after a bundle is applied, and the cooldown is 12 * 60 * 60 * 1000 = 43200000
     * ms (12 hours).
     */
    private final int CRASH_THRESHOLD = 3;
    private final long CRASH_WINDOW_MS = 2 * 60 * 1000L;
    private final long ROLLBACK_COOLDOWN_MS = 12 * 60 * 60 * 1000L;

    /**
     * Serializes downloadBundle so two installs cannot write the same "<id>_tmp" directory or
     * final directory at once.
     */
    private final Object INSTALL_LOCK = new Object();

    /**
     * Creates the bundles directory first, then queues the crash check. When enabled, it chooses
     * between resetting to built-in assets after a binary change and arming the rollback timer.
     * Example: the stored code is 0 on a first install and the build is 42, so the binary counts
     * as updated and no timer starts.
     */
    public LiveUpdates(LiveUpdatesConfig config, LiveUpdatesPlugin plugin) throws PackageManager.NameNotFoundException {
        this.config = config;
        this.plugin = plugin;
        this.httpClient = new LiveUpdatesHttpClient(config.getUrl(), config.getHttpTimeout());
        this.preferences = plugin.getContext()
                .getSharedPreferences(sharedPreferencesName, Activity.MODE_PRIVATE);
        this.webViewSettings = plugin.getContext()
                .getSharedPreferences("CapWebViewSettings", Activity.MODE_PRIVATE);

        File bundleDirectory = new File(plugin.getContext().getFilesDir(), bundlesDirectory);
        createDirectory(bundleDirectory);

        // Detect crash state of previous launch on background thread
        LIVE_UPDATE_EXECUTOR.execute(() -> {
            try {
                handlePreviousLaunchCrashIfAny();
            } catch (Exception e) {
                Logger.error("RbiLiveUpdates", "Error while checking crash state: " + e.getMessage(), e);
            }
        });

        if (config.getEnabled()) {
            if (this.wasBinaryUpdated()) {
                // If the app binary was updated with a new binary that has a
                // different capacitor server asset path than the last version,
                // we should use the new built-in asset
                this.setNextCapacitorServerPath(defaultWebAssetDir);
            } else {
                // With the binary unchanged, the bundle now running must call sync() or
                // stopRollbackTimerExternal() within readyTimeout, or it gets rolled back.
                this.startRollbackTimer();
            }
            Log.d("RbiLiveUpdates", "LiveUpdates enabled - storing current version code" + lastVersionCodeKey);
            Log.d("RbiLiveUpdates", "LiveUpdates version code: " + this.getPackageInfo().versionCode);

            // Stored after the comparison, so the next launch compares against this build.
            preferences.edit().putInt(lastVersionCodeKey, this.getPackageInfo().versionCode).apply();
        }

        // Only seeds the flag once, so a value of false written by downloadBundle survives
        // restarts until notifyAppStable sets it.
        if (!preferences.contains(lastLaunchSucceededKey)) {
            preferences.edit().putBoolean(lastLaunchSucceededKey, true).apply();
        }
    }

    public void stopRollbackTimerExternal() {
        Log.d("RbiLiveUpdates", "Stopping rollback timer externally");
        this.stopRollbackTimer();
    }

    /**
     * Acknowledges the running bundle: setting the success flag stops
     * handlePreviousLaunchCrashIfAny from counting its next launch, and the crash count is reset
     * to 0. It records whatever is current, including "public" for built-in assets.
     */
    public void notifyAppStable() {
        String bundleId = this.getCurrentBundleId();
        Log.d("RbiLiveUpdates", "notifyAppStable called for bundle: " + bundleId);

        preferences.edit()
                .putBoolean(lastLaunchSucceededKey, true)
                .putString(lastAppliedBundleKey, bundleId)
                .apply();

        preferences.edit()
                .putInt(crashCountKeyPrefix + bundleId, 0)
                .apply();
    }


    /**
     * Applies the persisted next path right away, falling back to built-in assets when none is
     * stored, and re-arms the rollback timer so the freshly loaded code must also report in within
     * readyTimeout.
     */
    public void reload() {
        Log.d("RbiLiveUpdates", "RBI: reload... ");
        this.setCurrentCapacitorServerPath(
                this.webViewSettings.getString("serverBasePath", defaultWebAssetDir)
        );
        this.startRollbackTimer();
    }

    /**
     * Returns currentBundleId and nextBundleId. nextBundleId stays null when disabled, when no
     * update exists, when the latest bundle is blocked, or when it is already the running bundle.
     * Network and parse failures from getLatestBundleId propagate to the caller.
     */
    public JSObject sync() throws Exception {
        JSObject ret = new JSObject();
        String currentBundleId = this.getCurrentBundleId();
        ret.put("currentBundleId", this.getCurrentBundleId());
        Logger.debug("RbiLiveUpdates", "Sync started, current bundle: " + currentBundleId);

        if (!config.getEnabled()) {
            ret.put("nextBundleId", null);
            return ret;
        }

        // Clean up unused bundles before downloading new bundles
        this.deleteUnusedBundles();
        // A call to sync() is taken as proof the running bundle started, so the pending rollback
        // is cancelled before any network work.
        this.stopRollbackTimer();

        String latestBundleId = this.getLatestBundleId();

        if (latestBundleId == null) {
            Logger.debug("RbiLiveUpdates", "No update available.");
            ret.put("nextBundleId", null);
            return ret;
        }

        // Skip bundles that are blocked after repeated crashes
        if (this.isBundleBlocked(latestBundleId)) {
            Logger.debug("RbiLiveUpdates", "Bundle " + latestBundleId + " is currently blocked due to previous crashes.");
            ret.put("nextBundleId", null);
            return ret;
        }

        // Example: latest "b2" and current "b2" returns nextBundleId null with no path change;
        // latest "b2" on disk while current is "b1" stores the b2 directory as the next path and
        // returns "b2".
        if (this.bundleExists(latestBundleId)) {
            Logger.debug("RbiLiveUpdates", "Bundle " + latestBundleId + " already exists.");
            if (!latestBundleId.equals(currentBundleId)) {
                this.setNextBundle(latestBundleId);
            }

            String nextBundleId = latestBundleId.equals(currentBundleId) ? null : latestBundleId;
            ret.put("nextBundleId", nextBundleId);
            return ret;
        }

        try {
            this.downloadBundle(latestBundleId);
            this.setNextBundle(latestBundleId);
        } catch (Exception e) {
                Logger.error("RbiLiveUpdates", "Sync background failed", e);
        }

        this.downloadBundle(latestBundleId);
        this.setNextBundle(latestBundleId);
        ret.put("nextBundleId", latestBundleId);
        return ret;
    }

    /**
     * Hashes the file by reading up to 2048 bytes per pass into an Okio buffer and draining each
     * pass into the digest. The result is the Base64 SHA-256 with no line breaks, the form
     * compared against manifest checksums. IO failures become a generic exception after being
     * logged.
     */
    private String getChecksum(File file) throws Exception {
        try {
            MessageDigest sha256Digest = MessageDigest.getInstance("SHA-256");
            BufferedSource source = Okio.buffer(Okio.source(file));
            Buffer buffer = new Buffer();

            while (source.read(buffer, 2048) != -1) {
                sha256Digest.update(buffer.readByteArray());
            }
            source.close();

            return Base64.encodeToString(sha256Digest.digest(), Base64.NO_WRAP);
        } catch (IOException e) {
            Logger.error("RbiLiveUpdates", e.getMessage(), e);
            throw new Exception("checksum calculation failed");
        }
    }

    /**
     * A null checksum skips the check, which is how the manifest itself is fetched. Whitespace
     * around either value is ignored.
     */
    private void verifyFile(File file, String checksum) throws Exception {
        if (checksum == null) {
            return;
        }
        String calculatedChecksum = this.getChecksum(file);
        if (!calculatedChecksum.trim().equals(checksum.trim())) {
            throw new Exception("checksum mismatch");
        }
    }

    /**
     * Rejects hrefs that canonicalize outside the directory, e.g. "../x". The appended separator
     * keeps a sibling such as "b1_tmp2/x" from passing as inside "b1_tmp".
     */
    private File resolveBundleFile(File directory, String href) throws Exception {
        File file = new File(directory, href);
        String directoryPath = directory.getCanonicalPath() + File.separator;
        if (!file.getCanonicalPath().startsWith(directoryPath)) {
            throw new Exception("Invalid bundle file path: " + href);
        }
        return file;
    }

    /**
     * Fetches "<baseUrl>/<href>" relative to the configured server URL, writes it under the target
     * directory and verifies it. The caller must close the returned stream. A null body means the
     * server replied with a non-2xx status.
     */
    private FileInputStream downloadBundleFile(String baseUrl, String href, File to, String expectedChecksum) throws Exception {
        File file = this.resolveBundleFile(to, href);

        ResponseBody body = httpClient.execute(baseUrl + "/" + href);
        if (body == null) {
            Exception e = new Exception("download failed: server returned null body for " + href);
            Logger.error("RbiLiveUpdates", e.getMessage(), e);
            throw e;
        }

        this.writeFile(body.byteStream(), file);
        this.verifyFile(file, expectedChecksum);

        return new FileInputStream(file);
    }

    /**
     * Reuses an unchanged file by copying it from the running bundle, either APK assets or a
     * bundle directory, instead of downloading it.
     */
    private void copyCurrentBundleFile(String href, File toDirectory) throws Exception {
        File file = this.resolveBundleFile(toDirectory, href);

        InputStream source = this.loadFromCurrentBundle(href);
        if (source == null) {
            throw new Exception("Failed to copy current bundle file: source not found: " + href);
        }

        this.writeFile(source, file);
    }

    /**
     * Network work, so it must not run on the main thread. The new manifest is downloaded and
     * parsed first, and then each item is either copied or downloaded in parallel. With 4 cores
     * the pool gets 8 threads.
     */
    private void downloadBundleFiles(String baseUrl, File toDirectory) throws Exception {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException("downloadBundleFiles() must not run on main thread");
        }
        // An empty manifest comes back when the running bundle has none, so every item of the new
        // bundle is downloaded.
        Manifest currentManifest = this.loadCurrentManifest();
        FileInputStream latestManifestStream = this.downloadBundleFile(baseUrl, manifestFileName, toDirectory, null);

        Manifest latestManifest = this.loadManifest(latestManifestStream);

        int threads = Math.max(1, Runtime.getRuntime().availableProcessors() * 2);
        ExecutorService executor = Executors.newFixedThreadPool(threads);

        List<Future<?>> futures = new ArrayList<>();
        Log.d("RbiLiveUpdates", "RBI: downloadBundleFiles... ");
        for (ManifestItem latestItem : latestManifest.getItems()) {
            Future<?> future = executor.submit(() -> {
                try {
                    Optional<ManifestItem> currentItemOpt =
                            currentManifest.getItem(latestItem.getHref());

                    // Reuse happens only when the same href exists in the running bundle's
                    // manifest with an equal checksum string.
                    if (currentItemOpt.isPresent() &&
                        currentItemOpt.get().getChecksum().equals(latestItem.getChecksum())) {
                        Logger.debug("RbiLiveUpdates",
                                "Copying existing item: " + latestItem.getHref());
                        copyCurrentBundleFile(latestItem.getHref(), toDirectory);
                    } else {
                        Logger.debug("RbiLiveUpdates",
                                "Downloading item: " + latestItem.getHref());
                        // Closed right away because only the written file is needed, not the
                        // returned stream.
                        downloadBundleFile(baseUrl, latestItem.getHref(), toDirectory, latestItem.getChecksum()).close();
                    }
                    return null;
                } catch (Exception e) {
                    Logger.error("RbiLiveUpdates",
                            "Failed to download file: " + latestItem.getHref(), e);
                    // Rethrown so that future.get() below reports this item as failed.
                    throw e;
                }
            });
            futures.add(future);
        }
        // shutdown() lets queued tasks finish, but all tasks together get only 60 seconds before
        // the remaining ones are interrupted.
        executor.shutdown();
        try {
            if (!executor.awaitTermination(60, TimeUnit.SECONDS)) {
                executor.shutdownNow();
                // Tasks still queued never run, so their futures are cancelled for get() to return.
                futures.forEach(future -> future.cancel(true));
            }
        } catch (InterruptedException e) {
            executor.shutdownNow();
            Thread.currentThread().interrupt();
            throw new Exception("Bundle download interrupted", e);
        }
        // Any failed or cancelled item fails the whole download. The first one found in submission
        // order is the cause reported.
        for (Future<?> future : futures) {
            try {
                future.get();
            } catch (Exception e) {
                throw new Exception("Failed to download one or more bundle files", e);
            }
        }
    }

    /**
     * Installs atomically from the caller's view: files land in "<id>_tmp", are checked, then
     * copied into "<id>". The id is also passed as the base URL, so files are fetched from
     * "<id>/<href>" on the server. Any failure removes both directories.
     */
    private void downloadBundle(String id) throws Exception {
        synchronized (INSTALL_LOCK) {
            Logger.debug("RbiLiveUpdates", "Downloading bundle: " + id);

            File targetDir = this.buildBundleDirectoryFor(id);
            File parentDir = targetDir.getParentFile();

            // Ensure parent exists
            if (!parentDir.exists() && !parentDir.mkdirs()) {
                throw new Exception("Failed to create bundle parent dir");
            }

            // Already installed → nothing to do
            if (targetDir.exists()) {
                Logger.warn("RbiLiveUpdates", "Bundle already exists, skipping install: " + id);
                return;
            }

            // Temp directory next to final dir
            File tempDir = new File(parentDir, targetDir.getName() + "_tmp");
            createDirectory(tempDir);

            boolean success = false;

            try {
                // Download all bundle files into temp dir
                this.downloadBundleFiles(id, tempDir);

                // Verify entry exists
                if (!new File(tempDir, "index.html").exists()) {
                    throw new Exception("index.html missing in bundle");
                }

                if (!new File(tempDir, manifestFileName).exists()) {
                    throw new Exception("manifest missing for signature verification");
                }

                // Create final bundle dir
                if (!targetDir.mkdirs()) {
                    throw new Exception("Failed to create final bundle dir");
                }

                // Copy files into final dir
                copyDirectoryRecursively(tempDir, targetDir);

                // Verify install completeness (POST-COPY check)
                if (!new File(targetDir, "index.html").exists()) {
                    throw new Exception("Bundle verification failed after copy");
                }

                // Marks the bundle as applied now and not yet acknowledged. Its launches are then
                // counted as crashes by handlePreviousLaunchCrashIfAny until notifyAppStable runs,
                // but only within CRASH_WINDOW_MS of this timestamp.
                success = true;
                preferences.edit()
                    .putString(lastAppliedBundleKey, id)
                    .putLong(lastAppliedTimestampKey, System.currentTimeMillis())
                    .putBoolean(lastLaunchSucceededKey, false)
                    .apply();
                Logger.debug("RbiLiveUpdates", "Bundle installed successfully: " + id);

            } finally {
                // Always clean temp
                deleteDirectory(tempDir);

                // If download, copy or verification failed → delete final bundle
                if (!success) {
                    deleteDirectory(targetDir);
                }
            }
        }
    }

    /**
     * Bundles live at filesDir/rbi-live-updates/<id>; getCurrentBundleId recovers the id as this
     * directory's name.
     */
    private File buildBundleDirectoryFor(String id) {
        return new File(plugin.getContext().getFilesDir(), bundlesDirectory + "/" + id);
    }

    /**
     * The mkdirs result is not checked, so a failure only shows up later when files are written.
     */
    private File createDirectory(File directory) {
        if (!directory.exists()) {
            directory.mkdirs();
        }
        return directory;
    }

    /**
     * Creates parent directories so nested hrefs such as "assets/app.js" can be written, then
     * streams the whole input into the file, replacing any existing content. Both the source and
     * the sink are closed.
     */
    private void writeFile(InputStream inputStream, File to) throws Exception {
        try (Source source = Okio.source(inputStream)) {
            File directory = to.getParentFile();
            directory.mkdirs();

            try (BufferedSink sink = Okio.buffer(Okio.sink(to))) {
                sink.writeAll(source);
            }
        }
    }

    /**
     * Walks directories depth-first and copies regular files, replacing existing targets. A null
     * listing, such as an unreadable directory, is treated as empty.
     */
    private void copyDirectoryRecursively(File source, File target) throws Exception {
        if (source.isDirectory()) {
            if (!target.exists()) {
                target.mkdirs();
            }
            String[] children = source.list();
            if (children != null) {
                for (String child : children) {
                    File srcChild = new File(source, child);
                    File dstChild = new File(target, child);
                    copyDirectoryRecursively(srcChild, dstChild);
                }
            }
        } else {
            Files.copy(
                source.toPath(),
                target.toPath(),
                StandardCopyOption.REPLACE_EXISTING
            );
        }
    }

    /**
     * A missing manifest in the running bundle is not an error; the empty result means no file
     * gets reused.
     */
    private Manifest loadCurrentManifest() throws Exception {

        InputStream currentManifestInputStream = this.loadFromCurrentBundle(manifestFileName);
        if (currentManifestInputStream == null) {
            Log.d("RbiLiveUpdates", "No current manifest found, returning empty manifest");
            return new Manifest(new JSONArray());
        }

        return this.loadManifest(currentManifestInputStream);
    }

    /**
     * Reads the whole stream as UTF-8 and requires a non-empty JSON array. Every failure is
     * rethrown with a "MANIFEST_PARSE_FAILED: " prefix, e.g. "MANIFEST_PARSE_FAILED:
     * MANIFEST_EMPTY: ...", and the input is closed on every path.
     */
    private Manifest loadManifest(InputStream input) throws Exception {
        if (input == null) {
            throw new Exception("MANIFEST_MISSING: Manifest input stream is null");
        }

        try {
            String manifestString = Okio.buffer(Okio.source(input))
                    .readUtf8();

            if (manifestString == null || manifestString.trim().isEmpty()) {
                throw new Exception("MANIFEST_EMPTY: Manifest file is empty or invalid");
            }

            JSONArray array;
            try {
                array = new JSONArray(manifestString);
            } catch (Exception e) {
                throw new Exception(
                        "MANIFEST_INVALID_JSON: Failed to parse JSON - " + e.getMessage(),
                        e
                );
            }

            if (array.length() == 0) {
                throw new Exception("MANIFEST_EMPTY_ARRAY: Manifest JSON array is empty");
            }

            return new Manifest(array);

        } catch (Exception e) {
            Logger.error("RbiLiveUpdates", "Manifest parsing failed", e);
            throw new Exception("MANIFEST_PARSE_FAILED: " + e.getMessage(), e);

        } finally {
            try {
                input.close();
            } catch (IOException e) {
                Logger.error("RbiLiveUpdates", "Failed to close manifest stream", e);
            }
        }
    }

    /**
     * A null base path or "public" means built-in assets. Any other path gives its last segment,
     * e.g. ".../rbi-live-updates/b7" gives "b7".
     */
    private String getCurrentBundleId() {
        String serverBasePath = this.plugin.getBridge().getServerBasePath();

        if (serverBasePath == null) {
            return defaultWebAssetDir;
        }

        if (serverBasePath.equals(defaultWebAssetDir)) {
            return defaultWebAssetDir;
        }

        return new File(serverBasePath).getName();
    }

    /**
     * Fetches "latest.json" relative to the configured URL and reads and closes the body in one
     * go. Missing body, empty text or a missing "bundleId" each throw a distinct message.
     */
    private String getLatestBundleId() throws Exception {
        String latestUrl = "latest.json";
        Logger.debug("RbiLiveUpdates", "Fetching latest bundle from: " + latestUrl);

        ResponseBody body = httpClient.execute(latestUrl);
        if (body == null) {
            throw new Exception("LATEST_JSON_NULL");
        }

        String json;
        try {
            json = body.string();
        } finally {
            body.close();
        }

        if (json == null || json.trim().isEmpty()) {
            throw new Exception("LATEST_JSON_EMPTY");
        }

        Logger.debug("RbiLiveUpdates", "latest.json = " + json);

        JSONObject latest = new JSONObject(json);

        if (!latest.has("bundleId")) {
            throw new Exception("LATEST_JSON_MISSING_bundleId");
        }

        String bundleId = latest.getString("bundleId");

        // The id must canonicalize to a direct child of the bundles root; ids such as "../x" or
        // "a/b" are rejected before they are used as directory names.
        File bundlesRoot = new File(plugin.getContext().getFilesDir(), bundlesDirectory).getCanonicalFile();
        File bundleDir = new File(bundlesRoot, bundleId).getCanonicalFile();
        if (!bundlesRoot.equals(bundleDir.getParentFile())) {
            throw new Exception("LATEST_JSON_INVALID_bundleId");
        }

        return bundleId;
    }


    /**
     * Returns null when the file is absent, which callers treat as "no current manifest" or as a
     * copy failure.
     */
    private InputStream loadFromCurrentBundle(String name) {
        String currentBundleId = this.getCurrentBundleId();

        Log.d("RbiLiveUpdates", "Loading from current bundle: " + name + " in " + currentBundleId);
        if (currentBundleId.equals(defaultWebAssetDir)) {
            return this.loadFromAssets(name);
        }

        return this.loadFromBundle(currentBundleId, name);
    }

    /**
     * Paths are looked up under "public/" inside the APK assets; any open failure yields null.
     */
    private InputStream loadFromAssets(String path) {
        AssetManager assetManager = plugin.getContext().getAssets();

        try {
            return assetManager.open(defaultWebAssetDir + "/" + path);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Any failure to open, including a missing file, yields null instead of an exception.
     */
    private InputStream loadFromBundle(String id, String path) {
        File bundleDirectory = this.buildBundleDirectoryFor(id);
        File file = new File(bundleDirectory, path);

        try {
            return new FileInputStream(file);
        } catch (Exception ignored) {
            return null;
        }
    }

    private boolean bundleExists(String id) {
        File file = this.buildBundleDirectoryFor(id);
        return file.exists();
    }

    /**
     * Deletes children before the directory itself, since delete() only removes empty directories.
     * Failed deletions are ignored.
     */
    private void deleteDirectory(File directory) {
        if (directory == null) {
            return;
        }

        File[] children = directory.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteDirectory(child);
            }
        }

        directory.delete();
    }

    private void deleteUnusedBundles() {
        File bundlesDir = new File(plugin.getContext().getFilesDir(), bundlesDirectory);

        if (!bundlesDir.exists()) return;

        for (File bundle : bundlesDir.listFiles()) {
            String bundleId = bundle.getName();
            if (!bundleId.equals(this.getCurrentBundleId())) {
                Logger.debug("RbiLiveUpdates", "Removing bundle: " + bundleId);
                this.deleteDirectory(bundle);
            }
        }
    }

    /**
     * Stores the absolute bundle directory path, which getCurrentBundleId later reduces back to
     * the id.
     */
    private void setNextBundle(String id) {
        File bundleDirectory = this.buildBundleDirectoryFor(id);
        String next = bundleDirectory.getPath();
        this.setNextCapacitorServerPath(next);
    }

    /**
     * Built-in assets go through setServerAssetPath and bundle directories through
     * setServerBasePath. Both are followed by a reload so the change takes effect at once.
     */
    private void setCurrentCapacitorServerPath(String next) {
        Logger.debug("RbiLiveUpdates", "Setting current Capacitor server path to: " + next);

        if (next.equals(defaultWebAssetDir)) this.plugin.getBridge().setServerAssetPath(next);
        else this.plugin.getBridge().setServerBasePath(next);

        this.plugin.getBridge().reload();
    }

    /**
     * Uses commit() so the path is written synchronously before a possible crash or restart,
     * rather than queued as apply() would.
     */
    private void setNextCapacitorServerPath(String next) {
        Logger.debug("RbiLiveUpdates", "Setting next Capacitor server path to: " + next);
        this.webViewSettings.edit().putString("serverBasePath", next).commit();
    }

    /**
     * Cancels any earlier callback first, so only one rollback is ever pending. After readyTimeout
     * (10000 ms by default) it reverts both the persisted and the live path to "public", unless
     * built-in assets are already running.
     */
    private void startRollbackTimer() {
        this.stopRollbackTimer();
        this.rollbackHandler.postDelayed(() -> {
            String currentBundleId = this.getCurrentBundleId();
            if (!currentBundleId.equals(defaultWebAssetDir)) {
                Logger.debug("RbiLiveUpdates", "Sync not called rolling back to built-in bundle");
                MAIN_HANDLER.post(() -> {
                    this.setNextCapacitorServerPath(defaultWebAssetDir);
                    this.setCurrentCapacitorServerPath(defaultWebAssetDir);
                });
            }
        }, config.getReadyTimeout());
    }

    /**
     * The null token removes every callback and message queued on rollbackHandler, not only the
     * rollback runnable.
     */
    private void stopRollbackTimer() {
        this.rollbackHandler.removeCallbacksAndMessages(null);
    }

    /**
     * The default of 0 makes a first run with no stored code count as a binary update.
     */
    private boolean wasBinaryUpdated() throws PackageManager.NameNotFoundException {
        return (preferences.getInt(lastVersionCodeKey, 0) != this.getPackageInfo().versionCode);
    }

    /**
     * API 33 and later use the PackageInfoFlags overload; older releases use the int-flags
     * overload.
     */
    private PackageInfo getPackageInfo() throws PackageManager.NameNotFoundException {
        String packageName = this.plugin.getContext().getPackageName();
        PackageInfo packageInfo;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            packageInfo = this.plugin.getContext().getPackageManager().getPackageInfo(packageName, PackageManager.PackageInfoFlags.of(0));
        } else {
            packageInfo = this.plugin.getContext().getPackageManager().getPackageInfo(packageName, 0);
        }
        return packageInfo;
    }

    private boolean verifySignature(byte[] data, byte[] signatureBytes, String publicKeyPEM) throws Exception {
        if (publicKeyPEM == null || publicKeyPEM.trim().isEmpty()) {
            throw new Exception("Public key PEM missing");
        }
        try {
            // Remove PEM headers and whitespace
            String normalizedPem = publicKeyPEM
                    .replace("-----BEGIN PUBLIC KEY-----", "")
                    .replace("-----END PUBLIC KEY-----", "")
                    .replaceAll("\\s+", "");

            byte[] keyBytes;

            // Decode Base64 with Android's decoder, falling back to java.util.Base64 if it rejects the input
            try {
                keyBytes = Base64.decode(normalizedPem, Base64.DEFAULT);
            } catch (IllegalArgumentException e) {
                keyBytes = java.util.Base64.getDecoder().decode(normalizedPem);
            }
            X509EncodedKeySpec spec = new X509EncodedKeySpec(keyBytes);
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            PublicKey publicKey = keyFactory.generatePublic(spec);

            Signature signature = Signature.getInstance("SHA256withRSA");
            signature.initVerify(publicKey);
            signature.update(data);
            return signature.verify(signatureBytes);
        } catch (Exception e) {
            Logger.error("RbiLiveUpdates", "Signature verification error: " + e.getMessage(), e);
            throw e;
        }
    }

    /**
     * 0 means the bundle was never blocked. Otherwise it stays blocked until the stored time, e.g.
     * crash time plus 43200000 ms.
     */
    private boolean isBundleBlocked(String bundleId) {
        long blockedUntil = preferences.getLong(blockedUntilKeyPrefix + bundleId, 0L);
        if (blockedUntil == 0L) return false;
        return System.currentTimeMillis() < blockedUntil;
    }

    /**
     * Counts a crash only when the last applied bundle is still current, never acknowledged, and
     * applied less than 2 minutes ago. Example: applied at T with relaunches at T+30s, T+60s and
     * T+90s and no notifyAppStable, the counts go 1, 2, 3. The third blocks the bundle for 12
     * hours and switches to built-in assets. A relaunch after T+120s is not counted.
     */
    private void handlePreviousLaunchCrashIfAny() throws Exception {
        String lastBundleId = preferences.getString(lastAppliedBundleKey, null);
        long lastTimestamp = preferences.getLong(lastAppliedTimestampKey, 0L);
        boolean lastLaunchSucceeded = preferences.getBoolean(lastLaunchSucceededKey, true);

        if (lastBundleId == null) {
            // No previous bundle info, nothing to do
            return;
        }

        String currentBundleId = this.getCurrentBundleId();
        long now = System.currentTimeMillis();

        // Only consider a crash if the last applied bundle is still in use and it didn't acknowledge stability
        if (currentBundleId.equals(lastBundleId) && !lastLaunchSucceeded) {
            // Crash occurred when lastBundleId was in use
            // Check if we last applied this bundle recently
            if ((now - lastTimestamp) < CRASH_WINDOW_MS) {
                String crashKey = crashCountKeyPrefix + lastBundleId;
                int prevCount = preferences.getInt(crashKey, 0);
                int newCount = prevCount + 1;
                preferences.edit().putInt(crashKey, newCount).apply();
                Logger.debug("RbiLiveUpdates", "Detected possible crash for bundle " + lastBundleId + " (count=" + newCount + ")");

                if (newCount >= CRASH_THRESHOLD) {
                    long blockedUntil = now + ROLLBACK_COOLDOWN_MS;
                    preferences.edit().putLong(blockedUntilKeyPrefix + lastBundleId, blockedUntil).apply();
                    Logger.debug("RbiLiveUpdates", "Bundle " + lastBundleId + " blocked until " + blockedUntil + " due to repeated crashes. Rolling back to built-in bundle.");
                    // Ensure we fall back to built-in assets
                    this.setNextCapacitorServerPath(defaultWebAssetDir);
                    this.setCurrentCapacitorServerPath(defaultWebAssetDir);
                }
            }
        }
    }

}
