/*
 * Holds one DAO per entity type for a single session. The constructor clones each config
 * registered by the master, initialises an identity scope of the requested type on each clone,
 * builds the DAOs from those configs, and registers each DAO under its entity class. clear()
 * empties all four identity-scope caches.
 */
package com.miladex.model;

import java.util.Map;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.AbstractDaoSession;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.identityscope.IdentityScopeType;
import org.greenrobot.greendao.internal.DaoConfig;

public class DaoSession extends AbstractDaoSession {

    private final DaoConfig messageDaoConfig;
    private final DaoConfig recordingDaoConfig;
    private final DaoConfig logDaoConfig;
    private final DaoConfig messageDelayDaoConfig;

    private final MessageDao messageDao;
    private final RecordingDao recordingDao;
    private final LogDao logDao;
    private final MessageDelayDao messageDelayDao;

    public DaoSession(Database db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig>
            daoConfigMap) {
        super(db);

        // Cloning gives this session its own identity scope instead of sharing cached entities
        // with other sessions from the same master.
        messageDaoConfig = daoConfigMap.get(MessageDao.class).clone();
        messageDaoConfig.initIdentityScope(type);

        recordingDaoConfig = daoConfigMap.get(RecordingDao.class).clone();
        recordingDaoConfig.initIdentityScope(type);

        logDaoConfig = daoConfigMap.get(LogDao.class).clone();
        logDaoConfig.initIdentityScope(type);

        messageDelayDaoConfig = daoConfigMap.get(MessageDelayDao.class).clone();
        messageDelayDaoConfig.initIdentityScope(type);

        messageDao = new MessageDao(messageDaoConfig, this);
        recordingDao = new RecordingDao(recordingDaoConfig, this);
        logDao = new LogDao(logDaoConfig, this);
        messageDelayDao = new MessageDelayDao(messageDelayDaoConfig, this);

        // Registering by entity class lets the base session's generic operations pick the right
        // DAO for an entity.
        registerDao(Message.class, messageDao);
        registerDao(Recording.class, recordingDao);
        registerDao(Log.class, logDao);
        registerDao(MessageDelay.class, messageDelayDao);
    }
    
    public void clear() {
        // After clearing, the next loads read from the database and no longer return previously
        // cached objects.
        messageDaoConfig.clearIdentityScope();
        recordingDaoConfig.clearIdentityScope();
        logDaoConfig.clearIdentityScope();
        messageDelayDaoConfig.clearIdentityScope();
    }

    public MessageDao getMessageDao() {
        return messageDao;
    }

    public RecordingDao getRecordingDao() {
        return recordingDao;
    }

    public LogDao getLogDao() {
        return logDao;
    }

    public MessageDelayDao getMessageDelayDao() {
        return messageDelayDao;
    }

}
