package sdk.adenda.data;

import android.database.sqlite.SQLiteDatabase;

import de.greenrobot.dao.g;
import de.greenrobot.dao.n;

import java.util.Map;

public class SdkDaoSession extends de.greenrobot.dao.c {

    private final g optInsIdentityScope;
    private final g appSequenceIdentityScope;
    private final g accessRecordIdentityScope;

    private final OptInsDao optInsDao;
    private final AppSequenceDao appSequenceDao;
    private final AccessRecordDao accessRecordDao;

    /**
     * The map must hold an entry for each of the three DAO classes. Map.get returns null for a
     * missing key, and the following call then throws NullPointerException.
     */
    public SdkDaoSession(SQLiteDatabase db, n type,
            Map<Class<? extends de.greenrobot.dao.a<?, ?>>, g> daoConfigMap) {
        super(db);

        optInsIdentityScope = daoConfigMap.get(OptInsDao.class).a();
        optInsIdentityScope.a(type);

        appSequenceIdentityScope = daoConfigMap.get(
                AppSequenceDao.class).a();
        appSequenceIdentityScope.a(type);

        accessRecordIdentityScope = daoConfigMap.get(
                AccessRecordDao.class).a();
        accessRecordIdentityScope.a(type);

        // Each DAO gets its own scope, so the three entity types never share one.
        optInsDao = new OptInsDao(optInsIdentityScope, this);
        appSequenceDao = new AppSequenceDao(appSequenceIdentityScope, this);
        accessRecordDao = new AccessRecordDao(accessRecordIdentityScope, this);

        // Binds each entity class to its DAO in this session.
        a(OptIn.class, optInsDao );
        a(AppSequence.class, appSequenceDao );
        a(AccessRecord.class, accessRecordDao );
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
