/*
 * Maps Comic objects to rows of COMIC and back for greenDAO. Properties fixes each field's column
 * name and index, and createTable lists the columns in that order. bindValues writes them to a
 * statement at index + 1, and both readEntity forms read them at cursor offset + index. Booleans
 * become 0/1 integers and dates become millisecond integers. A column change must be made in all
 * of these places, and existing databases keep the old table unless SCHEMA_VERSION in DaoMaster is
 * raised.
 */
package com.velvivio.app.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

import java.util.Date;

/**
 * DAO for table COMIC.
 */
public class ComicDao extends AbstractDao<Comic, Long> {

    /**
     * Must equal the table name written in createTable and dropTable.
     */
    public static final String TABLENAME = "COMIC";

    /**
     * Properties of entity Comic.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * The index is the column's position in createTable and in read cursors; true marks the
         * primary key, stored as _id.
         */
        public final static Property Id = new Property(0, long.class, "id", true, "_id");
        public final static Property Title = new Property(1, String.class, "title", false, "TITLE");
        public final static Property Show = new Property(2, boolean.class, "show", false, "SHOW");
        public final static Property Zoom = new Property(3, float.class, "zoom", false, "ZOOM");
        public final static Property Website = new Property(4, String.class, "website", false, "WEBSITE");
        public final static Property AuthorName = new Property(5, String.class, "authorName", false, "AUTHOR_NAME");
        public final static Property LatestEpisodeId = new Property(6, Long.class, "latestEpisodeId", false, "LATEST_EPISODE_ID");
        public final static Property LatestEpisodeDate = new Property(7, java.util.Date.class, "latestEpisodeDate", false, "LATEST_EPISODE_DATE");
        public final static Property LatestEpisodeTitle = new Property(8, String.class, "latestEpisodeTitle", false, "LATEST_EPISODE_TITLE");
        public final static Property LatestSeenEpisodeId = new Property(9, Long.class, "latestSeenEpisodeId", false, "LATEST_SEEN_EPISODE_ID");
        public final static Property Favorite = new Property(10, Boolean.class, "favorite", false, "FAVORITE");
    }

    public ComicDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists true, calling this on a database that already has COMIC does nothing
        // instead of raising an SQLite error.
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        db.execSQL("CREATE TABLE " + constraint + "'COMIC' (" + //
                "'_id' INTEGER PRIMARY KEY NOT NULL ," + // 0: id
                "'TITLE' TEXT," + // 1: title
                "'SHOW' INTEGER NOT NULL ," + // 2: show
                "'ZOOM' REAL NOT NULL ," + // 3: zoom
                "'WEBSITE' TEXT," + // 4: website
                "'AUTHOR_NAME' TEXT," + // 5: authorName
                "'LATEST_EPISODE_ID' INTEGER," + // 6: latestEpisodeId
                "'LATEST_EPISODE_DATE' INTEGER," + // 7: latestEpisodeDate
                "'LATEST_EPISODE_TITLE' TEXT," + // 8: latestEpisodeTitle
                "'LATEST_SEEN_EPISODE_ID' INTEGER," + // 9: latestSeenEpisodeId
                "'FAVORITE' INTEGER);"); // 10: favorite
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'COMIC'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, Comic entity) {
        // Null fields below are skipped rather than bound, so clearing first leaves them as SQL
        // NULL instead of whatever was last bound.
        stmt.clearBindings();
        // Statement parameters are 1-based: property 0 binds at 1, and so on up to favorite at 11.
        stmt.bindLong(1, entity.getId());

        String title = entity.getTitle();
        if (title != null) {
            stmt.bindString(2, title);
        }
        // true is stored as 1 and false as 0; the readers treat any non-zero value as true.
        stmt.bindLong(3, entity.getShow() ? 1l: 0l);
        stmt.bindDouble(4, entity.getZoom());

        String website = entity.getWebsite();
        if (website != null) {
            stmt.bindString(5, website);
        }

        String authorName = entity.getAuthorName();
        if (authorName != null) {
            stmt.bindString(6, authorName);
        }

        Long latestEpisodeId = entity.getLatestEpisodeId();
        if (latestEpisodeId != null) {
            stmt.bindLong(7, latestEpisodeId);
        }

        Date latestEpisodeDate = entity.getLatestEpisodeDate();
        if (latestEpisodeDate != null) {
            // Stored as milliseconds since the epoch through getTime; readEntity rebuilds the Date
            // from the same number.
            stmt.bindLong(8, latestEpisodeDate.getTime());
        }

        String latestEpisodeTitle = entity.getLatestEpisodeTitle();
        if (latestEpisodeTitle != null) {
            stmt.bindString(9, latestEpisodeTitle);
        }

        Long latestSeenEpisodeId = entity.getLatestSeenEpisodeId();
        if (latestSeenEpisodeId != null) {
            stmt.bindLong(10, latestSeenEpisodeId);
        }

        Boolean favorite = entity.getFavorite();
        if (favorite != null) {
            // false is stored as 0, which differs from NULL, so a false set in code reads back as
            // false and not as null.
            stmt.bindLong(11, favorite ? 1l: 0l);
        }
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The key is the first column of the entity's block, which starts at offset.
        return cursor.getLong(offset + 0);
    }

    /** @inheritdoc */
    @Override
    public Comic readEntity(Cursor cursor, int offset) {
        // offset lets the entity's columns start after other columns in the row: reading at offset
        // 5 takes id from column 5 and favorite from column 15.
        Comic entity = new Comic( //
            cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // title
            cursor.getShort(offset + 2) != 0, // show
            cursor.getFloat(offset + 3), // zoom
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // website
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // authorName
            cursor.isNull(offset + 6) ? null : cursor.getLong(offset + 6), // latestEpisodeId
            cursor.isNull(offset + 7) ? null : new java.util.Date(cursor.getLong(offset + 7)), // latestEpisodeDate
            cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8), // latestEpisodeTitle
            cursor.isNull(offset + 9) ? null : cursor.getLong(offset + 9), // latestSeenEpisodeId
            cursor.isNull(offset + 10) ? null : cursor.getShort(offset + 10) != 0 // favorite
        );
        return entity;
    }

    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, Comic entity, int offset) {
        // Fills an existing entity in place and overwrites every field, so NULL columns clear
        // values the object held before.
        entity.setId(cursor.getLong(offset + 0));
        entity.setTitle(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setShow(cursor.getShort(offset + 2) != 0);
        entity.setZoom(cursor.getFloat(offset + 3));
        entity.setWebsite(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setAuthorName(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setLatestEpisodeId(cursor.isNull(offset + 6) ? null : cursor.getLong(offset + 6));
        entity.setLatestEpisodeDate(cursor.isNull(offset + 7) ? null : new java.util.Date(cursor.getLong(offset + 7)));
        entity.setLatestEpisodeTitle(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
        entity.setLatestSeenEpisodeId(cursor.isNull(offset + 9) ? null : cursor.getLong(offset + 9));
        entity.setFavorite(cursor.isNull(offset + 10) ? null : cursor.getShort(offset + 10) != 0);
     }

    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(Comic entity, long rowId) {
        // id is always bound on insert, so the row id equals the id given, and writing it back
        // keeps the entity and the row in step.
        entity.setId(rowId);
        return rowId;
    }

    /** @inheritdoc */
    @Override
    public Long getKey(Comic entity) {
        // id is a primitive, so any non-null entity has a key (0 if it was never set); only a null
        // entity gives null.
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

}
