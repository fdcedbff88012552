/*
 * Lazily builds one shared database access object: it opens the writable SQLite file inside the
 * app's files directory through DatabaseUpgradeHelper, wraps it in a greenDAO master and session,
 * and keeps the four DAOs as public fields. Callers get the instance with get() and then run typed
 * queries for logs, recordings, messages and delayed messages, while a few methods query the raw
 * db handle directly. If the upgrade helper's MESSAGE_UPGRADE flag is set after opening, the flag
 * is cleared and every message's newtype is recomputed from its old type. getMessageNicknames
 * clears and refills the shared nicknameMap on each call.
 */
package com.miladex.model;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.text.format.DateUtils;

import com.miladex.base.MessageTypes;
import com.miladex.base.ResourceUtils;
import com.miladex.message.MessageTypeMapper;
import com.miladex.util.ErrorReporter;
import com.miladex.util.Logger;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.greenrobot.greendao.query.QueryBuilder;

public class DaoHelper {
    /**
     * The leading slash makes this a file placed directly inside the app's files directory.
     */
    private static final String _dbName = "/data-db3";

    /**
     * The first call opens the database and builds the DAOs; every later call returns that same
     * instance.
     */
    public static DaoHelper get() {
        if (_instance == null) {
            _instance = new DaoHelper();
        }
        return _instance;
    }

    public DaoMaster daoMaster;
    public DaoSession daoSession;
    public LogDao logDao;
    public RecordingDao recordingDao;
    public MessageDao messageDao;
    public MessageDelayDao messageDelayDao;
    public SQLiteDatabase db;
    /**
     * Each nickname maps to itself; getMessageNicknames rebuilds the map from the distinct
     * nicknames in the message table.
     */
    public HashMap<String, String> nicknameMap = new HashMap<String, String>();

    private static DaoHelper _instance;

    private DaoHelper() {
        init();
    }

    private void init() {
        String path = ResourceUtils.getContext().getFilesDir() + _dbName;
        DatabaseUpgradeHelper helper  = new DatabaseUpgradeHelper(ResourceUtils.getContext(), path);
        try {
            db = helper.getWritableDatabase();
        } catch (Exception e) {
            ErrorReporter.report(e);
        }
        daoMaster = new DaoMaster(db);
        daoSession = daoMaster.newSession();
        logDao = daoSession.getLogDao();
        recordingDao = daoSession.getRecordingDao();
        messageDao = daoSession.getMessageDao();
        messageDelayDao = daoSession.getMessageDelayDao();
        // The flag is read only after the DAOs exist, because updateMessage queries and updates
        // through messageDao; it is reset first so later instances skip the conversion.
        if (DatabaseUpgradeHelper.MESSAGE_UPGRADE) {
            DatabaseUpgradeHelper.MESSAGE_UPGRADE = false;
            updateMessage();
        }
    }

    public Long createLog(String s) {
        // The null id lets the table assign the key, and greenDAO's insert writes that key back
        // into the entity, which is what gets returned.
        Log log = new Log(null, s);
        logDao.insert(log);
        return log.getId();
    }

    public Long insertRecording(Recording recording) {
        try {
            recordingDao.insert(recording);
        } catch (Exception e) {
        }
        return recording.getId();
    }

    public void deleteAllLogs() {
        logDao.deleteAll();
    }

    public Cursor getLogCursor() {
        // The raw cursor holds every log column, newest row first by _id; the caller must close
        // it.
        return db.query(logDao.getTablename(), logDao.getAllColumns(), null, null, null, null, "_id DESC");
    }

    public List<Recording> getRecordingsByType(Integer type) {
        return recordingDao.queryBuilder ()
                .where (RecordingDao.Properties.Type.eq (type))
                .orderAsc (RecordingDao.Properties.Modifydate)
                .list();
    }

    public List<Recording> getRecordingsByTypeAndStatus(Integer type, int status) {
        // Both conditions must hold, and results come newest date first.
        return recordingDao.queryBuilder ()
                .where (RecordingDao.Properties.Type.eq (type),
                        RecordingDao.Properties.Status.eq (status))
                .orderDesc (RecordingDao.Properties.Date)
                .list();
    }

    public boolean recordingExist(String nickname, Date date) {
        QueryBuilder<Recording> qb = recordingDao.queryBuilder();
        qb.where (RecordingDao.Properties.Nickname.eq (nickname),
                RecordingDao.Properties.Date.eq (date));
        List<Recording> recordings = qb.list ();
        // True when at least one recording matches both the nickname and the exact date.
        return recordings.size() > 0;
    }

    public boolean recordingExist(String filename) {
        List<Recording> recordings = getRecording(filename);
        return recordings.size() > 0;
    }

    public List<Recording> getRecording(String filename) {
        QueryBuilder<Recording> qb = recordingDao.queryBuilder();
        qb.where (RecordingDao.Properties.Filename.eq (filename));
        return qb.list ();
    }

    public void deleteRecording(long recordingId) {
        recordingDao.deleteByKey(recordingId);
    }

    public void updateRecording(Recording recording) {
        recordingDao.update(recording);
    }

    public void updateRecording(String filename, int status, int uploadType) {
        List<Recording> recordings = recordingDao.queryBuilder ()
                .where (RecordingDao.Properties.Filename.eq (filename))
                .list();
        // No matching filename is a no-op; otherwise every match gets the same status and upload
        // type in a single transaction.
        if (recordings == null || recordings.isEmpty()) return;
        for (Recording r : recordings) {
            r.setStatus(status);
            r.setUploadtype(uploadType);
        }
        recordingDao.updateInTx(recordings);
    }

    public void clearUpload(Integer type) {
        List<Recording> recordings = recordingDao.queryBuilder ()
                .where (RecordingDao.Properties.Type.eq (type))
                .list();
        if (recordings == null || recordings.isEmpty()) return;
        for (Recording r : recordings) {
            // Resets every recording of the given type to status 0 and upload type -1.
            r.setStatus(0);
            r.setUploadtype(-1);
        }
        recordingDao.updateInTx(recordings);
    }

    public List<Message> getMessages() {
        return getMessages(null, null);
    }

    public List<Message> getMessages(String type, String nickname) {
        QueryBuilder<Message> qb = messageDao.queryBuilder();
        Logger.log("getMessages type: %s, nick: %s", type, nickname);

        // With both arguments null, all messages are returned; a type given alone must parse as an
        // integer, so "3" filters newtype = 3 and a non-numeric string makes Integer.valueOf throw
        // NumberFormatException.
        if (type != null || nickname != null) {
            if (nickname == null) {
                int t = Integer.valueOf(type);
                qb = qb.where(MessageDao.Properties.Newtype.eq(t));
            } else if (type == null) {
                qb = qb.where(MessageDao.Properties.Nickname.eq(nickname));
            } else {
                qb = qb.where(MessageDao.Properties.Newtype.eq(type),
                        MessageDao.Properties.Nickname.eq(nickname));
            }
        }
        // Newest message time first, whatever filter applied.
        qb.orderDesc(MessageDao.Properties.Time);
        return qb.list();
    }

    public Long insertMessage(Message message) {
        messageDao.insert(message);
        return message.getId();
    }

    public void deleteAllMessages() {
        messageDao.deleteAll();
    }

    public List<String> getMessageTypes() {
        String[] columns = new String[]{MessageDao.Properties.Newtype.columnName};
        // The distinct flag returns each newtype value once.
        Cursor c = db.query(true, messageDao.getTablename(), columns, null, null, null, null, null, null);
        List<String> result = new ArrayList<String>();
        // On an empty table moveToFirst leaves the cursor after the last row, so the loop is
        // skipped and an empty list comes back.
        c.moveToFirst();
        // stored type values are indexes into the known type names
        String[] types = MessageTypes.getTypes();
        int size = types.length;
        while (!c.isAfterLast()) {
            int type = c.getInt(0);
            // A stored value of 2 yields types[2]; negative values or values at or past the array
            // length are dropped.
            if (type >= 0 && type < size) {
                result.add(types[type]);
            }
            c.moveToNext();
        }
        c.close();
        return result;
    }

    public void updateMessage() {
        List<Message> messages = getMessages();
        if (messages == null || messages.size() == 0) return;
        for (Message message : messages) {
            // Each message is updated in its own statement, not in one transaction.
            message.setNewtype(MessageTypeMapper.convert(message.getType()));
            messageDao.update(message);
        }
    }

    public List<String> getMessageNicknames() {
        String[] columns = new String[]{MessageDao.Properties.Nickname.columnName};
        Cursor c = db.query(true, messageDao.getTablename(), columns, null, null, null, null, null, null);
        List<String> result = new ArrayList<String>();
        // The map is emptied first so nicknames no longer present in the table disappear from it.
        nicknameMap.clear();
        c.moveToFirst();
        while (!c.isAfterLast()) {
            String nick = c.getString(0);
            // Null nicknames are skipped, so they appear in neither the list nor the map.
            if (nick != null) {
                nicknameMap.put(nick, nick);
                result.add(nick);
            }
            c.moveToNext();
        }
        c.close();
        return result;
    }

    static public SQLiteDatabase getDataBase(String path) {
        try {
            // Opens a separate read-only handle that the caller owns and must close; null is
            // returned when SQLite cannot open the path.
            return SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY);
        } catch (SQLiteException sqle) {
            return null;
        }
    }

    public Long insertMessageDelay(MessageDelay delay) {
        messageDelayDao.insert(delay);
        return delay.getId();
    }

    public void clearTimeOutMessageDelay() {
        // removes delayed messages older than one day
        long timeout = System.currentTimeMillis() - DateUtils.DAY_IN_MILLIS;
        messageDelayDao.queryBuilder()
                .where(MessageDelayDao.Properties.Time.lt(timeout))
                .buildDelete().executeDeleteWithoutDetachingEntities();
    }

    public void clearMessageDelayByUser(String user) {
        messageDelayDao.queryBuilder()
                .where(MessageDelayDao.Properties.User.eq(user))
                .buildDelete().executeDeleteWithoutDetachingEntities();
    }

    public List<MessageDelay> getMessageDelay(String user) {
        QueryBuilder<MessageDelay> qb = messageDelayDao.queryBuilder()
                .where(MessageDelayDao.Properties.User.eq(user));
        Logger.log("getMessageDelay user: %s", user);
        // The user's delayed messages come newest time first.
        qb.orderDesc(MessageDelayDao.Properties.Time);
        return qb.list();
    }
}
