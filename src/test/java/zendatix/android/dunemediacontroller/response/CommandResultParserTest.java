/*
 * Feeds CommandResultParser XML replies as UTF-8 streams and checks the CommandResult it builds.
 * The checks cover status, protocol version, top-level params and items found by name, and a null
 * result for a reply that is not a command_result or has no command_status.
 */
package zendatix.android.dunemediacontroller.response;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CommandResultParserTest {

    private static CommandResult parse(String xml) throws Exception {
        return new CommandResultParser().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    public void readsStatusParamsAndItems() throws Exception {
        CommandResult result = parse("<?xml version=\"1.0\" ?><command_result>"
                + "<param name=\"command_status\" value=\"ok\"/><param name=\"protocol_version\" value=\"4\"/>"
                + "<item><param name=\"ls_pls_name\" value=\"other.m3u\"/><param name=\"ls_pls_url\" value=\"/p/other.m3u\"/></item>"
                + "<item><param name=\"ls_pls_name\" value=\"DMC.m3u\"/><param name=\"ls_pls_url\" value=\"/p/DMC.m3u\"/></item>"
                + "</command_result>");

        assertEquals(CommandResult.Status.OK, result.getStatus());
        assertEquals(4, result.getProtocolVersion());
        // The count is 2 because only the top-level params are counted; the four params inside the
        // items are not.
        assertEquals(2, result.getParams().size());
        // findItem matches on the item's name value, so "DMC.m3u" returns the second item and its
        // own ls_pls_url.
        assertEquals("/p/DMC.m3u", result.findItem("DMC.m3u").getParam("ls_pls_url"));
        assertNull(result.findItem("none.m3u"));
    }

    @Test
    public void givesNoResultForAReplyThatIsNoCommandResult() throws Exception {
        // A root element other than command_result gives null.
        assertNull(parse("<html><body>not a player</body></html>"));
        // A command_result without a command_status param also gives null.
        assertNull(parse("<command_result><param name=\"text\" value=\"no status\"/></command_result>"));
        CommandResult timeout = parse("<command_result><param name=\"command_status\" value=\"timeout\"/></command_result>");
        assertEquals(CommandResult.Status.TIMEOUT, timeout.getStatus());
        // With no protocol_version param, the version is -1.
        assertEquals(-1, timeout.getProtocolVersion());
    }
}
