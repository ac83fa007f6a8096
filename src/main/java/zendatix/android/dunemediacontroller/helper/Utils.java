/*
 * Static helpers used across the app for arithmetic, strings, colored text, ad views, MIME types,
 * XML and screen units. The only state is the ads flag, which setAdsEnabled and areAdsEnabled
 * write and read for the whole process.
 */
package zendatix.android.dunemediacontroller.helper;

import android.content.Context;
import android.content.res.Resources;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.util.Xml;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.io.Closeable;
import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;

import org.xmlpull.v1.XmlSerializer;

public final class Utils {

    public enum AdPosition {

        Top,
        Bottom

    }

    private static boolean adsEnabled = true;

    public static int ceilDiv(int x, int y) {
        // Rounds up for x >= 0 and y > 0; e.g. ceilDiv(10, 4) = 13 / 4 = 3.
        return (x + y - 1) / y;
    }

    public static long ceilDiv(long x, long y) {
        return (x + y - 1) / y;
    }

    public static String nonNull(String value) {
        return value == null ? "" : value;
    }

    /** Closes the stream, if any, on an error path where a failed close changes nothing. */
    public static void closeQuietly(Closeable stream) {
        try {
            if (stream != null) stream.close();
        } catch (IOException ignored) {
        }
    }

    public static boolean isEmpty(String value) {
        return value == null || value.length() == 0;
    }

    public static String wildcardToRegex(String wildcards) {
        // Dots are escaped before each wildcard gains a leading dot, so "*.mp4,*.mkv" becomes
        // ".*\.mp4|.*\.mkv" and the added dots stay unescaped.
        return wildcards.replace(".", "\\.").replace(",", "|").replaceAll("(\\*|\\?)", ".$1");
    }

    public static void setAdsEnabled(boolean value) {
        adsEnabled = value;
    }

    public static boolean areAdsEnabled() {
        return adsEnabled;
    }

    public static CharSequence formatWithColors(String format, int color, Object... args) {
        CharSequence[] cs = new CharSequence[args.length];
        String[] replaces = new String[args.length];
        for (int i = 0; i < args.length; i++) {
            // Placeholders are positional: %1$s for the first argument, %2$s for the second, and
            // so on.
            replaces[i] = "%" + (i + 1) + "$s";
            boolean handled = false;
            try {
                // A Spannable argument is kept as it is, with its own spans; any other argument
                // fails the cast and is colorized from its toString.
                Spannable span = (Spannable) args[i];
                if (span.getSpans(0, span.length(), ForegroundColorSpan.class) != null) {
                    cs[i] = span;
                    handled = true;
                }
            } catch (ClassCastException ignored) {
            }
            if (!handled)
                cs[i] = colorize(args[i].toString(), color);
        }
        // TextUtils.replace swaps each placeholder for its CharSequence and keeps the spans, so
        // "Play %1$s" with "song" gives "Play song" with "song" in color.
        return TextUtils.replace(format, replaces, cs);
    }

    public static CharSequence colorize(String text, int color) {
        final Spannable colorized = SpannableString.valueOf(text);
        // The span covers the whole text; EXCLUSIVE_EXCLUSIVE means text later inserted at either
        // edge is not colored.
        colorized.setSpan(new ForegroundColorSpan(color), 0, colorized.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        return colorized;
    }

    public static AdView createAdView(ViewGroup layoutView, Context context, AdSize adSize, AdPosition pos) {
        // Create an ad.
        final AdView adView = new AdView(context);
        adView.setAdSize(adSize);
        adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");

        // Add to layout at specified position
        if (pos == AdPosition.Top)
            layoutView.addView(adView, 0);
        else
            layoutView.addView(adView);

        // Load the ad.
        adView.loadAd(new AdRequest.Builder()
                .addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
                .build());

        return adView;
    }

    public static String getMimeType(String query) {
        // Returns null when the query has no extension or the extension has no known MIME type.
        String extension = MimeTypeMap.getFileExtensionFromUrl(query);

        return !isEmpty(extension)
                ? MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension)
                : null;
    }

    public static String toXml(ArrayList<String> items) {
        StringWriter writer = new StringWriter();
        try {
            // Produces the XML declaration followed by items, with one item holding a param whose
            // name is "url" and whose value is the string, for each entry; the serializer escapes
            // the values.
            XmlSerializer xmlSerializer = Xml.newSerializer();
            xmlSerializer.setOutput(writer);
            xmlSerializer.startDocument("UTF-8", true);
            xmlSerializer.startTag("", "items");
            for (String item : items) {
                xmlSerializer.startTag("", "item");
                xmlSerializer.startTag("", "param");
                xmlSerializer.attribute("", "name", "url");
                xmlSerializer.attribute("", "value", item);
                xmlSerializer.endTag("", "param");
                xmlSerializer.endTag("", "item");
            }
            xmlSerializer.endTag("", "items");
            xmlSerializer.endDocument();

            return writer.toString();
        } catch (Exception e) {
            // On any serializer error the text written so far is returned, which may be an
            // unfinished document.
            return writer.toString();
        }
    }

    public static float dpToPx(float value, Context context) {
        Resources r = context.getResources();
        // densityDpi / 160 is pixels per dp, and the float cast keeps 240 / 160 at 1.5 rather than
        // 1, so 10dp at 240dpi gives 15px.
        return value * ((float) r.getDisplayMetrics().densityDpi / DisplayMetrics.DENSITY_DEFAULT);
    }

}
