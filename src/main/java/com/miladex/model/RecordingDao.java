/*
 * Maps Recording entities to the RECORDING table for greenDAO's AbstractDao, and adds a lookup by
 * a key given as text. Ten columns run in one order, id through duration, which fixes the property
 * ordinals, the bind positions (ordinal + 1) and the cursor offsets. A change to the columns must
 * touch createTable, Properties, both bindValues methods and both readEntity methods alike. Dates
 * are stored as INTEGER milliseconds via Date.getTime() and rebuilt with new Date(long).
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
 * DAO for table "RECORDING".
 */
public class RecordingDao extends AbstractDao<Recording, Long> {

    /**
     * DatabaseUpgradeHelper names this table in TABLES, so its rows survive a schema upgrade.
     */
    public static final String TABLENAME = "RECORDING";

    /**
     * Properties of entity Recording.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Filename = new Property(1, String.class, "filename", false, "FILENAME");
        public final static Property Nickname = new Property(2, String.class, "nickname", false, "NICKNAME");
        /**
         * A Date property over an INTEGER column: the value held is milliseconds, not text.
         */
        public final static Property Date = new Property(3, java.util.Date.class, "date", false, "DATE");
        public final static Property Modifydate = new Property(4, java.util.Date.class, "modifydate", false, "MODIFYDATE");
        public final static Property Type = new Property(5, Integer.class, "type", false, "TYPE");
        public final static Property Status = new Property(6, int.class, "status", false, "STATUS");
        public final static Property Uploadtype = new Property(7, int.class, "uploadtype", false, "UPLOADTYPE");
        public final static Property Size = new Property(8, long.class, "size", false, "SIZE");
        public final static Property Duration = new Property(9, Long.class, "duration", false, "DURATION");
    }

    public RecordingDao(DaoConfig config) {
        super(config);
    }

    public RecordingDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // Besides the key, STATUS, UPLOADTYPE and SIZE are the only NOT NULL columns, so an
        // upgrade copies them with IFNULL(...,0) or sets them to 0 when missing. The nullable
        // columns are carried over only if the old table has them.
        db.execSQL("CREATE TABLE " + constraint + "\"RECORDING\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"FILENAME\" TEXT," + // 1: filename
                "\"NICKNAME\" TEXT," + // 2: nickname
                "\"DATE\" INTEGER," + // 3: date
                "\"MODIFYDATE\" INTEGER," + // 4: modifydate
                "\"TYPE\" INTEGER," + // 5: type
                "\"STATUS\" INTEGER NOT NULL ," + // 6: status
                "\"UPLOADTYPE\" INTEGER NOT NULL ," + // 7: uploadtype
                "\"SIZE\" INTEGER NOT NULL ," + // 8: size
                "\"DURATION\" INTEGER);"); // 9: duration
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"RECORDING\"";
        db.execSQL(sql);
    }

    /**
     * Loads by a key given as text, as recording events carry it; the text is the decimal row id.
     */
    public Recording load(String key) {
        // Long.valueOf parses decimal text, so "42" loads the row with _id 42, and a missing row
        // gives null from load. Text that is not a number, or null, throws NumberFormatException
        // before any query runs.
        return load(Long.valueOf(key));
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, Recording entity) {
        // Statements are reused across entities; clearing first makes every field skipped below
        // for being null go in as NULL instead of the last entity's value.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String filename = entity.getFilename();
        if (filename != null) {
            stmt.bindString(2, filename);
        }

        String nickname = entity.getNickname();
        if (nickname != null) {
            stmt.bindString(3, nickname);
        }

        java.util.Date date = entity.getDate();
        if (date != null) {
            // Stored as getTime() milliseconds, which readEntity turns back into an equal Date.
            stmt.bindLong(4, date.getTime());
        }

        java.util.Date modifydate = entity.getModifydate();
        if (modifydate != null) {
            stmt.bindLong(5, modifydate.getTime());
        }

        Integer type = entity.getType();
        if (type != null) {
            stmt.bindLong(6, type);
        }
        // status, uploadtype and size are primitives and are bound every time, matching their NOT
        // NULL columns.
        stmt.bindLong(7, entity.getStatus());
        stmt.bindLong(8, entity.getUploadtype());
        stmt.bindLong(9, entity.getSize());

        Long duration = entity.getDuration();
        if (duration != null) {
            stmt.bindLong(10, duration);
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, Recording entity) {
        // Same binding as the DatabaseStatement overload, for Android's SQLiteStatement; the two
        // must stay alike.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String filename = entity.getFilename();
        if (filename != null) {
            stmt.bindString(2, filename);
        }

        String nickname = entity.getNickname();
        if (nickname != null) {
            stmt.bindString(3, nickname);
        }

        java.util.Date date = entity.getDate();
        if (date != null) {
            stmt.bindLong(4, date.getTime());
        }

        java.util.Date modifydate = entity.getModifydate();
        if (modifydate != null) {
            stmt.bindLong(5, modifydate.getTime());
        }

        Integer type = entity.getType();
        if (type != null) {
            stmt.bindLong(6, type);
        }
        stmt.bindLong(7, entity.getStatus());
        stmt.bindLong(8, entity.getUploadtype());
        stmt.bindLong(9, entity.getSize());

        Long duration = entity.getDuration();
        if (duration != null) {
            stmt.bindLong(10, duration);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public Recording readEntity(Cursor cursor, int offset) {
        // offset lets this entity's columns start partway through the cursor row. Each nullable
        // column is tested with isNull first, so a NULL date, type or duration comes back as null.
        Recording entity = new Recording( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // filename
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // nickname
            cursor.isNull(offset + 3) ? null : new java.util.Date(cursor.getLong(offset + 3)), // date
            cursor.isNull(offset + 4) ? null : new java.util.Date(cursor.getLong(offset + 4)), // modifydate
            cursor.isNull(offset + 5) ? null : cursor.getInt(offset + 5), // type
            cursor.getInt(offset + 6), // status
            cursor.getInt(offset + 7), // uploadtype
            cursor.getLong(offset + 8), // size
            cursor.isNull(offset + 9) ? null : cursor.getLong(offset + 9) // duration
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, Recording entity, int offset) {
        // Fills an existing Recording from the same offsets as the constructor form, replacing
        // every field including the id.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setFilename(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setNickname(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setDate(cursor.isNull(offset + 3) ? null : new java.util.Date(cursor.getLong(offset + 3)));
        entity.setModifydate(cursor.isNull(offset + 4) ? null : new java.util.Date(cursor.getLong(offset + 4)));
        entity.setType(cursor.isNull(offset + 5) ? null : cursor.getInt(offset + 5));
        entity.setStatus(cursor.getInt(offset + 6));
        entity.setUploadtype(cursor.getInt(offset + 7));
        entity.setSize(cursor.getLong(offset + 8));
        entity.setDuration(cursor.isNull(offset + 9) ? null : cursor.getLong(offset + 9));
    }

    @Override
    protected final Long updateKeyAfterInsert(Recording entity, long rowId) {
        // Stores the row id SQLite assigned, so a Recording inserted with a null id holds its key
        // afterwards.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(Recording entity) {
        if (entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(Recording entity) {
        // greenDAO's save() picks update or insert by this, so a recording without an id counts as
        // not yet stored.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }

}
