/*
 * Maps Episode objects to rows of EPISODE for greenDAO, keeping Properties, createTable,
 * bindValues and readEntity in the same column order. The imageSize field spans two columns: its x
 * and y go to IMAGE_WIDTH and IMAGE_HEIGHT and come back as a Point only when both are set. Both
 * read forms go through the in-place readEntity, so a new column needs handling in one reader.
 * _queryYear_EpisodeList lists a comic's episodes for one year through a query built once and
 * reused.
 */
package com.velvivio.app.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.graphics.Point;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;
import de.greenrobot.dao.query.Query;
import de.greenrobot.dao.query.QueryBuilder;

import java.util.Date;
import java.util.List;

/**
 * DAO for table EPISODE. The image size is kept in the IMAGE_WIDTH and IMAGE_HEIGHT columns.
 */
public class EpisodeDao extends AbstractDao<Episode, Long> {

    public static final String TABLENAME = "EPISODE";

    /**
     * Properties of entity Episode.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        public final static Property Id = new Property(0, long.class, "id", true, "_id");
        public final static Property ComicId = new Property(1, long.class, "comicId", false, "COMIC_ID");
        public final static Property Year = new Property(2, int.class, "year", false, "YEAR");
        public final static Property Number = new Property(3, Integer.class, "number", false, "NUMBER");
        public final static Property Page = new Property(4, String.class, "page", false, "PAGE");
        public final static Property Date = new Property(5, java.util.Date.class, "date", false, "DATE");
        public final static Property Title = new Property(6, String.class, "title", false, "TITLE");
        public final static Property AltText = new Property(7, String.class, "altText", false, "ALT_TEXT");
        public final static Property RawFocus = new Property(8, String.class, "rawFocus", false, "RAW_FOCUS");
        public final static Property Show = new Property(9, boolean.class, "show", false, "SHOW");
        public final static Property Read = new Property(10, java.util.Date.class, "read", false, "READ");
        /**
         * Episode has no field of its own for these two; they name the columns behind imageSize so
         * that queries can use them.
         */
        public final static Property ImageWidth = new Property(11, Integer.class, "imageWidth", false, "IMAGE_WIDTH");
        public final static Property ImageHeight = new Property(12, Integer.class, "imageHeight", false, "IMAGE_HEIGHT");
    }

    /**
     * Built on first use and shared afterwards; its creation is guarded by synchronizing on this
     * DAO.
     */
    private Query<Episode> year_EpisodeListQuery;

    public EpisodeDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // COMIC_ID, YEAR and SHOW are NOT NULL to match primitive fields; every other column may
        // hold NULL.
        db.execSQL("CREATE TABLE " + constraint + "'EPISODE' (" + //
                "'_id' INTEGER PRIMARY KEY NOT NULL ," + // 0: id
                "'COMIC_ID' INTEGER NOT NULL ," + // 1: comicId
                "'YEAR' INTEGER NOT NULL ," + // 2: year
                "'NUMBER' INTEGER," + // 3: number
                "'PAGE' TEXT," + // 4: page
                "'DATE' INTEGER," + // 5: date
                "'TITLE' TEXT," + // 6: title
                "'ALT_TEXT' TEXT," + // 7: altText
                "'RAW_FOCUS' TEXT," + // 8: rawFocus
                "'SHOW' INTEGER NOT NULL ," + // 9: show
                "'READ' INTEGER," + // 10: read
                "'IMAGE_WIDTH' INTEGER," + // 11: imageWidth
                "'IMAGE_HEIGHT' INTEGER);"); // 12: imageHeight
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'EPISODE'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, Episode entity) {
        // Null fields are skipped rather than bound, so clearing first stops values bound for an
        // earlier entity from being written for them.
        stmt.clearBindings();
        stmt.bindLong(1, entity.getId());
        stmt.bindLong(2, entity.getComicId());
        // Parameters are 1-based, one above each property index: id at 1, and so on up to
        // IMAGE_HEIGHT at 13.
        stmt.bindLong(3, entity.getYear());

        Integer number = entity.getNumber();
        if (number != null) {
            stmt.bindLong(4, number);
        }

        String page = entity.getPage();
        if (page != null) {
            stmt.bindString(5, page);
        }

        Date date = entity.getDate();
        if (date != null) {
            // Stored as milliseconds since the epoch; read is stored the same way further down.
            stmt.bindLong(6, date.getTime());
        }

        String title = entity.getTitle();
        if (title != null) {
            stmt.bindString(7, title);
        }

        String altText = entity.getAltText();
        if (altText != null) {
            stmt.bindString(8, altText);
        }

        String rawFocus = entity.getRawFocus();
        if (rawFocus != null) {
            stmt.bindString(9, rawFocus);
        }
        stmt.bindLong(10, entity.getShow() ? 1l: 0l);

        Date read = entity.getRead();
        if (read != null) {
            stmt.bindLong(11, read.getTime());
        }

        Point imageSize = entity.getImageSize();
        if (imageSize != null) {
            // A Point (640, 480) binds 640 at 12 and 480 at 13; a null size leaves both columns
            // NULL.
            stmt.bindLong(12, imageSize.x);
            stmt.bindLong(13, imageSize.y);
        }
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.getLong(offset + 0);
    }

    /** @inheritdoc */
    @Override
    public Episode readEntity(Cursor cursor, int offset) {
        Episode entity = new Episode();
        // Delegates to the in-place reader so the column mapping is kept in one place only.
        readEntity(cursor, entity, offset);
        return entity;
    }

    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, Episode entity, int offset) {
        entity.setId(cursor.getLong(offset + 0));
        entity.setComicId(cursor.getLong(offset + 1));
        entity.setYear(cursor.getInt(offset + 2));
        // NULL stays null instead of becoming 0, so "no number" stays apart from the number 0.
        entity.setNumber(cursor.isNull(offset + 3) ? null : cursor.getInt(offset + 3));
        entity.setPage(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setDate(cursor.isNull(offset + 5) ? null : new java.util.Date(cursor.getLong(offset + 5)));
        entity.setTitle(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setAltText(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setRawFocus(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
        // Any non-zero value reads as true.
        entity.setShow(cursor.getShort(offset + 9) != 0);
        entity.setRead(cursor.isNull(offset + 10) ? null : new java.util.Date(cursor.getLong(offset + 10)));
        // Needs both columns to be non-null; if only the width is stored (640 and NULL), the size
        // reads back as null and not as (640, 0).
        entity.setImageSize(cursor.isNull(offset + 11) || cursor.isNull(offset + 12) ? null
                : new Point(cursor.getInt(offset + 11), cursor.getInt(offset + 12)));
     }

    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(Episode entity, long rowId) {
        // id is always bound on insert, so the row id equals the id given and the entity keeps it.
        entity.setId(rowId);
        return rowId;
    }

    /** @inheritdoc */
    @Override
    public Long getKey(Episode entity) {
        // id is a primitive, so any non-null entity has a key (0 if it was never set).
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override
    protected boolean isEntityUpdateable() {
        return true;
    }

    /** Internal query to resolve the "episodeList" to-many relationship of Year. */
    public List<Episode> _queryYear_EpisodeList(int year, long comicId) {
        // Only the building is synchronized, so two threads that arrive together still produce
        // just one query.
        synchronized (this) {
            if (year_EpisodeListQuery == null) {
                QueryBuilder<Episode> queryBuilder = queryBuilder();
                // The null values are placeholders; each call fills them by parameter index, 0 for
                // year and 1 for comicId, in the order the conditions were added.
                queryBuilder.where(Properties.Year.eq(null));
                queryBuilder.where(Properties.ComicId.eq(null));
                year_EpisodeListQuery = queryBuilder.build();
            }
        }
        // forCurrentThread gives this thread its own copy, so setting parameters here does not
        // disturb another thread using the same query.
        Query<Episode> query = year_EpisodeListQuery.forCurrentThread();
        query.setParameter(0, year);
        query.setParameter(1, comicId);
        // Returns every matching episode, or an empty list when the comic has none in that year.
        return query.list();
    }

}
