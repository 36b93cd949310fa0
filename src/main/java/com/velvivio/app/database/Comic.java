/*
 * Holds one COMIC row as a plain bean; ComicDao reads rows through the full constructor, passing
 * every column in table order. Besides the accessors, it derives a null-tolerant favorite flag,
 * the inverse of show, and a banner image address built from the id.
 */
package com.velvivio.app.database;

import java.util.Date;

/**
 * Entity mapped to table COMIC. favorite and latestSeenEpisodeId exist only on the device.
 */
public class Comic {

    /**
     * Primary key; it is a primitive, so a Comic made with the empty constructor has id 0.
     */
    private long id;
    private String title;
    /**
     * show and zoom are primitives with NOT NULL columns; the other object fields may be null.
     */
    private boolean show;
    private float zoom;
    private String website;
    private String authorName;
    private Long latestEpisodeId;
    private Date latestEpisodeDate;
    private String latestEpisodeTitle;
    private Long latestSeenEpisodeId;
    /**
     * Boxed so that the column can be NULL; isFavorite reads null as not a favorite.
     */
    private Boolean favorite;

    public Comic() {
    }

    /**
     * Argument order must match columns 0 to 10, because ComicDao.readEntity passes them by
     * position.
     */
    public Comic(long id, String title, boolean show, float zoom, String website, String authorName,
                 Long latestEpisodeId, Date latestEpisodeDate, String latestEpisodeTitle,
                 Long latestSeenEpisodeId, Boolean favorite) {
        this.id = id;
        this.title = title;
        this.show = show;
        this.zoom = zoom;
        this.website = website;
        this.authorName = authorName;
        this.latestEpisodeId = latestEpisodeId;
        this.latestEpisodeDate = latestEpisodeDate;
        this.latestEpisodeTitle = latestEpisodeTitle;
        this.latestSeenEpisodeId = latestSeenEpisodeId;
        this.favorite = favorite;
    }

    public long getId() { return id; }
    public void setId(long id) { this.id = id; }

    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }

    public boolean getShow() { return show; }
    public void setShow(boolean show) { this.show = show; }

    public float getZoom() { return zoom; }
    public void setZoom(float zoom) { this.zoom = zoom; }

    public String getWebsite() { return website; }
    public void setWebsite(String website) { this.website = website; }

    public String getAuthorName() { return authorName; }
    public void setAuthorName(String authorName) { this.authorName = authorName; }

    public Long getLatestEpisodeId() { return latestEpisodeId; }
    public void setLatestEpisodeId(Long latestEpisodeId) { this.latestEpisodeId = latestEpisodeId; }

    public Date getLatestEpisodeDate() { return latestEpisodeDate; }
    public void setLatestEpisodeDate(Date latestEpisodeDate) { this.latestEpisodeDate = latestEpisodeDate; }

    public String getLatestEpisodeTitle() { return latestEpisodeTitle; }
    public void setLatestEpisodeTitle(String latestEpisodeTitle) { this.latestEpisodeTitle = latestEpisodeTitle; }

    public Long getLatestSeenEpisodeId() { return latestSeenEpisodeId; }
    public void setLatestSeenEpisodeId(Long latestSeenEpisodeId) { this.latestSeenEpisodeId = latestSeenEpisodeId; }

    /** True or null, never false. */
    public Boolean getFavorite() { return favorite; }
    public void setFavorite(Boolean favorite) { this.favorite = favorite; }

    // KEEP METHODS - put your custom methods here
    public boolean isFavorite() {
        // Null and false both give false; without the null check, unboxing null would throw
        // NullPointerException.
        return favorite != null && favorite;
    }

    public boolean isHidden() {
        return !show;
    }

    /**
     * For id 42 this is IMAGES + "banner/42.png"; IMAGES is the package-private constant in
     * Episode.
     */
    public String getBannerUri() {
        return Episode.IMAGES + "banner/" + id + ".png";
    }
    // KEEP METHODS END
}
