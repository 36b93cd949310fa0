/*
 * Maps Product objects to rows of PRODUCT for greenDAO. Each field's index in Properties matches
 * its column in createTable, its 1-based parameter in bindValues (index + 1) and its cursor offset
 * in both readEntity forms. Only id and comicId are NOT NULL.
 */
package com.velvivio.app.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table PRODUCT.
 */
public class ProductDao extends AbstractDao<Product, Long> {

    public static final String TABLENAME = "PRODUCT";

    /**
     * Properties of entity Product.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * The index gives the column position; true marks the key, stored as _id.
         */
        public final static Property Id = new Property(0, long.class, "id", true, "_id");
        public final static Property ComicId = new Property(1, long.class, "comicId", false, "COMIC_ID");
        public final static Property Title = new Property(2, String.class, "title", false, "TITLE");
        public final static Property Page = new Property(3, String.class, "page", false, "PAGE");
    }

    public ProductDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists true, an existing PRODUCT table is kept and no error is raised.
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        db.execSQL("CREATE TABLE " + constraint + "'PRODUCT' (" + //
                "'_id' INTEGER PRIMARY KEY NOT NULL ," + // 0: id
                "'COMIC_ID' INTEGER NOT NULL ," + // 1: comicId
                "'TITLE' TEXT," + // 2: title
                "'PAGE' TEXT);"); // 3: page
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'PRODUCT'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, Product entity) {
        // title and page are skipped when null, so clearing first leaves them NULL instead of the
        // values bound for the previous entity.
        stmt.clearBindings();
        // Parameter n + 1 holds property n: id at 1, comicId at 2, title at 3 and page at 4.
        stmt.bindLong(1, entity.getId());
        stmt.bindLong(2, entity.getComicId());

        String title = entity.getTitle();
        if (title != null) {
            stmt.bindString(3, title);
        }

        String page = entity.getPage();
        if (page != null) {
            stmt.bindString(4, page);
        }
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.getLong(offset + 0);
    }

    /** @inheritdoc */
    @Override
    public Product readEntity(Cursor cursor, int offset) {
        // Reading at offset 2 takes id from column 2 and page from column 5.
        Product entity = new Product( //
            cursor.getLong(offset + 0), // id
            cursor.getLong(offset + 1), // comicId
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // title
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3) // page
        );
        return entity;
    }

    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, Product entity, int offset) {
        // Overwrites every field, and sets title and page to null when their columns are NULL.
        entity.setId(cursor.getLong(offset + 0));
        entity.setComicId(cursor.getLong(offset + 1));
        entity.setTitle(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setPage(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
     }

    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(Product entity, long rowId) {
        // id is always bound on insert, so rowId equals it and the entity keeps the same key.
        entity.setId(rowId);
        return rowId;
    }

    /** @inheritdoc */
    @Override
    public Long getKey(Product entity) {
        // id is a primitive, so only a null entity has no key.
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
