package zendatix.android.dunemediacontroller.response;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The reply of a Dune player to one command: its command_status, its top-level params (the
 * player's status values, protocol_version, error_kind and error_description on failure) and the
 * items a plugin reply lists.
 */
public class CommandResult {
    public enum Status {
        OK,
        FAILED,
        TIMEOUT
    }

    private final Status status;
    final Map<String, String> params = new HashMap<>();
    final List<ResultItem> items = new ArrayList<>();

    public CommandResult(Status status) {
        this.status = status;
    }

    /**
     * A failed result made on this side, read back like a player's error through error_kind and
     * error_description.
     */
    public static CommandResult createError(String kind, String description) {
        CommandResult result = new CommandResult(Status.FAILED);
        result.params.put("error_kind", kind);
        result.params.put("error_description", description);
        return result;
    }

    public Status getStatus() {
        return status;
    }

    public String getParam(String name) {
        return params.get(name);
    }

    public Map<String, String> getParams() {
        return params;
    }

    /**
     * @return the protocol_version the reply carries, or -1 when it has none.
     */
    public int getProtocolVersion() {
        String version = params.get("protocol_version");
        return version == null ? -1 : Integer.parseInt(version);
    }

    /**
     * @return the first item that has a param with the given value as its name (for a playlist,
     * its file name), or null.
     */
    public ResultItem findItem(String name) {
        for (ResultItem item : items) {
            if (item.params.containsValue(name)) {
                return item;
            }
        }
        return null;
    }
}
