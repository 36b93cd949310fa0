/*
 * Reads a per-comic year list into Year objects, each stamped with the given comicId. The public
 * parse runs under XMLUtils.parse, which returns null on any exception. Its callback hands each y
 * element to the private parse. It returns the list at the first end tag at its own level, or null
 * if the document ends first.
 */
package com.velvivio.app.xml;

import com.velvivio.app.database.Year;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class YearList {
    public static List<Year> parse(final InputStream is, final long comicId) {
        return XMLUtils.parse(is, new XMLUtils.Parser<List<Year>>() {
            @Override
            public List<Year> parse(final XmlPullParser parser)
                    throws XmlPullParserException, IOException {
                List<Year> years = new ArrayList<>();
                for (;;) {
                    final int event = parser.next();
                    if (event == XmlPullParser.END_DOCUMENT) {
                        return null;
                    }
                    final String name = parser.getName();
                    switch (event) {
                        case XmlPullParser.START_TAG:
                            if (name.equals("y")) {
                                years.add(YearList.parse(comicId, parser));
                            }
                            break;
                        case XmlPullParser.TEXT:
                            break;
                        case XmlPullParser.END_TAG:
                            return years;
                        default:
                            throw new IllegalArgumentException("Unrecognized event: " + event);
                    }
                }
            }
        });
    }

    /**
     * Reads y as the year and k as the count, both through Integer.parseInt. Any other attribute
     * throws IllegalArgumentException, and a bad number throws NumberFormatException; either makes
     * the whole list null. The parser is left on the element's end tag.
     */
    private static Year parse(
            final long comicId,
            final XmlPullParser parser)
            throws XmlPullParserException, IOException {
        final Year year = new Year();
        year.setComicId(comicId);

        for (int i = parser.getAttributeCount(); i > 0; ) {
            --i;
            final String key = parser.getAttributeName(i);
            final String value = parser.getAttributeValue(i);
            switch (key) {
                case "y":
                    year.setYear(Integer.parseInt(value));
                    break;
                case "k":
                    year.setCount(Integer.parseInt(value));
                    break;
                default:
                    throw new IllegalArgumentException(
                            "Unrecognized attribute: `" + key + "` with value: " + value);
            }
        }
        // Stops at the first end tag, which closes this element only when it has no child
        // elements.
        while (parser.next() != XmlPullParser.END_TAG) {
            // skip to the element's end tag
        }
        return year;
    }
}
