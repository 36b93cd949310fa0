/*
 * Robolectric tests of the four XML feed parsers: comic list, episode list, year list and product
 * list, each fed a UTF-8 string through a stream. They check which attributes reach which fields
 * of the database objects. A parser returns null for an unknown attribute or a malformed document,
 * while a comic feed without its ts attribute fails an assertion instead.
 */
package com.velvivio.app.xml;

import android.graphics.Point;
import android.graphics.RectF;

import com.velvivio.app.database.Comic;
import com.velvivio.app.database.Episode;
import com.velvivio.app.database.Product;
import com.velvivio.app.database.Year;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class FeedParsersTest {
  private static InputStream xml(String text) {
    return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
  }

  /**
   * One valid comic entry shared by several tests and edited by string replacement. Its z
   * attribute becomes the zoom, and its a and le children give the author and the latest episode.
   */
  private static final String COMIC = "<c i=\"1\" t=\"Pigeon Post\" s=\"show\" u=\"https://p.example/\" z=\"2\">"
      + "<a d=\"Mara Quill\"/><le i=\"105\" d=\"2026-02-02\" t=\"Special Delivery\"/></c>";

  @Test public void comicListKeepsShownComicsWithAuthorAndLatestEpisode() {
    // The second comic has s="hide", so only the first one is kept.
    ComicsList.Results results = ComicsList.parse(xml("<comics ts=\"2026-12-15\">" + COMIC
        + "<c i=\"3\" t=\"Retired\" s=\"hide\"><a d=\"Ines\"/><le i=\"301\" d=\"2024-06-01\" t=\"Off\"/></c></comics>"));
    assertEquals(1, results.comics.size());
    Comic comic = results.comics.get(0);
    assertEquals("Mara Quill", comic.getAuthorName());
    // The i attribute of le becomes the latest episode id, read back as a boxed Long.
    assertEquals(105L, (long) comic.getLatestEpisodeId());
    assertEquals("Special Delivery", comic.getLatestEpisodeTitle());
    assertEquals(2f, comic.getZoom(), 0f);

    // A child other than a and le is skipped whole, so the comics after it stay.
    results = ComicsList.parse(xml("<comics ts=\"2026-12-15\">"
        + COMIC.replace("<a ", "<y y=\"2026\"></y><a ") + COMIC.replace("i=\"1\"", "i=\"2\"") + "</comics>"));
    // One comic carrying the extra child, plus one renumbered copy, so a count of 2 shows that
    // neither was lost.
    assertEquals(2, results.comics.size());
  }

  @Test public void comicListRejectsAnUnknownAttributeOrAMissingDate() {
    // Renaming z to q leaves an attribute the parser does not know, and the whole parse then gives
    // null rather than a partial list.
    assertNull(ComicsList.parse(xml("<comics ts=\"2026-12-15\">" + COMIC.replace("z=", "q=") + "</comics>")));
    // With no closing comics tag, the malformed document also gives null.
    assertNull(ComicsList.parse(xml("<comics ts=\"2026-12-15\">" + COMIC)));
    try {
      // A missing ts is not reported as null; it raises an AssertionError carrying exactly this
      // message.
      ComicsList.parse(xml("<comics>" + COMIC + "</comics>"));
      fail("A feed without its date was accepted");
    } catch (AssertionError expected) {
      assertEquals("XML must have a date attribute", expected.getMessage());
    }
  }

  @Test public void episodesCarryTheirFieldsAndHiddenOnesAreMarked() {
    // The comic id and year are parse arguments, and the year is copied onto every episode. The
    // first entry has every attribute; the second has an empty n, s="hide", h="0" and no f.
    List<Episode> episodes = EpisodeList.parse(xml("<episodes>"
        + "<e i=\"101\" n=\"1\" u=\"https://p.example/101\" d=\"2025-12-26\" t=\"First\" s=\"show\""
        + " a=\"Alt\" f=\"0,0,300,300;300,0,600,300\" w=\"900\" h=\"300\"/>"
        + "<e i=\"104\" n=\"\" d=\"2026-01-12\" t=\"Withdrawn\" s=\"hide\" w=\"900\" h=\"0\"/></episodes>"), 1, 2025);
    Episode first = episodes.get(0);
    assertTrue(first.getShow());
    assertEquals(2025, first.getYear());
    assertEquals(new Point(900, 300), first.getImageSize());
    // The f attribute is split on ';' into left,top,right,bottom rectangles, so the second
    // rectangle is 300,0,600,300.
    RectF[] focus = first.getFocus();
    assertEquals(new RectF(300, 0, 600, 300), focus[1]);
    Episode hidden = episodes.get(1);
    assertFalse(hidden.getShow());
    // An empty n gives a null number and h="0" gives no image size. A missing f gives an empty
    // array, not null.
    assertNull(hidden.getNumber());
    assertNull(hidden.getImageSize());
    assertEquals(0, hidden.getFocus().length);
    // An unknown attribute on an episode again makes the parse return null.
    assertNull(EpisodeList.parse(xml("<episodes><e i=\"1\" colour=\"red\"/></episodes>"), 1, 2025));
  }

  @Test public void yearsAndProductsRejectUnknownAttributes() {
    // The comic id, 7, is a parse argument copied into each year, and k becomes the count.
    List<Year> years = YearList.parse(xml("<years><y y=\"2025\" k=\"2\"/><y y=\"2026\" k=\"3\"/></years>"), 7);
    assertEquals(2, years.size());
    assertEquals(7, years.get(1).getComicId());
    assertEquals(3, years.get(1).getCount());
    // The year parser does not know n, so the parse returns null.
    assertNull(YearList.parse(xml("<years><y y=\"2025\" n=\"2\"/></years>"), 7));

    // comic_id is read as the comic id and url as the page.
    List<Product> products = ProductsList.parse(xml("<products><product id=\"11\" comic_id=\"1\""
        + " url=\"https://shop.example/mug\" title=\"Mug\" status=\"1\"/></products>"));
    assertEquals(1, products.get(0).getComicId());
    assertEquals("https://shop.example/mug", products.get(0).getPage());
    // price is not a known product attribute, so the parse returns null.
    assertNull(ProductsList.parse(xml("<products><product id=\"11\" price=\"9\"/></products>")));
  }
}
