package zendatix.android.dunemediacontroller.response;

import java.util.HashMap;
import java.util.Map;

/**
 * One item element of a plugin reply, such as a playlist, with its own params.
 */
public class ResultItem {
    final Map<String, String> params = new HashMap<>();

    public String getParam(String name) {
        return params.get(name);
    }
}
