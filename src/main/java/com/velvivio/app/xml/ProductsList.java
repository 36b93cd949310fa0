/*
 * Reads a product feed into Product objects. The public parse runs a callback under
 * XMLUtils.parse, which yields null if any exception is thrown. The callback passes each product
 * element to the private parse. It returns the list at the first end tag at its own level, or null
 * if the document ends first.
 */
package com.velvivio.app.xml;

import com.velvivio.app.database.Product;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ProductsList {

    public static List<Product> parse(final InputStream is) {
        return XMLUtils.parse(is, new XMLUtils.Parser<List<Product>>() {
            @Override
            public List<Product> parse(final XmlPullParser parser)
                    throws XmlPullParserException, IOException {
                List<Product> products = new ArrayList<>();
                for (;;) {
                    final int event = parser.next();
                    if (event == XmlPullParser.END_DOCUMENT) {
                        return null;
                    }
                    final String name = parser.getName();
                    switch (event) {
                        case XmlPullParser.START_TAG:
                            if (name.equals("product")) {
                                products.add(ProductsList.parse(parser));
                            }
                            break;
                        case XmlPullParser.TEXT:
                            break;
                        case XmlPullParser.END_TAG:
                            return products;
                        default:
                            throw new IllegalArgumentException("Unrecognized event: " + event);
                    }
                }
            }
        });
    }

    /**
     * Maps id, comic_id, url and title onto a new Product and leaves the parser on the element's
     * end tag; id and comic_id go through Integer.parseInt, so a non-numeric value throws
     * NumberFormatException.
     */
    private static Product parse(final XmlPullParser parser)
            throws XmlPullParserException, IOException {
        final Product product = new Product();

        for (int i = parser.getAttributeCount(); i > 0; ) {
            --i;
            final String key = parser.getAttributeName(i);
            final String value = parser.getAttributeValue(i);
            switch (key) {
                // Known but unused attributes are accepted here; an attribute not named in this
                // switch throws IllegalArgumentException, and the whole list becomes null.
                case "thumb_id":
                case "local_order":
                case "status":
                case "create_ts":
                    break;
                case "id":
                    product.setId(Integer.parseInt(value));
                    break;
                case "comic_id":
                    product.setComicId(Integer.parseInt(value));
                    break;
                case "url":
                    product.setPage(value);
                    break;
                case "title":
                    product.setTitle(value);
                    break;
                default:
                    throw new IllegalArgumentException(
                            "Unrecognized attribute: `" + key + "` with value: " + value);
            }
        }

        // Stops at the first end tag, which closes the product only when it has no child elements.
        while (parser.next() != XmlPullParser.END_TAG) {
            // skip to the element's end tag
        }

        return product;
    }
}
