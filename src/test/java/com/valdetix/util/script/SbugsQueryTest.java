/*
 * Builds a small schema of wells, samples, events, dictionaries and analyses in one H2 database
 * for the whole class, then runs the canned SbugsQuery queries against it and compares each row as
 * a comma-joined string from TestSupport.rows. Other checks run one query against tables in a
 * named schema, switch the deepest-event depth with the use_sample_tops preference, inspect the
 * SQL text of the lithostrat query for project joins and quoting, and list the platforms each
 * query declares.
 */
package com.valdetix.util.script;

import static com.valdetix.TestSupport.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valdetix.TestSupport;
import com.valdetix.model3.db.DBType;
import com.valdetix.util.preferences.RegistryPreferencesHelper;

import java.sql.Statement;
import java.util.List;

import model3.SBdb;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class SbugsQueryTest {

    /**
     * Shared by all tests after the one-time setup, so no test may change its rows.
     */
    private static SBdb db;

    @BeforeAll
    static void wells() throws Exception {
        // Clearing preferences leaves use_sample_tops unset unless a test sets it.
        TestSupport.clearPreferences();
        db = TestSupport.h2(null);
        try (Statement s = db.getDatabase().createStatement()) {
            s.execute("CREATE TABLE wells (well_id INT, well_name VARCHAR(20), well_code VARCHAR(5), td DOUBLE)");
            s.execute("CREATE TABLE samples (samp_id INT, well_id INT, top_depth DOUBLE, base_depth DOUBLE)");
            s.execute("CREATE TABLE events (well_id INT, samp_id INT, ev_id INT, ev_type VARCHAR(3), interp_id INT)");
            s.execute("CREATE TABLE eventdic (ev_id INT, name VARCHAR(20))");
            s.execute("CREATE TABLE igd (top_id INT, base_id INT, upp_inf VARCHAR(10), low_inf VARCHAR(10))");
            s.execute("CREATE TABLE analy_hdr (analy_id INT, well_id INT, analyst INT, disc_id CHAR(1))");
            s.execute("CREATE TABLE userdef (user_id INT, abr VARCHAR(3), name VARCHAR(20))");
            s.execute("CREATE TABLE smpdtl (samp_id INT, well_id INT, analy_id INT, modified DATE)");
            s.execute("INSERT INTO wells VALUES (1, 'Alpha-1', 'A1', 1000), (2, 'Beta-1', 'B1', 500)");
            // Alpha-1 has total depth 1000 and sample bases at 975, 910 and 990; Beta-1 has one
            // sample at 110.
            s.execute("INSERT INTO samples VALUES (1, 1, 968, 975), (2, 1, 900, 910), (3, 1, 975, 990), (4, 2, 100, 110)");
            s.execute("INSERT INTO events VALUES (1, 1, 1, 'LO', 0), (1, 2, 2, 'FO', 0), (1, 3, 3, 'LCO', 0), (2, 4, 2, 'FO', 1)");
            s.execute("INSERT INTO eventdic VALUES (1, 'Ammonia'), (2, 'Bolivina'), (3, 'Cibicides')");
            s.execute("INSERT INTO igd VALUES (2, 3, 'Upper', 'Lower'), (2, 2, 'Shallow', 'Shallow')");
            s.execute("INSERT INTO analy_hdr VALUES (1, 1, 7, 'P'), (2, 2, 7, 'M')");
            s.execute("INSERT INTO userdef VALUES (7, 'JD', 'Jane')");
            s.execute("INSERT INTO smpdtl VALUES (1, 1, 1, DATE '2024-01-01'), (2, 1, 1, DATE '2024-06-01')");
        }
    }

    @Test
    void cannedQueriesReturnTheirRows() throws Exception {
        // The igd row (2, 3) supplies "Upper" and "Lower", and 910.0 and 990.0 are the base depths
        // of the Alpha-1 samples carrying events 2 and 3.
        assertEquals(List.of("Alpha-1,1000.0,Upper,Lower,910.0,990.0"),
                rows(db, SbugsQuery.getQuery_AgeFormationZoneNearTD().getQuery(db)));
        // The appended ORDER BY relies on the query using the alias s for samples; LO at 975 and
        // LCO at 990 are returned.
        assertEquals(List.of("Alpha-1,1000.0,LO,Ammonia,975.0", "Alpha-1,1000.0,LCO,Cibicides,990.0"),
                rows(db, SbugsQuery.getQuery_EventNearTD_M().getQuery(db) + " ORDER BY s.base_depth"));
        // Wrapping the query as a subselect picks out its Event column, which here holds only
        // Cibicides.
        assertEquals(List.of("Cibicides"), rows(db, "SELECT Event FROM (" + SbugsQuery.getQuery_EventNearTD_F().getQuery(db) + ")"));
        // With filter "A" the deepest depth for Alpha-1 is 990, the base of sample 3.
        assertEquals(List.of("Alpha-1,990.0"), rows(db, "SELECT Well_Name, DepthM FROM ("
                + SbugsQuery.getQuery_DeepestEvent().getQuery(db, "A") + ")"));
        // The last column reads 1 when the first argument is given and 2 when both are empty,
        // matching the two smpdtl rows for analysis 1.
        assertEquals(List.of("Alpha-1,A1,JD,Jane,1"), rows(db, SbugsQuery.getQuery_Analyses().getQuery(db, "2024-03-01", "")));
        assertEquals(List.of("Alpha-1,A1,JD,Jane,2"), rows(db, SbugsQuery.getQuery_Analyses().getQuery(db, "", "")));
        // "palynology" selects the analysis with disc_id 'P' and shows "Pal"; an unknown
        // discipline throws IllegalArgumentException.
        assertEquals(List.of("Alpha-1,A1,Pal"), rows(db, SbugsQuery.getQuery_All_Well_Analyses().getQuery(db, "palynology")));
        assertThrows(IllegalArgumentException.class, () -> SbugsQuery.getQuery_All_Well_Analyses().getQuery(db, "geology"));

        // A second database whose tables sit under the LAB schema; the same query built for it
        // still finds them, and its single sample gives 990.0 for both depths.
        SBdb lab = TestSupport.h2("LAB");
        try (Statement s = lab.getDatabase().createStatement()) {
            s.execute("CREATE TABLE lab.wells AS SELECT * FROM VALUES (1, 'Alpha-1', 1000.0) AS v(well_id, well_name, td)");
            s.execute("CREATE TABLE lab.samples AS SELECT * FROM VALUES (1, 1, 990.0) AS v(samp_id, well_id, base_depth)");
            s.execute("CREATE TABLE lab.igd AS SELECT * FROM VALUES (1, 1, 'Upper', 'Lower') AS v(top_id, base_id, upp_inf, low_inf)");
        }
        assertEquals(List.of("Alpha-1,1000.0,Upper,Lower,990.0,990.0"), rows(lab, SbugsQuery.getQuery_AgeFormationZoneNearTD().getQuery(lab)));
    }

    @Test
    void deepestEventReadsSampleTopsWhenSet() throws Exception {
        // With sample tops on, the deepest event is read at the top of sample 3, 975 instead of
        // 990; the finally block removes the setting for the other tests.
        RegistryPreferencesHelper.getPreferences().putBoolean("use_sample_tops", true);
        try {
            assertEquals(List.of("Alpha-1,975.0"), rows(db, "SELECT Well_Name, DepthM FROM ("
                    + SbugsQuery.getQuery_DeepestEvent().getQuery(db, "Alpha") + ")"));
            // A name with an apostrophe runs without an SQL error and returns no rows, so the
            // value is quoted in the generated SQL.
            assertEquals(List.of(), rows(db, SbugsQuery.getQuery_DeepestEvent().getQuery(db, "O'Brien")));
        } finally {
            RegistryPreferencesHelper.getPreferences().remove("use_sample_tops");
        }
    }

    @Test
    void lithostratJoinsProjectTablesOnlyForAProject() {
        // Without a project the SQL has no project tables or join; with one it adds sbwllst and
        // sbwlmb and doubles the apostrophe in the name.
        String all = SbugsQuery.getQuery_Lithostrat().getQuery(db, "Chalk");
        String project = SbugsQuery.getQuery_Lithostrat().getQuery(db, "Chalk", "North's");
        assertFalse(all.contains("sbwllst"));
        assertFalse(all.contains("wl.ID=wb.ID"));
        assertTrue(project.contains(", sbwllst wl, sbwlmb wb"));
        assertTrue(project.contains("wl.NAME='North''s'"));
    }

    @Test
    void queriesListTheirPlatforms() {
        // Seven queries, the first listing its label through toString.
        assertEquals(7, SbugsQuery.getAllQueries().size());
        assertEquals("Chronostrat/age at formation", SbugsQuery.getAllQueries().get(0).toString());
        assertTrue(SbugsQuery.getQuery_Lithostrat().supportsPlatform(DBType.ORACLE));
        assertFalse(SbugsQuery.getQuery_Lithostrat().supportsPlatform(DBType.H2));
        assertTrue(SbugsQuery.getQuery_EventNearTD_M().supportsPlatform(DBType.H2));
        assertTrue(SbugsQuery.getQuery_AgeFormationZoneNearTD().supportsPlatform(DBType.ACCESS));
    }
}
