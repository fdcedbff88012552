/*
 * Maps MessageDelay entities to the MESSAGE_DELAY table through greenDAO's AbstractDao. The column
 * order id, user, time fixes the property ordinals, the 1-based bind positions and the cursor
 * offsets alike. A column change therefore has to touch createTable, Properties, both bindValues
 * methods and both readEntity methods together.
 */
package com.miladex.model;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * DAO for table "MESSAGE_DELAY".
 */
public class MessageDelayDao extends AbstractDao<MessageDelay, Long> {

    /**
     * Listed in DatabaseUpgradeHelper.TABLES, so an upgrade keeps this table's rows.
     */
    public static final String TABLENAME = "MESSAGE_DELAY";

    /**
     * Properties of entity MessageDelay.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property User = new Property(1, String.class, "user", false, "USER");
        public final static Property Time = new Property(2, long.class, "time", false, "TIME");
    }

    public MessageDelayDao(DaoConfig config) {
        super(config);
    }

    public MessageDelayDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // TIME is NOT NULL and not the key, so an upgrade copies it with IFNULL(...,0) and writes
        // 0 where the old table had no TIME column. USER is nullable and copied only when present.
        db.execSQL("CREATE TABLE " + constraint + "\"MESSAGE_DELAY\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"USER\" TEXT," + // 1: user
                "\"TIME\" INTEGER NOT NULL );"); // 2: time
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"MESSAGE_DELAY\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, MessageDelay entity) {
        // A reused statement keeps its earlier bindings; clearing them lets an unset id or user go
        // in as NULL.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String user = entity.getUser();
        if (user != null) {
            stmt.bindString(2, user);
        }
        // time is always bound because a long cannot be null.
        stmt.bindLong(3, entity.getTime());
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, MessageDelay entity) {
        // Same binding for Android's SQLiteStatement as the overload above; the two must stay
        // identical.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String user = entity.getUser();
        if (user != null) {
            stmt.bindString(2, user);
        }
        stmt.bindLong(3, entity.getTime());
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public MessageDelay readEntity(Cursor cursor, int offset) {
        // Reads from offset so the columns can sit after others in the cursor, as in a joined
        // query. id and user become null when their column is NULL.
        MessageDelay entity = new MessageDelay( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // user
            cursor.getLong(offset + 2) // time
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, MessageDelay entity, int offset) {
        // Overwrites all three fields of the given entity, reading the same offsets as the
        // constructor form.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setUser(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setTime(cursor.getLong(offset + 2));
    }

    @Override
    protected final Long updateKeyAfterInsert(MessageDelay entity, long rowId) {
        // After an insert, the entity takes the row id SQLite assigned; with AUTOINCREMENT, that
        // id never repeats one of a deleted row.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(MessageDelay entity) {
        if (entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(MessageDelay entity) {
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }

}
