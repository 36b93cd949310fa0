/*
 * Maps Year objects to and from the YEAR table through the hooks greenDAO's AbstractDao calls:
 * bindValues fills an insert or update statement, readKey and readEntity read a cursor row from a
 * column offset, and updateKeyAfterInsert writes the new row id back into the entity. Column order
 * is fixed as id, comic id, year, count, and createTable, the Properties indexes, the binding
 * positions and the cursor offsets all follow it, so a column change has to touch each of them.
 * _queryComic_YearList lists one comic's years through a single query that is built lazily and
 * then reused.
 */
package com.velvivio.app.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;
import de.greenrobot.dao.query.Query;
import de.greenrobot.dao.query.QueryBuilder;

import java.util.List;

/**
 * DAO for table YEAR.
 */
public class YearDao extends AbstractDao<Year, Long> {

    public static final String TABLENAME = "YEAR";

    /**
     * Properties of entity Year.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * The first argument is the column's position, matching the cursor offsets below; "_id" is
         * the primary key column.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property ComicId = new Property(1, long.class, "comicId", false, "COMIC_ID");
        public final static Property Year = new Property(2, int.class, "year", false, "YEAR");
        public final static Property Count = new Property(3, int.class, "count", false, "COUNT");
    }

    /**
     * Built on the first call to _queryComic_YearList and shared after that; building it is
     * guarded by synchronized (this).
     */
    private Query<Year> comic_YearListQuery;

    public YearDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With IF NOT EXISTS, creating the table on a database that already has it does not fail.
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        db.execSQL("CREATE TABLE " + constraint + "'YEAR' (" + //
                "'_id' INTEGER PRIMARY KEY ," + // 0: id
                "'COMIC_ID' INTEGER NOT NULL ," + // 1: comicId
                "'YEAR' INTEGER NOT NULL ," + // 2: year
                "'COUNT' INTEGER NOT NULL );"); // 3: count
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'YEAR'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, Year entity) {
        // Clearing first leaves position 1 as NULL when the id is null, so SQLite chooses the
        // rowid itself for the INTEGER PRIMARY KEY column instead of reusing a value bound earlier
        // to this statement.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            // Statement parameters are 1-based, so each value binds one past its Properties index:
            // id at 1, count at 4.
            stmt.bindLong(1, id);
        }
        stmt.bindLong(2, entity.getComicId());
        stmt.bindLong(3, entity.getYear());
        stmt.bindLong(4, entity.getCount());
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // A NULL key column gives null rather than a number.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    /** @inheritdoc */
    @Override
    public Year readEntity(Cursor cursor, int offset) {
        // The offset lets the row's columns start after other columns in the cursor; with offset
        // 4, for example, comicId is read from column 5.
        Year entity = new Year( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.getLong(offset + 1), // comicId
            cursor.getInt(offset + 2), // year
            cursor.getInt(offset + 3) // count
        );
        return entity;
    }

    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, Year entity, int offset) {
        // Refills an existing object in place, using the same column layout as the constructor
        // form above.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setComicId(cursor.getLong(offset + 1));
        entity.setYear(cursor.getInt(offset + 2));
        entity.setCount(cursor.getInt(offset + 3));
     }

    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(Year entity, long rowId) {
        // For an INTEGER PRIMARY KEY column, SQLite's row id is the _id value itself.
        entity.setId(rowId);
        return rowId;
    }

    /** @inheritdoc */
    @Override
    public Long getKey(Year entity) {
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

    /** Internal query to resolve the "yearList" to-many relationship of Comic. */
    public List<Year> _queryComic_YearList(long comicId) {
        // The lock only stops two threads from building the shared query at once; forCurrentThread
        // then gives each thread its own instance, so setParameter here does not change another
        // thread's query.
        synchronized (this) {
            if (comic_YearListQuery == null) {
                QueryBuilder<Year> queryBuilder = queryBuilder();
                // eq(null) leaves parameter 0 open, and each call fills it with its comic id
                // through setParameter.
                queryBuilder.where(Properties.ComicId.eq(null));
                comic_YearListQuery = queryBuilder.build();
            }
        }
        Query<Year> query = comic_YearListQuery.forCurrentThread();
        query.setParameter(0, comicId);
        return query.list();
    }

}
