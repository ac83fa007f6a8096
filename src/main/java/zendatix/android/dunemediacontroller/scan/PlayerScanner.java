/*
 * Finds media players in two ways: each address of the Wi-Fi subnet is probed on a pool thread for
 * a reachable DUNE device, and the package manager is asked for apps that can view http video or
 * audio. Both paths add to the synchronized players list and post the whole list as a sticky
 * TrackArrayEvent. start blocks until every probe is done or stop sets stopped. A sticky
 * DisconnectEvent follows only when the scan was not stopped.
 */
package zendatix.android.dunemediacontroller.scan;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.util.Log;

import de.greenrobot.event.EventBus;

import zendatix.android.dunemediacontroller.DMCApplication;
import zendatix.android.dunemediacontroller.connection.MediaLocation;
import zendatix.android.dunemediacontroller.events.DisconnectEvent;
import zendatix.android.dunemediacontroller.events.TrackArrayEvent;
import zendatix.android.dunemediacontroller.helper.Logger;
import zendatix.android.dunemediacontroller.helper.SubnetRange;
import zendatix.android.dunemediacontroller.player.Player;
import zendatix.android.dunemediacontroller.player.PlayerFactory;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class PlayerScanner {
    private final String tag = "PlayerScanner";

    private final List<MediaLocation> players;

    /**
     * Each subnet address becomes one task, so at most 50 probes run at once and the rest wait in
     * the queue.
     */
    private final ExecutorService executor = Executors.newFixedThreadPool(50);
    private final AtomicBoolean stopped = new AtomicBoolean(false);
    private final AtomicBoolean terminated = new AtomicBoolean(false);

    public PlayerScanner() {
        this.players = Collections.synchronizedList(new ArrayList<MediaLocation>());
    }

    /**
     * The probes run on the pool while the installed apps are listed on the calling thread, so
     * both write to players at the same time; this call returns only after shutdownExecutor
     * finishes waiting.
     */
    public void start() {
        scanNetworkHosts();
        scanInstalledPlayers();

        shutdownExecutor();

        if(!this.stopped.get()) {
            EventBus.getDefault().postSticky(new DisconnectEvent());
        }
    }

    public void stop() {
        this.stopped.set(true);

        shutdownExecutor();
    }

    private void shutdownExecutor() {
        this.executor.shutdown();
        try {
            while(!this.stopped.get() && !this.executor.awaitTermination(100L, TimeUnit.MILLISECONDS));
            if(this.stopped.get() && !this.executor.isTerminated()) {
                // Once stopped, running probes are interrupted and queued ones are dropped without
                // running.
                this.executor.shutdownNow();
            }
        } catch (InterruptedException e) {
            this.executor.shutdownNow();
        }

        this.terminated.set(true);
    }

    private void scanInstalledPlayers() {
        try {
            // Seeding the set with this app's own package keeps it out of the list. Sharing the
            // set across both queries means an app that handles both video and audio is listed
            // once, under the label of its first matching activity.
            HashSet<String> hits = new HashSet<>();

            PackageManager packageManager = DMCApplication.getInstance().getPackageManager();

            hits.add(DMCApplication.getInstance().getPackageName());

            Intent videoPlayerIntent = new Intent(android.content.Intent.ACTION_VIEW);
            // A data URI with only the http scheme, plus a MIME type, matches activities that
            // accept streamed network media.
            Uri baseUrl = Uri.parse("http://");
            videoPlayerIntent.setDataAndType(baseUrl, "video/*");

            List<ResolveInfo> activities = packageManager.queryIntentActivities(videoPlayerIntent, PackageManager.GET_RESOLVED_FILTER);
            for (ResolveInfo app : activities) {
                String packageName = app.activityInfo.packageName;
                if(hits.add(packageName)) {
                    String name = app.activityInfo.loadLabel(packageManager).toString();
                    this.players.add(new MediaLocation(name, MediaLocation.SourceType.LOCAL, packageName));
                }
            }

            Intent musicPlayerIntent = new Intent(android.content.Intent.ACTION_VIEW);
            musicPlayerIntent.setDataAndType(baseUrl, "audio/*");

            activities = packageManager.queryIntentActivities(musicPlayerIntent, PackageManager.GET_RESOLVED_FILTER);
            for (ResolveInfo app : activities) {
                String packageName = app.activityInfo.packageName;
                if(hits.add(packageName)) {
                    String name = app.activityInfo.loadLabel(packageManager).toString();
                    this.players.add(new MediaLocation(name, MediaLocation.SourceType.LOCAL, packageName));
                }
            }

            // The local apps are posted once, after both queries; this list also holds any DUNE
            // hosts found by then.
            if(!this.stopped.get()) {
                EventBus.getDefault().postSticky(new TrackArrayEvent(this.players.toArray(new MediaLocation[this.players.size()])));
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    private void scanNetworkHosts() {
        try {
            SubnetRange subnet = new SubnetRange(DMCApplication.getWifiIpAddress());
            InetAddress[] addresses = subnet.getAddresses();

            // stopped is checked for each address so stop ends submission early; if the pool was
            // already shut down, execute throws and the outer catch ends the loop.
            for(int i = 0; !this.stopped.get() && i < addresses.length; i++) {
                final String addressName = addresses[i].getHostName();

                this.executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            probeHost(addressName);
                        } catch(Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each reachable host posts the full list again, so listeners see players as they are found,
     * not only at the end.
     */
    private void probeHost(String hostname) {
        Player device = PlayerFactory.create(MediaLocation.SourceType.DUNE, hostname);

        if(device.getReachability() == Player.Reachability.REACHABLE) {
            if(Logger.isLoggable()) {
                Log.i(PlayerScanner.this.tag, "Server " + hostname + " is alive");
            }

            this.players.add(new MediaLocation(hostname, MediaLocation.SourceType.DUNE, hostname));
            if(!this.stopped.get()) {
                EventBus.getDefault().postSticky(new TrackArrayEvent(this.players.toArray(new MediaLocation[this.players.size()])));
            }
        }
    }
}
