/*
 * Reads a comics feed into a Results holding the feed date as a version and the comics marked for
 * display. The public parse runs a callback under XMLUtils.parse, which turns any thrown exception
 * into a null result. The callback reads the date from the comics element and hands each c element
 * to the private parse. That parse reads attributes, then children, using parseAuthor and
 * parseLatestEpisode. Each helper consumes its element through its end tag, so the caller's loop
 * resumes at the next sibling.
 */
package com.velvivio.app.xml;

import com.velvivio.app.BuildConfig;
import com.velvivio.app.ComicApplication;
import com.velvivio.app.database.Comic;
import com.velvivio.app.database.Episode;
import com.velvivio.app.replacements.Crashlytics;
import com.velvivio.app.utils.DateUtils;
import com.velvivio.app.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ComicsList {
    /**
     * Only this exact value of a comic's s attribute gives setShow true; any other value gives
     * false.
     */
    private static final String SHOW = "show";

    public static Results parse(InputStream is) {
        return XMLUtils.parse(is, new XMLUtils.Parser<Results>() {
            @Override
            public Results parse(final XmlPullParser parser)
                    throws XmlPullParserException, IOException {
                List<Comic> comics = new ArrayList<>();
                Date xmlDate = null;
                // Each c element is consumed by its helper through its own end tag, so the first
                // end tag seen here ends parsing; reaching the document end first yields null
                // instead of Results.
                for (;;) {
                    final int event = parser.next();
                    if (event == XmlPullParser.END_DOCUMENT) {
                        return null;
                    }
                    final String name = parser.getName();
                    switch (event) {
                        case XmlPullParser.START_TAG:
                            if (name.equals("c")) {
                                final Comic comic = ComicsList.parse(parser);
                                // Comics whose s attribute is not show are parsed fully but left
                                // out of the result.
                                if (comic.getShow()) {
                                    comics.add(comic);
                                }
                            } else if (name.equals("comics")){
                                xmlDate = parseXmlDate(parser);

                                // ComicApplication.implode(true) is called only when the feed date
                                // is later than IMPLODE; a null IMPLODE or a missing feed date
                                // skips the check.
                                if (BuildConfig.IMPLODE != null && xmlDate != null && xmlDate
                                    .after(BuildConfig.IMPLODE)) {
                                    ComicApplication.implode(true);
                                }
                            }
                            break;
                        case XmlPullParser.TEXT:
                            break;
                        case XmlPullParser.END_TAG:
                            // The version comes from the comics element's ts, so that attribute
                            // must have parsed before this closing tag.
                            Utils.ASSERT(xmlDate != null, "XML must have a date attribute");

                            // The version is the date in epoch milliseconds: a ts one second after
                            // the epoch gives 1000.
                            return new Results(xmlDate.getTime(), comics);
                        default:
                            throw new IllegalArgumentException("Unrecognized event: " + event);
                    }
                }
            }
        });
    }

    /**
     * Returns the ts attribute parsed with DateUtils.getYMD(), or null when it is absent or fails
     * to parse; failures are logged, not thrown, and other attributes are ignored.
     */
    private static Date parseXmlDate(final XmlPullParser parser) throws XmlPullParserException,
        IOException {
        Date xmlDate = null;
        for (int i = parser.getAttributeCount(); i > 0; ) {
            --i;
            final String key = parser.getAttributeName(i);
            final String value = parser.getAttributeValue(i);
            switch(key) {
                case "ts":
                    try {
                        xmlDate = DateUtils.getYMD().parse(value);
                    } catch (ParseException e) {
                        Crashlytics.logException(e);
                    }
                    break;
                default:
                    break;
            }
        }
        return xmlDate;
    }

    /**
     * Builds a Comic from the c element at the current start tag and leaves the parser on that
     * element's end tag. An unlisted attribute throws IllegalArgumentException and a malformed z
     * or i throws NumberFormatException; either reaches XMLUtils.parse, which then returns null
     * for the whole feed.
     */
    private static Comic parse(final XmlPullParser parser)
            throws XmlPullParserException, IOException {
        final Comic comic = new Comic();
        for (int i = parser.getAttributeCount(); i > 0; ) {
            --i;
            final String key = parser.getAttributeName(i);
            final String value = parser.getAttributeValue(i);
            switch (key) {
                case "us":
                case "ts":
                case "b":
                    break;
                case "z":
                    comic.setZoom(Float.parseFloat(value));
                    break;
                case "s":
                    comic.setShow(SHOW.equals(value));
                    break;
                case "i":
                    comic.setId(Integer.parseInt(value));
                    break;
                case "l":
                    break;
                case "u":
                    comic.setWebsite(value);
                    break;
                case "t":
                    comic.setTitle(value);
                    break;

                case "d":
                    break;
                default:
                    throw new IllegalArgumentException(
                            "Unrecognized attribute: `" + key + "` with value: " + value);
            }
        }

        // Every child is read through its own end tag, so only the comic's end tag ends this loop.
        for (boolean foundLast = false; !foundLast; ) {
            final int nextEvent = parser.next();
            switch (nextEvent) {
                case XmlPullParser.START_TAG:
                    switch (parser.getName()) {
                        case "a":
                            comic.setAuthorName(parseAuthor(parser));
                            break;
                        case "le":
                            // Only the latest episode's id, date and title are copied onto the
                            // comic; the Episode itself is discarded.
                            final Episode episode = parseLatestEpisode(comic, parser);
                            comic.setLatestEpisodeId(episode.getId());
                            comic.setLatestEpisodeDate(episode.getDate());
                            comic.setLatestEpisodeTitle(episode.getTitle());
                            break;
                        case "y":
                        default:
                            // The skip stops at the first end tag, which is the child's own only
                            // when it has no nested elements.
                            while (parser.next() != XmlPullParser.END_TAG) {
                                // skip to the element's end tag
                            }
                            break;
                    }
                    break;
                case XmlPullParser.TEXT:
                    break;
                case XmlPullParser.END_TAG:
                    foundLast = true;
                    break;
                default:
                    throw new RuntimeException("unexpected event type: " + nextEvent);
            }
        }

        return comic;
    }

    /**
     * Returns the d attribute, or null when absent; f, l and i are accepted and ignored, any other
     * attribute throws, and the parser is left on the element's end tag.
     */
    private static String parseAuthor(final XmlPullParser parser)
            throws XmlPullParserException, IOException {
        String displayName = null;
        for (int i = parser.getAttributeCount(); i > 0; ) {
            --i;
            final String key = parser.getAttributeName(i);
            final String value = parser.getAttributeValue(i);
            switch (key) {
                case "d":
                     displayName = value;
                     break;
                case "f":
                case "l":
                case "i":
                    break;
                default:
                    throw new IllegalArgumentException(
                            "Unrecognized attribute: `" + key + "` with value: " + value);
            }
        }

        while (parser.next() != XmlPullParser.END_TAG) {
            // skip to the element's end tag
        }

        return displayName;
    }

    /**
     * Reuses EpisodeList's element parser with no year, then derives the year from the date:
     * Date.getYear counts from 1900, so a 2015 date gives 115 + 1900 = 2015.
     */
    private static Episode parseLatestEpisode(final Comic comic, final XmlPullParser parser)
            throws XmlPullParserException, IOException {
        Episode episode = EpisodeList.parse(comic.getId(), null, parser);
        episode.setYear(episode.getDate().getYear() + 1900);
        return episode;
    }

    /**
     * Result of a comics feed: version is the feed date in epoch milliseconds and comics holds the
     * shown comics in document order.
     */
    public static class Results {
        public final long version;
        public final List<Comic> comics;

        public Results(long _version, List<Comic> _comics) {
            version = _version;
            comics = _comics;
        }
    }
}
