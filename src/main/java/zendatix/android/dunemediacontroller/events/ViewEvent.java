package zendatix.android.dunemediacontroller.events;

import zendatix.android.dunemediacontroller.player.RemoteCommand;

/**
 * The payload is a public final field, readable directly or through getView.
 */
public class ViewEvent {
    public final RemoteCommand view;

    public ViewEvent(RemoteCommand view) {
        this.view = view;
    }

    public RemoteCommand getView() {
        return view;
    }
}
