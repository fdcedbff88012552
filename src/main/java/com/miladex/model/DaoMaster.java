/*
 * Defines the greenDAO schema root: schema version 12, creating and dropping the four entity
 * tables, and registering the four DAO classes so their configs go into daoConfigMap. OpenHelper
 * subclasses open a database at that version and create the tables on first creation, and
 * DevOpenHelper upgrades by dropping and recreating everything. newSession hands the shared
 * database and config map to a new DaoSession.
 */
package com.miladex.model;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import org.greenrobot.greendao.AbstractDaoMaster;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseOpenHelper;
import org.greenrobot.greendao.database.StandardDatabase;
import org.greenrobot.greendao.identityscope.IdentityScopeType;

public class DaoMaster extends AbstractDaoMaster {
    /**
     * This number is passed to the open helpers, so raising it triggers onUpgrade on databases
     * created at a lower version.
     */
    public static final int SCHEMA_VERSION = 12;

    /** Creates underlying database table using DAOs. */
    public static void createAllTables(Database db, boolean ifNotExists) {
        // With ifNotExists false, SQLite's CREATE TABLE fails when a table already exists.
        MessageDao.createTable(db, ifNotExists);
        RecordingDao.createTable(db, ifNotExists);
        LogDao.createTable(db, ifNotExists);
        MessageDelayDao.createTable(db, ifNotExists);
    }
    
    /** Drops underlying database table using DAOs. */
    public static void dropAllTables(Database db, boolean ifExists) {
        MessageDao.dropTable(db, ifExists);
        RecordingDao.dropTable(db, ifExists);
        LogDao.dropTable(db, ifExists);
        MessageDelayDao.dropTable(db, ifExists);
    }

    public static DaoSession newDevSession(Context context, String name) {
        // Uses DevOpenHelper, so opening a database of an older version wipes all its data.
        Database db = new DevOpenHelper(context, name).getWritableDb();
        return new DaoMaster(db).newSession();
    }
    
    public static abstract class OpenHelper extends DatabaseOpenHelper {
        public OpenHelper(Context context, String name) {
            super(context, name, SCHEMA_VERSION);
        }

        public OpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
            super(context, name, factory, SCHEMA_VERSION);
        }

        @Override
        public void onCreate(Database db) {
            android.util.Log.i("greenDAO", "Creating tables for schema version " + SCHEMA_VERSION);
            // False is fine here because onCreate only runs on a newly created database.
            createAllTables(db, false);
        }
    }
    
    /** WARNING: Drops all tables on upgrade! */
    public static class DevOpenHelper extends OpenHelper {
        public DevOpenHelper(Context context, String name) {
            super(context, name);
        }

        public DevOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
            super(context, name, factory);
        }

        @Override
        public void onUpgrade(Database db, int oldVersion, int newVersion) {
            android.util.Log.i("greenDAO", "Upgrading schema from version " + oldVersion + " to " + newVersion + " by dropping all tables");
            dropAllTables(db, true);
            onCreate(db);
        }
    }

    public DaoMaster(SQLiteDatabase db) {
        // Wraps Android's SQLiteDatabase in greenDAO's Database interface.
        this(new StandardDatabase(db));
    }

    public DaoMaster(Database db) {
        super(db, SCHEMA_VERSION);
        // Each DAO must be registered before newSession, since DaoSession looks up every class in
        // daoConfigMap and calls clone on the result.
        registerDaoClass(MessageDao.class);
        registerDaoClass(RecordingDao.class);
        registerDaoClass(LogDao.class);
        registerDaoClass(MessageDelayDao.class);
    }

    @Override
    public DaoSession newSession() {
        // Session scope means loading the same key twice within one session returns the same
        // entity object.
        return new DaoSession(db, IdentityScopeType.Session, daoConfigMap);
    }

    @Override
    public DaoSession newSession(IdentityScopeType type) {
        return new DaoSession(db, type, daoConfigMap);
    }
    
}
