/*
 * Maps a MediaLocation source type to a Player. create builds the subclass for a type. matches
 * checks whether an existing player fits a location: LOCAL and TEST match on class alone, while
 * DUNE also needs the location path to equal the player name.
 */
package zendatix.android.dunemediacontroller.player;

import zendatix.android.dunemediacontroller.connection.MediaLocation;

public final class PlayerFactory {
	
	public static Player create(MediaLocation.SourceType type, String name) {
		// A type not listed in the switch leaves this null, so create returns null.
		Player player = null;
		switch (type) {
			case LOCAL:
				player = new LocalPlayer(name);
				break;
			case TEST:
				// TestPlayer takes no name, so the name argument is dropped.
				player = new TestPlayer();
				break;
			case DUNE:
				player = new DunePlayer(name);
				break;
		}
		return player;
	}
	
	public static Boolean matches(MediaLocation location, Player player) {
		boolean result = false;
		switch (location.getType()) {
			case LOCAL:
				result = player instanceof LocalPlayer;
				break;
			case TEST:
				result = player instanceof TestPlayer;
				break;
			case DUNE:
				// The DUNE path is compared with equals, so location.getPath() must not be null.
				result = (player instanceof DunePlayer && location.getPath().equals(player.getName()));
				break;
		}
		return result;
	}
}
