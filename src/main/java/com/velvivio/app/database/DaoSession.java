/*
 * Holds one instance of each DAO for a single session, each built on its own copy of the master's
 * config so that sessions do not share cached entities. Each DAO is registered under its entity
 * class, which lets the generic session methods find the right DAO for an object they are given.
 */
package com.velvivio.app.database;

import android.database.sqlite.SQLiteDatabase;

import java.util.Map;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.AbstractDaoSession;
import de.greenrobot.dao.identityscope.IdentityScopeType;
import de.greenrobot.dao.internal.DaoConfig;

public class DaoSession extends AbstractDaoSession {

    private final ComicDao comicDao;
    private final EpisodeDao episodeDao;
    private final ProductDao productDao;
    private final YearDao yearDao;

    public DaoSession(SQLiteDatabase db, IdentityScopeType type,
                      Map<Class<? extends AbstractDao<?, ?>>, DaoConfig> daoConfigMap) {
        super(db);

        comicDao = new ComicDao(config(daoConfigMap, ComicDao.class, type), this);
        episodeDao = new EpisodeDao(config(daoConfigMap, EpisodeDao.class, type), this);
        productDao = new ProductDao(config(daoConfigMap, ProductDao.class, type), this);
        yearDao = new YearDao(config(daoConfigMap, YearDao.class, type), this);

        registerDao(Comic.class, comicDao);
        registerDao(Episode.class, episodeDao);
        registerDao(Product.class, productDao);
        registerDao(Year.class, yearDao);
    }

    private static DaoConfig config(Map<Class<? extends AbstractDao<?, ?>>, DaoConfig> daoConfigMap,
                                    Class<? extends AbstractDao<?, ?>> daoClass,
                                    IdentityScopeType type) {
        // Cloning keeps this session's identity scope out of the master's shared config. For a
        // class missing from the map, get returns null and this line throws NullPointerException.
        DaoConfig config = daoConfigMap.get(daoClass).clone();
        config.initIdentityScope(type);
        return config;
    }

    public ComicDao getComicDao() {
        return comicDao;
    }

    public EpisodeDao getEpisodeDao() {
        return episodeDao;
    }

    public ProductDao getProductDao() {
        return productDao;
    }

    public YearDao getYearDao() {
        return yearDao;
    }
}
