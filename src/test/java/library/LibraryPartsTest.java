/*
 * Checks the small library parts the app builds on. These are the coroutine context algebra
 * (lookup, removal, replacement and fold order), polymorphic keys, starting a coroutine,
 * null-first comparison, ContextHolder's listener calls, the fixed resource ids, and the
 * Room-backed waste record storage behind DataHandler. A new process is simulated before each
 * test, so each DataHandler call opens the database afresh. The last test shows that Room
 * validates the measurement table it finds against the schema it expects.
 */
package library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import app.context.ContextHolder;
import app.data.DataHandler;
import app.data.WasteRecord;
import app.resources.ResourceIds;

import comparison.ComparableUtils;

import coroutines.AbstractCoroutineElement;
import coroutines.AbstractCoroutineKey;
import coroutines.Continuation;
import coroutines.CoroutineContext;
import coroutines.EmptyCoroutineContext;
import coroutines.StartCoroutineKt;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standins.Host;

@RunWith(RobolectricTestRunner.class)
public class LibraryPartsTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Two separate anonymous keys: nothing but their identity tells them apart, so keyA and keyB
     * never match each other.
     */
    private final CoroutineContext.Key keyA = new CoroutineContext.Key() {};
    private final CoroutineContext.Key keyB = new CoroutineContext.Key() {};

    @Before
    public void newProcess() throws Exception {
        Host.newProcess();
    }

    private static CoroutineContext.Element element(CoroutineContext.Key key) {
        // Each call makes a new element, so two calls with one key give distinct elements that the
        // context still treats as the same slot.
        return new AbstractCoroutineElement(key) {};
    }

    private static String names(CoroutineContext context, CoroutineContext.Element... order) {
        List<CoroutineContext.Element> known = List.of(order);
        // Folds from "" and appends each visited element's index in the given order, or -1 for one
        // not given. "01" thus means a was visited first, then b.
        return (String) context.fold("", (sum, element) -> (String) sum + known.indexOf(element));
    }

    // coroutines
    @Test
    public void anElementIsAContextOfItself() {
        CoroutineContext.Element a = element(keyA);

        // Alone, an element acts as a one-entry context: get answers only its own key.
        assertSame(a, a.get(keyA));
        assertNull(a.get(keyB));
        assertEquals("0", names(a, a));
        // Removing its own key leaves the shared empty context, not a new object.
        assertSame(EmptyCoroutineContext.INSTANCE, a.minusKey(keyA));
        assertSame(a, a.minusKey(keyB));
        // Adding the empty context on either side gives back the same element instance.
        assertSame(a, a.plus(EmptyCoroutineContext.INSTANCE));
        assertSame(a, EmptyCoroutineContext.INSTANCE.plus(a));
    }

    @Test
    public void combinedContextsHoldEachKeyOnce() {
        CoroutineContext.Element a = element(keyA);
        CoroutineContext.Element b = element(keyB);
        CoroutineContext.Element newA = element(keyA);
        CoroutineContext ab = a.plus(b);

        assertSame(a, ab.get(keyA));
        assertSame(b, ab.get(keyB));
        assertEquals("01", names(ab, a, b));
        // Removing one key from a pair returns the remaining element itself, not a one-entry
        // wrapper.
        assertSame(b, ab.minusKey(keyA));
        assertSame(a, ab.minusKey(keyB));
        // Removing a key that is not there returns the very same combined instance.
        assertSame(ab, ab.minusKey(new CoroutineContext.Key() {}));
        // a later element replaces the one with its key
        CoroutineContext replaced = ab.plus(newA);
        assertSame(newA, replaced.get(keyA));
        // "12" means b comes before newA: replacement removes the old a and appends newA at the
        // end rather than in a's place.
        assertEquals("12", names(replaced, a, b, newA));
        // The same order results when newA arrives inside a nested plus.
        assertEquals("12", names(a.plus(b.plus(newA)), a, b, newA));
        assertSame(EmptyCoroutineContext.INSTANCE, ab.minusKey(keyA).minusKey(keyB));
    }

    @Test
    public void polymorphicKeysKnowTheirTopmostBase() {
        // Middle's cast function always gives null, while leaf's returns the element it is given.
        AbstractCoroutineKey middle = new AbstractCoroutineKey(keyA, element -> null) {};
        AbstractCoroutineKey leaf = new AbstractCoroutineKey(middle, element -> element) {};
        CoroutineContext.Element a = element(keyA);

        // Leaf counts as a sub-key of keyA, middle's base, and of itself, but not of middle. So
        // the check compares against the topmost base.
        assertTrue(leaf.isSubKeyOf(keyA));
        assertTrue(leaf.isSubKeyOf(leaf));
        assertFalse(leaf.isSubKeyOf(middle));
        // Each key casts with its own function: leaf returns the element, and middle gives null
        // even for an element under keyA.
        assertSame(a, leaf.tryCast(a));
        assertNull(middle.tryCast(a));
    }

    @Test
    public void nullParametersAreRefusedByName() {
        // The exception message names the parameter that was null.
        NullPointerException refused = assertThrows(NullPointerException.class, () -> element(null));
        assertTrue(refused.getMessage().contains("key"));
        assertThrows(NullPointerException.class, () -> EmptyCoroutineContext.INSTANCE.plus(null));
        assertThrows(NullPointerException.class, () -> new ContextHolder().addListener(null));
        assertThrows(NullPointerException.class, () -> new ContextHolder().attachContext(null));
    }

    @Test
    public void startCoroutineRunsTheBlockAndCompletesWithItsResult() {
        List<Object> results = new ArrayList<>();
        Continuation completion = new Continuation() {
            @Override
            public CoroutineContext getContext() {
                return EmptyCoroutineContext.INSTANCE;
            }

            @Override
            public void resumeWith(Object result) {
                results.add(result);
            }
        };

        // The block receives the receiver and the completion itself, so the comparison yields
        // true. Its return value reaches resumeWith unchanged and exactly once.
        StartCoroutineKt.startCoroutine((receiver, continuation) -> receiver + " " + (continuation == completion), "receiver", completion);

        assertEquals(List.of("receiver true"), results);
    }

    // comparison
    @Test
    public void comparisonPutsNullsFirst() {
        // Two nulls are equal, and a null sorts before any value with exactly -1 or 1.
        assertEquals(0, ComparableUtils.compare(null, null));
        assertEquals(-1, ComparableUtils.compare(null, "a"));
        assertEquals(1, ComparableUtils.compare("a", null));
        // Two non-null values compare by their own ordering; only the sign is fixed here.
        assertTrue(ComparableUtils.compare("a", "b") < 0);
    }

    // context holder
    @Test
    public void contextHolderTellsItsListeners() {
        ContextHolder holder = new ContextHolder();
        List<Context> told = new ArrayList<>();
        // A listener added before any context is attached is not called yet.
        holder.addListener(told::add);
        assertTrue(told.isEmpty());

        holder.attachContext(context);
        // Attaching calls every listener registered so far with the new context.
        assertEquals(List.of(context), told);
        holder.addListener(told::add);
        // A listener added after attaching is called at once with the current context.
        assertEquals(List.of(context, context), told);
        holder.clear();
        holder.addListener(told::add);
        // After clear the new listener is not called, so clear drops the context.
        assertEquals(2, told.size());
        holder.attachContext(context);
        // The listeners survive clear: attaching calls all three of them, so the list grows from 2
        // to 5.
        assertEquals(5, told.size());
    }

    // resource ids
    @Test
    public void resourceIdsKeepTheirValues() {
        // The constants are compared with exact values, so a changed id fails here.
        assertEquals(2131886637, ResourceIds.titleResId);
        assertEquals(2131886649, ResourceIds.messageResId);
        assertEquals(2131886650, ResourceIds.buttonResId);
    }

    // Room
    @Test
    public void wasteRecordsAreKeptInRoom() {
        DataHandler session = DataHandler.getInstance(context);
        // One object is inserted twice and changed in between, to show that each insert stores the
        // fields as they are at that call.
        WasteRecord record = new WasteRecord();
        record.deviceUid = 0xC0FFEE123456L;
        record.category = 11;
        record.weight = 300;
        record.timestamp = 1234;
        session.insertWasteRecord(record);
        record.personnel = "ann";
        record.reason = 2;
        session.insertWasteRecord(record);

        List<WasteRecord> records = session.getWasteRecords();
        assertEquals(2, records.size());
        assertEquals(0xC0FFEE123456L, (long) records.get(0).deviceUid);
        // The first row has no personnel, though the object carried one by the time of the second
        // insert.
        assertNull(records.get(0).personnel);
        assertEquals("ann", records.get(1).personnel);
        assertEquals(2, records.get(1).reason);
        // Uids are generated on insert and come out consecutive in insert order.
        assertEquals(records.get(0).uid + 1, records.get(1).uid);
        session.clearWasteRecords();
        assertEquals(0, session.getWasteRecordCount());
    }

    @Test
    public void theMeasurementTableIsCheckedAgainstItsSchema() throws Exception {
        // A database that is not empty makes Room check the tables it creates or finds.
        try (SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("database-platewaste"), null)) {
            // A table Room does not know makes the database non-empty before Room first opens it.
            db.execSQL("CREATE TABLE other (x INTEGER)");
        }
        // Room still opens this database and creates its own tables beside the foreign one, so the
        // count is 0.
        assertEquals(0, DataHandler.getInstance(context).getWasteRecordCount());

        // Drops the DataHandler, so the next getInstance opens the database again instead of
        // reusing the open one.
        Host.newProcess();
        context.deleteDatabase("database-platewaste");
        try (SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("database-platewaste"), null)) {
            // A measurement table with columns that differ from the schema Room expects.
            db.execSQL("CREATE TABLE measurement (uid INTEGER PRIMARY KEY, device_id REAL)");
        }
        // Room refuses the mismatched table on opening, and its message contains "Expected".
        IllegalStateException mismatch = assertThrows(IllegalStateException.class, () -> DataHandler.getInstance(context).getWasteRecordCount());
        assertTrue(mismatch.getMessage().contains("Expected"));
    }
}
