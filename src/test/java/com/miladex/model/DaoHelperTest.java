/*
 * Exercises DaoHelper against a real SQLite file under Robolectric, inserting recordings, logs,
 * messages and delayed messages and reading them back to check filtering, ordering, status updates
 * and cleanup. Before each test the process-wide instance is cleared by reflection and its file is
 * deleted, so DaoHelper.get() builds a new helper on an empty database. The upgrade tests first
 * write a version 11 file by hand, so the same get() has to migrate that file while keeping its
 * rows.
 */
package com.miladex.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.miladex.base.MessageTypes;
import com.miladex.base.ResourceUtils;
import com.miladex.message.MessageTypeMapper;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DaoHelperTest {

    /**
     * One day in milliseconds, 86,400,000; the L suffix makes the last multiplication a long one.
     */
    private static final long DAY = 24 * 3600 * 1000L;

    /** The helper is a process-wide singleton: each test opens its own app's database anew. */
    @Before
    public void openFreshHelper() throws Exception {
        // The private static _instance field is read and then nulled through reflection.
        Field field = DaoHelper.class.getDeclaredField("_instance");
        field.setAccessible(true);
        DaoHelper old = (DaoHelper) field.get(null);
        // The old helper's connection is closed before the field is cleared, because nothing
        // refers to it afterwards.
        if (old != null && old.db != null) old.db.close();
        field.set(null, null);
        // With the file gone, the next get() creates the schema from nothing; the upgrade tests
        // place their own old file here before calling it.
        SQLiteDatabase.deleteDatabase(dbFile());
    }

    private static File dbFile() {
        // The upgrade tests write rows at this path and then expect get() to return them, so the
        // path has to match the one DaoHelper opens.
        return new File(ResourceUtils.getContext().getFilesDir() + "/data-db3");
    }

    private static Recording recording(String filename, String nickname, long date, Integer type, int status) {
        // The null id lets the insert assign one, which insertRecording returns; type and status
        // are the two fields the queries below filter on.
        return new Recording(null, filename, nickname, new Date(date), new Date(-date), type, status, 1, 10L, 5L);
    }

    private static List<String> filenames(List<Recording> recordings) {
        List<String> names = new ArrayList<String>();
        for (Recording r : recordings) names.add(r.getFilename());
        return names;
    }

    private static List<Long> times(List<Message> messages) {
        List<Long> result = new ArrayList<Long>();
        for (Message m : messages) result.add(m.getTime());
        return result;
    }

    @Test
    public void uploadOfARecordingGoesThroughTheStore() {
        DaoHelper dao = DaoHelper.get();
        Long id = dao.insertRecording(recording("/rec/a.mp4", "cam", 1000, 1, 0));
        // The row is matched by filename, and the update sets status 2 and upload type 1, as the
        // next two checks show.
        dao.updateRecording("/rec/a.mp4", 2, 1);

        List<Recording> pending = dao.getRecordingsByTypeAndStatus(1, 2);
        assertEquals(Arrays.asList("/rec/a.mp4"), filenames(pending));
        Recording loaded = dao.recordingDao.load(String.valueOf(id));
        assertEquals(1, loaded.getUploadtype());

        // clearUpload(1) is expected to reset the row to status 0 and upload type -1.
        dao.clearUpload(1);
        // Clearing the session drops the entities it has cached, so the load below reads the row
        // as stored instead of returning the object already in memory.
        dao.daoSession.clear();
        Recording cleared = dao.recordingDao.load(id);
        assertEquals(0, cleared.getStatus());
        assertEquals(-1, cleared.getUploadtype());
    }

    @Test
    public void recordingQueriesFilterAndOrder() {
        DaoHelper dao = DaoHelper.get();
        // modify dates are the negated dates, so ascending modify date is descending date
        dao.insertRecording(recording("old", "cam", 1000, 1, 2));
        dao.insertRecording(recording("new", "cam", 3000, 1, 2));
        dao.insertRecording(recording("failed", "cam", 2000, 1, 1));
        Long other = dao.insertRecording(recording("other", "door", 4000, 2, 2));

        // Type 1 keeps all three cam rows whatever their status, while "other" has type 2. Dates
        // of 3000, 2000 and 1000 give the order new, failed, old.
        assertEquals(Arrays.asList("new", "failed", "old"), filenames(dao.getRecordingsByType(1)));
        // Status 2 drops "failed", which was stored with status 1.
        assertEquals(Arrays.asList("new", "old"), filenames(dao.getRecordingsByTypeAndStatus(1, 2)));
        // With a date, the match needs nickname and date together: "door" was stored at 4000, and
        // "cam" never was.
        assertTrue(dao.recordingExist("door", new Date(4000)));
        assertFalse(dao.recordingExist("cam", new Date(4000)));
        // The one-argument form matches the filename.
        assertTrue(dao.recordingExist("other"));

        // Deletion takes the id that insertRecording returned.
        dao.deleteRecording(other);
        assertFalse(dao.recordingExist("other"));
    }

    @Test
    public void logsComeNewestFirst() {
        DaoHelper dao = DaoHelper.get();
        dao.createLog("first");
        dao.createLog("second");
        Cursor c = dao.getLogCursor();
        c.moveToFirst();
        // Column 1 is read as the text, and the later log "second" comes back first, so the cursor
        // is ordered newest first.
        assertEquals("second", c.getString(1));
        c.close();
    }

    @Test
    public void messagesFilterByTypeNicknameBothOrNone() {
        DaoHelper dao = DaoHelper.get();
        // The third argument is the type the filters use and the last one is the time, which
        // orders the results newest first.
        dao.insertMessage(new Message(null, 0, 3, "anna", 100));
        dao.insertMessage(new Message(null, 0, 16, "anna", 300));
        dao.insertMessage(new Message(null, 0, 3, "ben", 200));
        dao.insertMessage(new Message(null, 0, 99, "ben", 400));

        assertEquals(Arrays.asList(400L, 300L, 200L, 100L), times(dao.getMessages()));
        // The type filter is passed as a string, and null leaves that field unfiltered; the four
        // rows give times 400, 300, 200 and 100.
        assertEquals(Arrays.asList(200L, 100L), times(dao.getMessages("3", null)));
        assertEquals(Arrays.asList(300L, 100L), times(dao.getMessages(null, "anna")));
        // With both filters set, only ben's type-3 row at 200 matches.
        assertEquals(Arrays.asList(200L), times(dao.getMessages("3", "ben")));

        // The four rows carry types 3, 16, 3 and 99, yet the list holds two names, those for 3 and
        // 16: the duplicate collapses and 99 adds no entry.
        List<String> types = dao.getMessageTypes();
        assertEquals(2, types.size());
        assertTrue(types.contains(MessageTypes.getTypes()[3]));
        assertTrue(types.contains(MessageTypes.getTypes()[16]));
        // The four rows have two distinct nicknames, anna and ben.
        assertEquals(2, dao.getMessageNicknames().size());
    }

    @Test
    public void delayedMessagesByUserAndOneDayCut() {
        DaoHelper dao = DaoHelper.get();
        long now = System.currentTimeMillis();
        // These times straddle the one-day cut: one is a minute older than a day, one is a minute
        // newer, and one is now.
        dao.insertMessageDelay(new MessageDelay(null, "anna", now - DAY - 60000));
        dao.insertMessageDelay(new MessageDelay(null, "anna", now - DAY + 60000));
        dao.insertMessageDelay(new MessageDelay(null, "anna", now));
        dao.insertMessageDelay(new MessageDelay(null, "ben", now));

        List<MessageDelay> anna = dao.getMessageDelay("anna");
        assertEquals(3, anna.size());
        // Entries come back newest first, so the one at now leads.
        assertEquals(now, anna.get(0).getTime());

        // Only the entry older than a day goes, which leaves anna with 2.
        dao.clearTimeOutMessageDelay();
        assertEquals(2, dao.getMessageDelay("anna").size());
        dao.clearMessageDelayByUser("anna");
        assertEquals(0, dao.getMessageDelay("anna").size());
        // Clearing by user leaves ben's entry untouched.
        assertEquals(1, dao.getMessageDelay("ben").size());
    }

    @Test
    public void upgradeKeepsRowsAndRecomputesNewtype() {
        // This old MESSAGE table has no NEWTYPE column, so opening it must add one and fill it
        // from TYPE through MessageTypeMapper.convert.
        writeOldDatabase("CREATE TABLE MESSAGE (_id INTEGER PRIMARY KEY, TYPE INTEGER, NICKNAME TEXT, TIME INTEGER)");
        DaoHelper dao = DaoHelper.get();

        // The flag is expected to read false once get() has opened and migrated the file.
        assertFalse(DatabaseUpgradeHelper.MESSAGE_UPGRADE);
        List<Message> messages = dao.getMessages();
        assertEquals(2, messages.size());
        // Messages come back newest first: anna's row (time 200, type 3) before ben's (time 100,
        // type 9).
        assertEquals(MessageTypeMapper.convert(3), messages.get(0).getNewtype());
        assertEquals(MessageTypeMapper.convert(9), messages.get(1).getNewtype());
        assertEquals("ben", messages.get(1).getNickname());
        // The RECORDING row survives the upgrade as well.
        assertTrue(dao.recordingExist("/rec/old.mp4"));
    }

    @Test
    public void upgradeOfMessagesWithNewtypeKeepsIt() {
        // Here NEWTYPE already exists with a default of 7, so the upgrade must keep the stored 7
        // instead of recomputing it from TYPE.
        writeOldDatabase("CREATE TABLE MESSAGE (_id INTEGER PRIMARY KEY, TYPE INTEGER, NEWTYPE INTEGER DEFAULT 7, NICKNAME TEXT, TIME INTEGER)");
        DaoHelper dao = DaoHelper.get();

        assertEquals(7, dao.getMessages().get(0).getNewtype());
    }

    /** A version 11 database: the given MESSAGE table with two rows, and a RECORDING table. */
    private static void writeOldDatabase(String createMessage) {
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(dbFile(), null);
        old.execSQL(createMessage);
        old.execSQL("INSERT INTO MESSAGE (TYPE, NICKNAME, TIME) VALUES (?, ?, ?)", new Object[]{9, "ben", 100});
        old.execSQL("INSERT INTO MESSAGE (TYPE, NICKNAME, TIME) VALUES (?, ?, ?)", new Object[]{3, "anna", 200});
        old.execSQL("CREATE TABLE RECORDING (_id INTEGER PRIMARY KEY, FILENAME TEXT, STATUS INTEGER)");
        old.execSQL("INSERT INTO RECORDING (FILENAME, STATUS) VALUES (?, ?)", new Object[]{"/rec/old.mp4", 2});
        // The file is stamped as version 11 so that get() opens it as an older schema and runs its
        // upgrade; the close lets the helper open the file itself.
        old.setVersion(11);
        old.close();
    }
}
