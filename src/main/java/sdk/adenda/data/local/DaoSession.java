package sdk.adenda.data.local;

import android.database.sqlite.SQLiteDatabase;

import de.greenrobot.dao.g;
import de.greenrobot.dao.n;

import java.util.Map;

/**
 * Session (schema version 3): knows all DAOs.
*/
public class DaoSession extends de.greenrobot.dao.c {
    private final g trackingEntryConfig;
    private final g customContentConfig;
    private final g userRewardsConfig;
 
    private final TrackingEntryDao trackingEntryDao;
    private final CustomContentDao customContentDao;
    private final UserRewardsDao userRewardsDao;

    public DaoSession(SQLiteDatabase db, n type, Map<Class<? extends de.greenrobot.dao.a<?, ?>>, g>
            daoConfigMap) {
        super(db);

        // Throws NullPointerException if SchemaManager did not register this DAO class.
        trackingEntryConfig = daoConfigMap.get(TrackingEntryDao.class).a();
        trackingEntryConfig.a(type);

        customContentConfig = daoConfigMap.get(CustomContentDao.class).a();
        customContentConfig.a(type);

        userRewardsConfig = daoConfigMap.get(UserRewardsDao.class).a();
        userRewardsConfig.a(type);

        // Each DAO is built only after its config is set up above.
        trackingEntryDao = new TrackingEntryDao(trackingEntryConfig, this);
        customContentDao = new CustomContentDao(customContentConfig, this);
        userRewardsDao = new UserRewardsDao(userRewardsConfig, this);

        // These lines need the DAO fields assigned first. Each entity class is paired with its own
        // DAO.
        a(TrackingEntry.class, trackingEntryDao);
        a(CustomContent.class, customContentDao);
        a(UserReward.class, userRewardsDao);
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
