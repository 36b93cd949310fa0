/*
 * Holds one PRODUCT row, linked to a comic by comicId, with an image address derived from its id.
 */
package com.velvivio.app.database;

/**
 * Entity mapped to table PRODUCT.
 */
public class Product {

    private long id;
    private long comicId;
    private String title;
    private String page;

    public Product() {
    }

    /**
     * Argument order follows the columns, because ProductDao.readEntity passes them by position.
     */
    public Product(long id, long comicId, String title, String page) {
        this.id = id;
        this.comicId = comicId;
        this.title = title;
        this.page = page;
    }

    public long getId() { return id; }
    public void setId(long id) { this.id = id; }

    public long getComicId() { return comicId; }
    public void setComicId(long comicId) { this.comicId = comicId; }

    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }

    public String getPage() { return page; }
    public void setPage(String page) { this.page = page; }

    // KEEP METHODS - put your custom methods here
    public String getImageUri() {
        // For id 5 this is IMAGES + "product/5.png".
        return Episode.IMAGES + "product/" + id + ".png";
    }
    // KEEP METHODS END
}
