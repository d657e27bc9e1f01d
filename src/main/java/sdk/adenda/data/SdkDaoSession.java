/*
 * Builds one OptInsDao, AppSequenceDao and AccessRecordDao over a shared database, each with its
 * own copy of the master's DaoConfig and an identity scope of the requested type. It registers
 * them by entity class so the session's generic entity calls reach the matching DAO.
 */
package sdk.adenda.data;

import android.database.sqlite.SQLiteDatabase;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.AbstractDaoSession;
import de.greenrobot.dao.identityscope.IdentityScopeType;
import de.greenrobot.dao.internal.DaoConfig;

import java.util.Map;

public class SdkDaoSession extends AbstractDaoSession {

    private final DaoConfig optInsConfig;
    private final DaoConfig appSequenceConfig;
    private final DaoConfig accessRecordConfig;

    private final OptInsDao optInsDao;
    private final AppSequenceDao appSequenceDao;
    private final AccessRecordDao accessRecordDao;

    public SdkDaoSession(SQLiteDatabase db, IdentityScopeType type,
            Map<Class<? extends AbstractDao<?, ?>>, DaoConfig> daoConfigMap) {
        super(db);

        // Cloning keeps this session's identity scope separate from the master's config and from
        // other sessions.
        optInsConfig = daoConfigMap.get(OptInsDao.class).clone();
        optInsConfig.initIdentityScope(type);

        appSequenceConfig = daoConfigMap.get(
                AppSequenceDao.class).clone();
        appSequenceConfig.initIdentityScope(type);

        accessRecordConfig = daoConfigMap.get(
                AccessRecordDao.class).clone();
        accessRecordConfig.initIdentityScope(type);

        optInsDao = new OptInsDao(optInsConfig, this);
        appSequenceDao = new AppSequenceDao(appSequenceConfig, this);
        accessRecordDao = new AccessRecordDao(accessRecordConfig, this);

        registerDao(OptIn.class, optInsDao );
        registerDao(AppSequence.class, appSequenceDao );
        registerDao(AccessRecord.class, accessRecordDao );
    }
    
    public OptInsDao getOptInsDao() {
        return optInsDao;
    }

    public AppSequenceDao getAppSequenceDao() {
        return appSequenceDao;
    }

    public AccessRecordDao getAccessRecordDao() {
        return accessRecordDao;
    }

}
