/*
 * Plain data holder for one row of the YEAR table, pairing a comic id and a calendar year with a
 * count; the id is a nullable Long so a new row can exist before the database gives it a key.
 */
package com.velvivio.app.database;

/**
 * Entity mapped to table YEAR: how many episodes a comic has in one year.
 */
public class Year {

    /**
     * Null until the row is inserted; YearDao.updateKeyAfterInsert then sets it from the row id.
     */
    private Long id;
    private long comicId;
    private int year;
    private int count;

    public Year() {
    }

    public Year(Long id, long comicId, int year, int count) {
        this.id = id;
        this.comicId = comicId;
        this.year = year;
        this.count = count;
    }

    public Long getId() { return id; }
    public void setId(Long id) { this.id = id; }

    public long getComicId() { return comicId; }
    public void setComicId(long comicId) { this.comicId = comicId; }

    public int getYear() { return year; }
    public void setYear(int year) { this.year = year; }

    public int getCount() { return count; }
    public void setCount(int count) { this.count = count; }
}
