package zendatix.android.dunemediacontroller.events;

import zendatix.android.dunemediacontroller.player.RemoteCommand;

/**
 * The payload is a public final field, readable directly or through getCommand.
 */
public class ViewEvent {
    public final RemoteCommand command;

    public ViewEvent(RemoteCommand command) {
        this.command = command;
    }

    public RemoteCommand getCommand() {
        return command;
    }
}
