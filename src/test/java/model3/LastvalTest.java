/*
 * Checks that Lastval keeps one string per name in an H2 database and scopes it by schema. A
 * putString write is undone by doRollback, while a tryPutString write survives it.
 */
package model3;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.valdetix.TestSupport;

import org.junit.jupiter.api.Test;

class LastvalTest {

    @Test
    void remembersAValuePerName() throws Exception {
        SBdb db = TestSupport.h2(null);
        // A name that was never stored reads back as an empty string.
        assertEquals("", Lastval.getString(db, "JLISTFILE"));
        Lastval.putString(db, "JLISTFILE", "/tmp/a.txt");
        // A second put under the same name replaces the first.
        Lastval.putString(db, "JLISTFILE", "/tmp/b.txt");
        assertEquals("/tmp/b.txt", Lastval.getString(db, "JLISTFILE"));
        db.doRollback();
        assertEquals("", Lastval.getString(db, "JLISTFILE"));
        // Unlike putString, this write survives the following rollback.
        Lastval.tryPutString(db, "JLISTFILE", "/tmp/c.txt");
        db.doRollback();
        assertEquals("/tmp/c.txt", Lastval.getString(db, "JLISTFILE"));
    }

    @Test
    void tablesAreQualifiedWithTheSchema() throws Exception {
        SBdb db = TestSupport.h2("SB");
        // DBTableName puts the schema name and a dot in front of the table name.
        assertEquals("SB.lastval", db.DBTableName("lastval"));
        Lastval.tryPutString(db, "K", "v");
        assertEquals("v", Lastval.getString(db, "K"));
        // Same database with an empty schema, so its write under K leaves the SB row at v.
        SBdb other = new SBdb(db.getDatabase(), "");
        Lastval.tryPutString(other, "K", "w");
        assertEquals("v", Lastval.getString(db, "K"));
    }
}
