/*
 * Turns an XML stream whose root element is themes into a list of ThemeItem objects, one for each
 * theme child. parse sets up the pull parser and moves to the root, readThemes walks the root's
 * children, and readTheme walks each theme's children. A theme's children are sent either to a
 * field reader or to skip. Each field reader checks the start tag, reads the text through readText
 * and checks the end tag, so it leaves the parser on that element's end tag, which the enclosing
 * loop needs in order to stop at the right level.
 */
package es.renlavik.telegram.themes;

import android.util.Xml;

import es.renlavik.telegram.themes.objects.ThemeItem;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ThemeListParser {

    /**
     * Passed as the namespace to every require call; null matches any namespace, which fits
     * because parse turns namespace processing off.
     */
    private static final String ns = null;

    /**
     * Like the other field readers, this requires the element's start tag, reads its text, then
     * requires the end tag. An empty element yields "", and an element holding child tags instead
     * of text makes the end-tag require throw XmlPullParserException.
     */
    private String readCategory(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, ns, "cat");
        String cat = readText(parser);
        parser.require(XmlPullParser.END_TAG, ns, "cat");
        return cat;
    }

    private String readToday(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, ns, "today");
        String today = readText(parser);
        parser.require(XmlPullParser.END_TAG, ns, "today");
        return today;
    }

    private String readTotal(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, ns, "total");
        String total = readText(parser);
        parser.require(XmlPullParser.END_TAG, ns, "total");
        return total;
    }

    private String readDate(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, ns, "date");
        String date = readText(parser);
        parser.require(XmlPullParser.END_TAG, ns, "date");
        return date;
    }

    /**
     * Fields whose element never appears stay null in the returned item; if an element repeats,
     * the last one read wins.
     */
    private ThemeItem readTheme(XmlPullParser parser) throws XmlPullParserException, IOException {
        String title = null;
        String cat = null;
        String today = null;
        String total = null;
        String date = null;
        String rate = null;
        String version = null;
        String wp = null;

        parser.require(XmlPullParser.START_TAG, ns, "theme");
        // Stops at the first END_TAG reached at this level, which is theme's own end tag, because
        // every case below consumes its child element through that child's end tag.
        while (parser.next() != XmlPullParser.END_TAG) {
            // Text, whitespace and other non-start events between children are passed over.
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            switch (name) {
                case "title":
                    title = readTitle(parser);
                    break;
                case "date":
                    date = readDate(parser);
                    break;
                case "version":
                    version = readVersion(parser);
                    break;
                case "total":
                    total = readTotal(parser);
                    break;
                case "today":
                    today = readToday(parser);
                    break;
                case "rate":
                    rate = readRate(parser);
                    break;
                case "wp":
                    wp = readWp(parser);
                    break;
                case "cat":
                    cat = readCategory(parser);
                    break;
                default:
                    skip(parser);
                    break;
            }
        }
        // The constructor takes the values in a different order from the declarations above, so
        // the argument order here must match ThemeItem's parameter order.
        return new ThemeItem(title, date, version, wp, cat, total, today, rate);
    }

    private String readRate(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, ns, "rate");
        String rate = readText(parser);
        parser.require(XmlPullParser.END_TAG, ns, "rate");
        return rate;
    }

    /**
     * If the next event is text, it is returned and nextTag moves on to the end tag, skipping
     * whitespace. If the element is empty, the parser is already on its end tag and "" is
     * returned. Either way the caller's END_TAG require can then pass.
     */
    private String readText(XmlPullParser parser) throws IOException, XmlPullParserException {
        String result = "";
        if (parser.next() == XmlPullParser.TEXT) {
            result = parser.getText();
            parser.nextTag();
        }
        return result;
    }

    private List<ThemeItem> readThemes(XmlPullParser parser) throws XmlPullParserException, IOException {
        List<ThemeItem> themes = new ArrayList<>();

        // The root must be themes; any other root name throws.
        parser.require(XmlPullParser.START_TAG, ns, "themes");
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            // Unknown children of the root are skipped together with their whole subtree.
            if (name.equals("theme")) {
                themes.add(readTheme(parser));
            } else {
                skip(parser);
            }
        }
        return themes;
    }

    private String readTitle(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, ns, "title");
        String title = readText(parser);
        parser.require(XmlPullParser.END_TAG, ns, "title");
        return title;
    }

    private String readVersion(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, ns, "version");
        String v = readText(parser);
        parser.require(XmlPullParser.END_TAG, ns, "version");
        return v;
    }

    private String readWp(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, ns, "wp");
        String wp = readText(parser);
        parser.require(XmlPullParser.END_TAG, ns, "wp");
        return wp;
    }

    /**
     * Consumes the current element and everything nested in it by counting depth. For <a><b/></a>:
     * the start of a gives 1, <b> gives 2, </b> gives 1 and </a> gives 0. The parser is left on
     * a's end tag, so the caller's next() goes on to the following sibling. It must be called on a
     * start tag.
     */
    private void skip(XmlPullParser parser) throws XmlPullParserException, IOException {
        if (parser.getEventType() != XmlPullParser.START_TAG) {
            throw new IllegalStateException();
        }
        int depth = 1;
        while (depth != 0) {
            switch (parser.next()) {
                case XmlPullParser.END_TAG:
                    depth--;
                    break;
                case XmlPullParser.START_TAG:
                    depth++;
                    break;
            }
        }
    }

    /**
     * The input stream is closed in every case, including when parsing throws. A null encoding
     * lets the parser detect it from the document. nextTag skips the prolog and whitespace and
     * lands on the root start tag, which readThemes then checks.
     */
    public List<ThemeItem> parse(InputStream in) throws XmlPullParserException, IOException {
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(in, null);
            parser.nextTag();
            return readThemes(parser);
        } finally {
            in.close();
        }
    }
}
