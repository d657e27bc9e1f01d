/*
 * Builds one greenDAO session over an open database and holds one DAO for each of the three
 * tables. The constructor clones each configuration from the shared map before setting its
 * identity scope. Every session therefore keeps its own entity cache while the map held by
 * SchemaManager stays unchanged. Each DAO is then registered under its entity class, so generic
 * session calls such as insert or load can find it.
 */
package sdk.adenda.data.local;

import android.database.sqlite.SQLiteDatabase;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.AbstractDaoSession;
import de.greenrobot.dao.identityscope.IdentityScopeType;
import de.greenrobot.dao.internal.DaoConfig;

import java.util.Map;

/**
 * Session (schema version 3): knows all DAOs.
*/
public class DaoSession extends AbstractDaoSession {
    private final DaoConfig trackingEntryConfig;
    private final DaoConfig customContentConfig;
    private final DaoConfig userRewardsConfig;
 
    private final TrackingEntryDao trackingEntryDao;
    private final CustomContentDao customContentDao;
    private final UserRewardsDao userRewardsDao;

    public DaoSession(SQLiteDatabase db, IdentityScopeType type,
            Map<Class<? extends AbstractDao<?, ?>>, DaoConfig> daoConfigMap) {
        super(db);

        // get returns null, and clone then throws, if the map lacks a config for the DAO class;
        // SchemaManager registers all three classes before it creates a session.
        trackingEntryConfig = daoConfigMap.get(TrackingEntryDao.class).clone();
        trackingEntryConfig.initIdentityScope(type);

        customContentConfig = daoConfigMap.get(CustomContentDao.class).clone();
        customContentConfig.initIdentityScope(type);

        userRewardsConfig = daoConfigMap.get(UserRewardsDao.class).clone();
        userRewardsConfig.initIdentityScope(type);

        trackingEntryDao = new TrackingEntryDao(trackingEntryConfig, this);
        customContentDao = new CustomContentDao(customContentConfig, this);
        userRewardsDao = new UserRewardsDao(userRewardsConfig, this);

        // The entity class is the lookup key, so UserReward objects are routed to userRewardsDao
        // even though the DAO's name is plural.
        registerDao(TrackingEntry.class, trackingEntryDao);
        registerDao(CustomContent.class, customContentDao);
        registerDao(UserReward.class, userRewardsDao);
    }
    
    public TrackingEntryDao getTrackingEntryDao() {
        return trackingEntryDao;
    }

    public CustomContentDao getCustomContentDao() {
        return customContentDao;
    }

    public UserRewardsDao getUserRewardsDao() {
        return userRewardsDao;
    }

}
