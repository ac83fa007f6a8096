package zendatix.android.dunemediacontroller.response;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Reads a Dune player's reply: a command_result element whose param children (name, value) hold
 * command_status (ok, failed or timeout), protocol_version and the named values. Params inside an
 * item element belong to that item.
 */
public class CommandResultParser {

    /**
     * @return the result, or null when the reply is no command_result or has no known
     * command_status.
     */
    public CommandResult parse(InputStream in) throws IOException, XmlPullParserException {
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(in, null);
        if (parser.nextTag() != XmlPullParser.START_TAG || !"command_result".equals(parser.getName())) {
            return null;
        }
        Map<String, String> params = new HashMap<>();
        List<ResultItem> items = new ArrayList<>();
        ResultItem item = null;
        for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            if (event == XmlPullParser.START_TAG && "item".equals(parser.getName())) {
                item = new ResultItem();
                items.add(item);
            } else if (event == XmlPullParser.END_TAG && "item".equals(parser.getName())) {
                item = null;
            } else if (event == XmlPullParser.START_TAG && "param".equals(parser.getName())) {
                (item != null ? item.params : params).put(parser.getAttributeValue(null, "name"),
                        parser.getAttributeValue(null, "value"));
            }
        }
        CommandResult result = null;
        for (CommandResult.Status status : CommandResult.Status.values()) {
            if (status.name().toLowerCase(Locale.US).equals(params.get("command_status"))) {
                result = new CommandResult(status);
                result.params.putAll(params);
                result.items.addAll(items);
            }
        }
        return result;
    }
}
