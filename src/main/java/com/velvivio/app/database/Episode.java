/*
 * Holds one EPISODE row, which EpisodeDao fills and stores field by field, with imageSize spread
 * over two columns. Helpers derive image addresses from ids, turn page into a Uri and parse
 * rawFocus into rectangles. compareTo puts date first and falls back to id.
 */
package com.velvivio.app.database;

import android.graphics.Point;
import android.graphics.RectF;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.velvivio.app.utils.Utils;

import java.util.Date;

/**
 * Entity mapped to table EPISODE; read exists only on the device. Natural order is by date,
 * oldest first, then by id.
 */
public class Episode implements Comparable<Episode> {

    /** Images are served by the same comic service as the feeds. */
    static final String IMAGES = "https://www.strip-reader.example/images/";

    private long id;
    private long comicId;
    private int year;
    /**
     * Boxed so that an episode without a number stays null rather than becoming 0.
     */
    private Integer number;
    private String page;
    private Date date;
    private String title;
    private String altText;
    /** Focus rects in image pixels, "left,top,right,bottom" each, separated by ';'. */
    private String rawFocus;
    private boolean show;
    /**
     * Stays null until set; EpisodeDao stores it as milliseconds.
     */
    private Date read;
    /**
     * Spans two columns: EpisodeDao splits it into width and height and rebuilds it only when both
     * are stored.
     */
    private Point imageSize;

    public Episode() {
    }

    public long getId() { return id; }
    public void setId(long id) { this.id = id; }

    public long getComicId() { return comicId; }
    public void setComicId(long comicId) { this.comicId = comicId; }

    public int getYear() { return year; }
    public void setYear(int year) { this.year = year; }

    public Integer getNumber() { return number; }
    public void setNumber(Integer number) { this.number = number; }

    public String getPage() { return page; }
    public void setPage(String page) { this.page = page; }

    public Date getDate() { return date; }
    public void setDate(Date date) { this.date = date; }

    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }

    public String getAltText() { return altText; }
    public void setAltText(String altText) { this.altText = altText; }

    public String getRawFocus() { return rawFocus; }
    public void setRawFocus(String rawFocus) { this.rawFocus = rawFocus; }

    public boolean getShow() { return show; }
    public void setShow(boolean show) { this.show = show; }

    public Date getRead() { return read; }
    public void setRead(Date read) { this.read = read; }

    public Point getImageSize() { return imageSize; }
    public void setImageSize(Point imageSize) { this.imageSize = imageSize; }

    // KEEP METHODS - put your custom methods here
    public String getImageUri() {
        // For id 9 this is IMAGES + "episode/9.png". getThumbUri builds the "thumb/" form from an
        // id passed in, so it needs no Episode object.
        return IMAGES + "episode/" + id + ".png";
    }

    public static String getThumbUri(long id) {
        return IMAGES + "thumb/" + id + ".png";
    }

    public Uri getPageUri() {
        return Uri.parse(page);
    }

    @NonNull
    public RectF[] getFocus() {
        // Null and "" both give an empty array, so callers can loop over the result without a null
        // check.
        if (TextUtils.isEmpty(rawFocus)) {
            return new RectF[0];
        }
        // The input "10,20,110,220;0,0,5,5" gives two rects, the first with left 10, top 20, right
        // 110 and bottom 220.
        String[] rects = rawFocus.split(";");
        RectF[] focus = new RectF[rects.length];
        for (int i = 0; i < rects.length; i++) {
            String[] c = rects[i].split(",");
            // A part with fewer than four numbers throws ArrayIndexOutOfBoundsException, and a
            // part that is not a number throws NumberFormatException; numbers after the fourth are
            // ignored.
            focus[i] = new RectF(Float.parseFloat(c[0]), Float.parseFloat(c[1]),
                    Float.parseFloat(c[2]), Float.parseFloat(c[3]));
        }
        return focus;
    }

    @Override
    public int compareTo(@NonNull Episode other) {
        int byDate = Utils.compareNullGreater(true, date, other.date);
        // id is compared only when the dates tie, so two episodes with different ids never compare
        // as equal.
        return byDate != 0 ? byDate : Long.compare(id, other.id);
    }
    // KEEP METHODS END
}
