/*
 * Builds a Player for a saved location and reduces its reachability and view support to one
 * Status, where NONE means no problem was found.
 */
package zendatix.android.dunemediacontroller.scan;

import zendatix.android.dunemediacontroller.connection.MediaLocation;
import zendatix.android.dunemediacontroller.player.Player;
import zendatix.android.dunemediacontroller.player.PlayerFactory;

public class PlayerStatusChecker {
    private final MediaLocation player;

    public static enum Status {
        NONE,
        MISSING_CAPABILITIES,
        MISSING_PLAYLIST_CAPABILITY,
        UNREACHABLE,
        UNEXPECTED_DEVICE_TYPE,
        MISSING_LOCAL_PLAYER
    }

    public PlayerStatusChecker(MediaLocation player) {
        this.player = player;
    }

    public Status checkStatus() {
        Status result = Status.NONE;

        Player device = PlayerFactory.create(player.getType(), player.getPath());
        boolean isLocal = player.getType() == MediaLocation.SourceType.LOCAL;

        switch(device.getReachability()) {
            case UNREACHABLE:
                // For a local app, being unreachable is reported as a missing player rather than a
                // network failure.
                result = isLocal ? Status.MISSING_LOCAL_PLAYER : Status.UNREACHABLE;
                break;
            case REACHABLE:
                result = Status.NONE;
                break;
            case UNEXPECTED_DEVICE_TYPE:
                result = Status.UNEXPECTED_DEVICE_TYPE;
                break;
        }

        if(result == Status.NONE) {
            // Views are checked in order and the first unsupported one decides. For example, a
            // network device lacking TEXT and PLAYLIST gives MISSING_CAPABILITIES, while one
            // lacking only PLAYLIST gives MISSING_PLAYLIST_CAPABILITY.
            Player.ViewType[] views = isLocal ? new Player.ViewType[] {
                    Player.ViewType.MEDIA_PLAYBACK
            } : new Player.ViewType[] {
                    Player.ViewType.STATUS_OVERVIEW,
                    Player.ViewType.MEDIA_PLAYBACK,
                    Player.ViewType.TEXT,
                    Player.ViewType.PLAYLIST
            };

            for(Player.ViewType view : views) {
                if(!device.supportsView(view)) {
                    result = view == Player.ViewType.PLAYLIST ? Status.MISSING_PLAYLIST_CAPABILITY : Status.MISSING_CAPABILITIES;
                    break;
                }
            }
        }

        return result;
    }
}
