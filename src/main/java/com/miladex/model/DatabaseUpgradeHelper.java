package com.miladex.model;

import android.content.Context;
import android.database.Cursor;

import org.greenrobot.greendao.database.Database;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Opens the database at the absolute path DaoHelper gives. A new database gets the current schema;
 * an older one is upgraded table by table: the rows are copied into the current table in the
 * columns both versions have, so only columns the current schema dropped are lost.
 */
public class DatabaseUpgradeHelper extends DaoMaster.OpenHelper {

    /**
     * Set by an upgrade whose message rows came without a newtype column. DaoHelper then
     * recomputes newtype from type for every message and clears the flag.
     */
    public static boolean MESSAGE_UPGRADE = false;

    private static final String[] TABLES = {MessageDao.TABLENAME, RecordingDao.TABLENAME,
            LogDao.TABLENAME, MessageDelayDao.TABLENAME};

    private static final String OLD_SUFFIX = "_OLD";

    public DatabaseUpgradeHelper(Context context, String path) {
        super(context, path);
    }

    @Override
    public void onUpgrade(Database db, int oldVersion, int newVersion) {
        android.util.Log.i("greenDAO", "Upgrading schema from version " + oldVersion + " to " + newVersion + " keeping rows");
        Map<String, Boolean> oldMessageColumns = getColumns(db, MessageDao.TABLENAME);
        if (!oldMessageColumns.isEmpty()
                && !oldMessageColumns.containsKey(MessageDao.Properties.Newtype.columnName.toUpperCase(Locale.US))) {
            MESSAGE_UPGRADE = true;
        }
        // The old tables are set aside, the current ones created, then the rows copied back.
        List<String> kept = new ArrayList<String>();
        for (String table : TABLES) {
            if (!getColumns(db, table).isEmpty()) {
                db.execSQL("ALTER TABLE \"" + table + "\" RENAME TO \"" + table + OLD_SUFFIX + "\"");
                kept.add(table);
            }
        }
        DaoMaster.createAllTables(db, false);
        for (String table : kept) {
            copyRows(db, table);
        }
    }

    /**
     * Copies every row of the set-aside table into the current one, in the columns both have. A
     * current NOT NULL column gets 0 where the old table lacks it or holds null; a missing key
     * column is assigned anew.
     */
    private static void copyRows(Database db, String table) {
        String oldTable = table + OLD_SUFFIX;
        Map<String, Boolean> oldColumns = getColumns(db, oldTable);
        Map<String, Boolean> newColumns = getColumns(db, table);
        StringBuilder names = new StringBuilder();
        StringBuilder values = new StringBuilder();
        List<Object> args = new ArrayList<Object>();
        for (Map.Entry<String, Boolean> column : newColumns.entrySet()) {
            String name = "\"" + column.getKey() + "\"";
            boolean required = column.getValue();
            String value;
            if (oldColumns.containsKey(column.getKey())) {
                value = required ? "IFNULL(" + name + ",?)" : name;
            } else if (required) {
                value = "?";
            } else {
                continue;
            }
            if (required) {
                args.add(0);
            }
            names.append(names.length() == 0 ? "" : ",").append(name);
            values.append(values.length() == 0 ? "" : ",").append(value);
        }
        if (names.length() > 0) {
            db.execSQL("INSERT INTO \"" + table + "\" (" + names + ") SELECT " + values
                    + " FROM \"" + oldTable + "\"", args.toArray());
        }
        db.execSQL("DROP TABLE \"" + oldTable + "\"");
    }

    /**
     * The table's column names (upper case, in table order), each mapped to true when it is NOT
     * NULL and not the key. Empty when the table does not exist.
     */
    private static Map<String, Boolean> getColumns(Database db, String table) {
        Map<String, Boolean> columns = new LinkedHashMap<String, Boolean>();
        Cursor c = db.rawQuery("PRAGMA table_info(\"" + table + "\")", null);
        try {
            int nameIndex = c.getColumnIndex("name");
            int notNullIndex = c.getColumnIndex("notnull");
            int pkIndex = c.getColumnIndex("pk");
            while (c.moveToNext()) {
                boolean required = c.getInt(notNullIndex) != 0 && c.getInt(pkIndex) == 0;
                columns.put(c.getString(nameIndex).toUpperCase(Locale.US), required);
            }
        } finally {
            c.close();
        }
        return columns;
    }
}
