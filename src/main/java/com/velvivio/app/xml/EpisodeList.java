/*
 * Turns an episode feed into Episode objects for one comic, and supplies the single-element parser
 * that ComicsList reuses for a comic's latest episode. The public parse runs a callback under
 * XMLUtils.parse, which returns null if anything throws. The callback collects each e element
 * through the package-private parse and stops at the first end tag at its own level.
 */
package com.velvivio.app.xml;

import android.graphics.Point;
import android.text.TextUtils;

import com.velvivio.app.database.Episode;
import com.velvivio.app.utils.DateUtils;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class EpisodeList {
    public static List<Episode> parse(
            final InputStream is, final long comicId, final Integer year) {
        return XMLUtils.parse(is, new XMLUtils.Parser<List<Episode>>() {
            @Override
            public List<Episode> parse(final XmlPullParser parser)
                    throws XmlPullParserException, IOException {
                List<Episode> episodes = new ArrayList<>();
                // Reaching the document end before any end tag at this level yields null rather
                // than a list.
                for (;;) {
                    final int event = parser.next();
                    if (event == XmlPullParser.END_DOCUMENT) {
                        return null;
                    }
                    final String name = parser.getName();
                    switch (event) {
                        case XmlPullParser.START_TAG:
                            if (name.equals("e")) {
                                final Episode episode = EpisodeList.parse(comicId, year, parser);
                                episodes.add(episode);
                            }
                            break;
                        case XmlPullParser.TEXT:
                            break;
                        case XmlPullParser.END_TAG:
                            return episodes;
                        default:
                            throw new IllegalArgumentException("Unrecognized event: " + event);
                    }
                }
            }
        });
    }

    /**
     * Builds an Episode from the element at the current start tag and leaves the parser on its end
     * tag. comicId is always applied and year only when non-null, and show starts true so an
     * episode without an s attribute is shown.
     */
    static Episode parse(
            long comicId, final Integer year, final XmlPullParser parser)
            throws IOException, XmlPullParserException {
        final Episode episode = new Episode();
        episode.setComicId(comicId);
        if(year != null) {
            episode.setYear(year);
        }
        episode.setShow(true);

        int imageWidth = -1;
        int imageHeight = -1;


        for (int i = parser.getAttributeCount(); i > 0; ) {
            --i;
            final String key = parser.getAttributeName(i);
            final String value = parser.getAttributeValue(i);
            switch (key) {
                case "cid":
                    break;
                case "i":
                    episode.setId(Integer.parseInt(value));
                    break;
                case "n":
                    // An empty n leaves the number unset instead of failing in parseInt.
                    if (!TextUtils.isEmpty(value)) {
                        episode.setNumber(Integer.parseInt(value));
                    }
                    break;
                case "u":
                    episode.setPage(value);
                    break;
                case "d":
                    // An unparseable date is printed and skipped, leaving the date unset while
                    // parsing continues.
                    try {
                        episode.setDate(DateUtils.getYMD().parse(value));
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    break;
                case "t":
                    episode.setTitle(value);
                    break;
                case "a":
                    episode.setAltText(value);
                    break;
                case "f":
                    episode.setRawFocus(value);
                    break;
                case "s":
                    episode.setShow("show".equals(value));
                    break;
                case "w":
                    imageWidth = Integer.parseInt(value);
                    break;
                case "h":
                    imageHeight = Integer.parseInt(value);
                    break;

                case "ts":
                    break;
                default:
                    // An unknown attribute throws, which makes XMLUtils.parse return null for the
                    // whole feed.
                    throw new IllegalArgumentException(
                            "Unrecognized attribute: `" + key + "` with value: " + value);
            }
        }

        // A size is stored only when both dimensions are positive: w=800 with h missing leaves
        // height at -1, so no size is set.
        if (imageWidth > 0 && imageHeight > 0) {
            episode.setImageSize(new Point(imageWidth, imageHeight));
        }

        // Stops at the first end tag, which closes the episode only when it has no child elements.
        while (parser.next() != XmlPullParser.END_TAG) {
            // skip to the element's end tag
        }

        return episode;
    }
}
