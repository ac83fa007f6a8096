package zendatix.android.dunemediacontroller.scan;

import android.os.Environment;
import android.support.v4.content.ContextCompat;

import de.greenrobot.event.EventBus;
import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.smb.SmbAuthException;

import zendatix.android.dunemediacontroller.DMCApplication;
import zendatix.android.dunemediacontroller.connection.FolderConfig;
import zendatix.android.dunemediacontroller.connection.MediaSource;
import zendatix.android.dunemediacontroller.files.DuneFile;
import zendatix.android.dunemediacontroller.files.FileFactory;
import zendatix.android.dunemediacontroller.files.NetworkFile;
import zendatix.android.dunemediacontroller.events.DisconnectEvent;
import zendatix.android.dunemediacontroller.events.ItemArrayEvent;
import zendatix.android.dunemediacontroller.events.SourceEvent;
import zendatix.android.dunemediacontroller.events.SourceInfoRequest;
import zendatix.android.dunemediacontroller.events.SourceRequest;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Scans the external cache volumes for folders whose dune_folder.txt or 4ths_folder.txt turns on
 * icon view, and reports each one as a MediaSource. A network share that refuses a listing is
 * retried with the result of resolveCredentials. Shares whose resolution failed are kept in
 * failedKeys and skipped from then on.
 */
public class FolderScanner {
    private final AtomicBoolean cancelled = new AtomicBoolean(false);
    private final AtomicBoolean terminated = new AtomicBoolean(false);

    private final List<MediaSource> foundFolders = Collections.synchronizedList(new ArrayList<MediaSource>());
    /**
     * The single starting permit lets the first resolveCredentials caller pass its first acquire at
     * once. It then blocks on its second acquire until onEventAsync or onEvent releases a permit.
     */
    private final Semaphore resultsAvailable = new Semaphore(1);
    /**
     * Keyed by cacheKey, so every folder on one share uses the same entry.
     */
    private final Map<String, NtlmPasswordAuthentication> resolvedCredentials = Collections.synchronizedMap(new HashMap<String, NtlmPasswordAuthentication>());
    private final Set<String> failedKeys = Collections.synchronizedSet(new HashSet<String>());

    private boolean scanOnStart = false;

    private final ExecutorService executor = Executors.newFixedThreadPool(50);

    public FolderScanner(boolean scanOnStart) {
        this.scanOnStart = scanOnStart;
    }

    /**
     * Blocks until every scan task has finished or stop() is called. DisconnectEvent is sent only
     * when the scan was not cancelled.
     */
    public void start() {
        EventBus.getDefault().register(this);

        if(scanOnStart) {
            scanCacheDirs();
        }
        // The network is scanned from its root as well, with or without the storage permission.
        this.executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    FolderScanner.this.scanFolder(FileFactory.createFromPath("smb://"), 0);
                } catch (Exception err) {
                    err.printStackTrace();
                }
            }
        });

        shutdownExecutor();

        if(!this.cancelled.get()) {
            EventBus.getDefault().postSticky(new DisconnectEvent());
        }
    }

    public void stop() {
        this.cancelled.set(true);

        shutdownExecutor();
    }

    /**
     * Polls every 100 ms so that a stop() on another thread is noticed. After cancellation, tasks
     * still running are interrupted through shutdownNow.
     */
    private void shutdownExecutor() {
        this.executor.shutdown();
        try {
            while(!this.cancelled.get() && !this.executor.awaitTermination(100L, TimeUnit.MILLISECONDS));
            if(this.cancelled.get() && !this.executor.isTerminated()) {
                this.executor.shutdownNow();
            }
        } catch (InterruptedException e) {
            this.executor.shutdownNow();
        }

        if(EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }

        this.terminated.set(true);
    }

    /**
     * Accepts the info only if the canonical path exists with it. It is then stored and a waiting
     * resolveCredentials is woken. Otherwise a new SourceRequest is issued with the same info and
     * no permit is released.
     */
    public void onEventAsync(SourceInfoRequest event) {
        NetworkFile rawFile = event.getSource();
        NtlmPasswordAuthentication info = event.getInfo();

        boolean exists = false;
        try {
            NetworkFile file = new NetworkFile(rawFile.getCanonicalPath(), info);
            exists = file.exists();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if(exists) {
            this.resolvedCredentials.put(cacheKey(rawFile.getServer(), rawFile.getShare()), event.getInfo());
            this.resultsAvailable.release();
        } else {
            EventBus.getDefault().post(new SourceRequest(rawFile, info));
        }
    }

    /**
     * Marks the share as failed and releases a permit, so a blocked resolveCredentials wakes up and
     * returns null for it.
     */
    public void onEvent(SourceEvent event) {
        NetworkFile file = event.getSource();
        this.failedKeys.add(cacheKey(file.getServer(), file.getShare()));
        this.resultsAvailable.release();
    }

    private void scanCacheDirs() {
        try {
            // Strips the storage root from the primary cache dir and then strips what remains from
            // every cache dir, leaving each volume root. For example
            // "/storage/emulated/0/Android/data/pkg/cache" gives the prefix
            // "/Android/data/pkg/cache". Then "/storage/sdcard1/Android/data/pkg/cache" becomes
            // "/storage/sdcard1".
            String prefix = DMCApplication.getInstance().getExternalCacheDir().getPath().replace(Environment.getExternalStorageDirectory().getPath(), "");

            for(File f : ContextCompat.getExternalCacheDirs(DMCApplication.getInstance())) {
                final String path = f.getPath().replace(prefix, "");
                this.executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Each volume root runs on its own pool thread starting at depth 0.
                            // The recursion below stays on that thread.
                            FolderScanner.this.scanFolder(FileFactory.createFromPath(path), 0);
                        } catch (Exception err) {
                            err.printStackTrace();
                        }
                    }
                });
            }
        } catch (Exception err) {
            err.printStackTrace();
        }
    }

    private void scanFolder(DuneFile root, int depth) {
        try {
            if(isKnownFailure(root)) {
                return;
            }

            String[] list = null;
            try {
                list = root.list(null);
            } catch(SmbAuthException e) {
                NtlmPasswordAuthentication credentials = resolveCredentials((NetworkFile) root);

                if(credentials != null) {
                    DuneFile targetFile = FileFactory.createWithCredentials(root.getPath(), credentials);
                    scanFolder(targetFile, depth);
                }

                return;
            }

            // Children are examined only while depth is at most 6. A call at depth 7 still lists
            // its folder but checks none of its entries.
            for (int i = 0; !cancelled.get() && depth <= 6 && i < list.length; i++) {
                DuneFile file = FileFactory.createChild(root, list[i] + "/");

                FolderConfig config = loadFolderInfo(file);

                // An icon-view folder is reported and not descended into. Each hit publishes a
                // snapshot of all folders found so far.
                if (config != null && config.isUseIconView()) {
                    MediaSource ms = new MediaSource(file.getPath());
                    ms.setIconPath(config.getIconPath());

                    this.foundFolders.add(ms);

                    if(!cancelled.get()) {
                        EventBus.getDefault().postSticky(new ItemArrayEvent(this.foundFolders.toArray(new MediaSource[this.foundFolders.size()])));
                    }
                } else if(!isKnownFailure(file)) {
                    scanFolder(file, depth + 1);
                }
            }
        } catch (Exception e) {
            // folders that cannot be read are skipped silently
        }
    }

    /**
     * Returns the cached credentials for the share, null for a failed share, or otherwise waits for
     * a handler to answer a SourceRequest.
     */
    private NtlmPasswordAuthentication resolveCredentials(NetworkFile rawFile) throws InterruptedException {
        NtlmPasswordAuthentication credentials = null;
        String cacheKey = cacheKey(rawFile.getServer(), rawFile.getShare());
        if(!this.failedKeys.contains(cacheKey)) {
            credentials = this.resolvedCredentials.get(cacheKey);
            if(credentials == null) {
                this.resultsAvailable.acquire();
                // Checked again after the first acquire, because another thread may have resolved
                // or failed this share while this one waited.
                credentials = this.resolvedCredentials.get(cacheKey);
                if(credentials == null && !this.failedKeys.contains(cacheKey)) {
                    // request the credentials and wait until an event handler releases the semaphore
                    EventBus.getDefault().post(new SourceRequest(rawFile));
                    // Waits for one release and passes the permit straight on, so the next waiter
                    // can read the cached result as well.
                    this.resultsAvailable.acquire();
                    this.resultsAvailable.release();
                    credentials = this.resolvedCredentials.get(cacheKey);
                } else {
                    // Resolved or failed while this thread waited: the permit goes back unused.
                    this.resultsAvailable.release();
                }
            }
        }
        return credentials;
    }

    private FolderConfig loadFolderInfo(DuneFile root) {
        FolderConfig config = null;
        try {
            // dune_folder.txt takes precedence, and 4ths_folder.txt is read only when it is
            // absent. Null means neither file exists or loading threw.
            DuneFile folderFile = FileFactory.createChild(root, "dune_folder.txt");
            if (folderFile.exists()) {
                config = new FolderConfig(root.getPath());
                config.load(folderFile);
            } else {
                folderFile = FileFactory.createChild(root, "4ths_folder.txt");
                if(folderFile.exists()) {
                    config = new FolderConfig(root.getPath());
                    config.load(folderFile);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return config;
    }

    private boolean isKnownFailure(DuneFile root) {
        boolean knownFailure = false;
        if(FileFactory.isNetworkFile(root)) {
            knownFailure = this.failedKeys.contains(cacheKey(((NetworkFile) root).getServer(), ((NetworkFile) root).getShare()));
        }
        return knownFailure;
    }

    /**
     * The host name, followed by the share name when present.
     */
    private String cacheKey(String hostname, String shareName) {
        return shareName != null ? hostname + "/" + shareName : hostname;
    }
}
