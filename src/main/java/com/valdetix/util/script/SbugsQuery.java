/*
 * Supplies a fixed set of ready-made SQL report queries, each a private subclass held as one
 * shared instance that builds its SQL text fresh on each call. Callers get an instance from a
 * static getter or from getAllQueries, and show it by its description, since toString returns it.
 * They can check supportsPlatform against the connected database type, then call getQuery with the
 * connection and any string parameters. Every query asks the connection for table names through
 * DBTableName rather than writing them literally. Parameters that end up inside SQL string
 * literals have single quotes doubled first.
 */
package com.valdetix.util.script;

import com.valdetix.model3.Discipline;
import com.valdetix.model3.SystemPreferences;
import com.valdetix.model3.db.DBType;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import model3.ConnectionProvider;

import org.apache.commons.lang3.StringUtils;

/**
 * Represents a hard-coded SpecBugs query, with a description of what it does.
 *
 */
public abstract class SbugsQuery {

    /**
     * Human-readable label for the query; toString returns it, so anything that prints a query
     * shows this text.
     */
    public abstract String getDescription();

    /**
     * Obtains the query as an SQL string. Performs any necessary string
     * substitutions to fit the connected platform before returning.
     *
     * Parameters may be required, depending on the query.
     *
     *
     * @param db the connection, which may provide information to the query
     * @param params any parameters required by the query
     */
    public abstract String getQuery(ConnectionProvider db, String... params);

    /**
     * Obtains all {@link DBType}s on which this query performs as expected. Returns
     * an empty collection if there are no known constraints.
     *
     */
    Collection<DBType> getSupportedDBTypes() {
        // An empty set means no known constraint, which supportsPlatform reads as support for
        // every platform; subclasses override this to narrow it.
        return Collections.EMPTY_SET;
    }

    /**
     * Returns if this query can be run on the given {@link DBType}.
     *
     * If this returns false, {@link #getQuery(ConnectionProvider, String...)}
     * can still successfully return a query (subject to the presence of appropriate
     * parameters) but it is unlikely to succeed, or at least will operate
     * differently, overall.
     *
     *
     * @param type the type of the underlying database
     * @return true if the query performs as expected, false otherwise
     */
    public boolean supportsPlatform(DBType type) {
        // An empty collection counts as no restriction, so queries that don't override
        // getSupportedDBTypes report true for any type; otherwise membership decides, e.g. the
        // metre event query answers false for any type outside ACCESS, ORACLE and H2.
        Collection<DBType> supportedDBTypes = getSupportedDBTypes();
        return (supportedDBTypes.isEmpty())
                ? true
                : supportedDBTypes.contains(type);
    }

    @Override
    public String toString() {
        // Uses the description as the string form of the query.
        return getDescription();
    }

    /**
     * Returns all seven queries in this order, starting with the lithostrat one; List.of gives an
     * unmodifiable list. The fields it names are declared further down but are set by class
     * initialisation before any caller can run this method.
     */
    public static List<SbugsQuery> getAllQueries() {
        return List.of(
                QUERY_LITHOSTRAT,
                QUERY_TD,
                QUERY_EVENT_TD_M,
                QUERY_EVENT_TD_F,
                QUERY_DEEPEST_EVENT,
                QUERY_ANALYSES,
                QUERY_ALL_WELL_ANALYSES);
    }

    /**
     * Each query is one instance created when the class is initialised; the subclasses hold no
     * fields, so a single instance serves every caller.
     */
    private final static Query_AgeFormationZoneNearTD QUERY_TD =
          new Query_AgeFormationZoneNearTD();

    /**
     * Getters hand out the shared instance rather than a new one, so an instance from a getter is
     * the same object as the matching entry in getAllQueries.
     */
    public static SbugsQuery getQuery_AgeFormationZoneNearTD() {
        return QUERY_TD;
    }

    /**
     * Finds interval picks whose top or base sample lies within 30 below-TD metres, i.e. base
     * depth at or below TD minus 30; it takes no parameters.
     */
    private static class Query_AgeFormationZoneNearTD extends SbugsQuery {

        @Override
        public String getDescription() {
            return "Age/formation/zone within 30m of TD";
        }

        /**
         * Example: with TD 2500 the cutoff is 2470, so an interval whose top sample is at 2450 but
         * whose base sample is at 2480 still appears, because either end may meet the condition.
         */
        @Override
        public String getQuery(ConnectionProvider db, String... params) {
            // Four %s slots are filled in order: wells, igd, then samples twice. s1 and s2 are the
            // same samples table under two aliases, for the interval top and base.
            return ("SELECT w.well_name as Well_Name, w.td as TD, "
                  + "i.upp_inf AS Interval_Upper, i.low_inf AS Interval_Lower, "
                  + "s1.base_depth as Top_Depth, s2.base_depth as Base_Depth\n"
                  + "FROM %s w, %s i, %s s1, %s s2\n"
                  + "WHERE s1.well_id=w.well_id AND s2.well_id=w.well_id\n"
                  + "AND i.top_id=s1.samp_id and i.base_id=s2.samp_id\n"
                  + "AND (s1.base_depth >= w.td-30 "
                  + "or s2.base_depth >= w.td-30)")
                  .formatted(db.DBTableName("WELLS"), db.DBTableName("IGD"), db.DBTableName("SAMPLES"), db.DBTableName("SAMPLES"));
        }
    }

    private final static Query_EventNearTD_M QUERY_EVENT_TD_M =
          new Query_EventNearTD_M();

    public static SbugsQuery getQuery_EventNearTD_M() {
        return QUERY_EVENT_TD_M;
    }

    /**
     * Lists bioevents with their dictionary name and sample depth where the sample's base depth is
     * at or below TD minus 30; parameters are ignored.
     */
    private static class Query_EventNearTD_M extends SbugsQuery {

        @Override
        public String getDescription() {
            return "Bioevents within 30m of TD (base depth, metres)";
        }

        @Override
        public String getQuery(ConnectionProvider db, String... params) {
            // Example: with TD 3000, an event on a sample with base depth 2975 is listed (2975 ≥
            // 2970) and one at 2960 is not.
            return "SELECT w.well_name as Well_Name, w.td AS TD, "
                  + "e.ev_type AS EventType, ed.name AS Event, s.base_depth AS Depth \n"
                  + "FROM "
                  + db.DBTableName("wells") + " w, " + db.DBTableName("events") + " e, "
                  + db.DBTableName("eventdic") + " ed, " + db.DBTableName("samples") + " s \n"
                  + "WHERE w.well_id=e.well_id AND s.well_id=w.well_id AND e.samp_id=s.samp_id "
                  + "AND e.ev_id=ed.ev_id AND s.base_depth >= w.td-30 ";
        }

        @Override
        public Collection<DBType> getSupportedDBTypes() {
            // Limits this query to three platforms, so supportsPlatform is false for any other
            // DBType even though getQuery still builds the SQL.
            return Set.of(DBType.ACCESS, DBType.ORACLE, DBType.H2);
        }
    }

    private final static Query_EventNearTD_F QUERY_EVENT_TD_F =
          new Query_EventNearTD_F();

    public static SbugsQuery getQuery_EventNearTD_F() {
        return QUERY_EVENT_TD_F;
    }

    /**
     * Feet version of the near-TD event list: it filters on sample top depth rather than base and
     * widens the window to 30.48 m; parameters are ignored.
     */
    private static class Query_EventNearTD_F extends SbugsQuery {

        @Override
        public String getDescription() {
            return "Bioevents within 100ft of TD (top depth, feet)";
        }

        /**
         * Example: TD 3048 m is shown as 10000 ft, and a sample top at 3020 m passes (3020 ≥
         * 3017.52) and is shown as about 9908 ft.
         */
        @Override
        public String getQuery(ConnectionProvider db, String... params) {
            // Depths are divided by .3048 to turn metres into feet for display. The filter still
            // compares in metres, and 100 ft is 100 × 0.3048 = 30.48 m.
            return ("SELECT w.well_name as Well_Name, w.td/.3048 AS TD, e.ev_type AS EventType, "
                  + "ed.name AS Event, s.top_depth/.3048 AS Depth\n"
                  + "FROM %s w, %s e, %s ed, %s s\n"
                  + "WHERE w.well_id=e.well_id AND s.well_id=w.well_id AND e.samp_id=s.samp_id AND e.ev_id=ed.ev_id "
                  + "AND s.top_depth >= w.td-30.48")
                  .formatted(
                        db.DBTableName("WELLS"), db.DBTableName("EVENTS"), db.DBTableName("EVENTDIC"), db.DBTableName("SAMPLES"));
        }
    }

    private final static Query_DeepestEvent QUERY_DEEPEST_EVENT =
          new Query_DeepestEvent();

    public static SbugsQuery getQuery_DeepestEvent() {
        return QUERY_DEEPEST_EVENT;
    }

    /**
     * Finds, for wells whose name starts with params[0], the events in interpretation 0 that lie
     * at the deepest sample depth carrying any such event. At least one parameter is required,
     * since params[0] is read directly.
     */
    private static class Query_DeepestEvent extends SbugsQuery {

        @Override
        public String getDescription() {
            return "Deepest bioevent(s) in default version (by well selection)";
        }

        @Override
        public String getQuery(ConnectionProvider db, String... params) {
            // escape quotes for use inside the SQL literal
            String wellName = StringUtils.replace(params[0], "'", "''");

            // The depth column follows the sample-tops preference: top_depth when it is on,
            // base_depth otherwise. The same column feeds the MAX in the subquery and the join
            // back to it.
            String sampleDepthField = (SystemPreferences.getInstance().useSampleTops()
                  ? "top" : "base")
                  + "_depth";

            // The derived table ss holds each well's greatest depth among samples that carry an
            // interpretation-0 event; joining on that depth keeps every event found there, so ties
            // give several rows. The name filter is LIKE with a trailing %, so 'A-1' also matches
            // 'A-10'.
            return "SELECT w.well_name as Well_Name, w.td as TD, "
                  + "e.ev_type as EventType, ed.name AS Event, "
                  + "s." + sampleDepthField + "/0.3048 as DepthF,"
                  + sampleDepthField + " as DepthM\n"
                  + "FROM "
                  + db.DBTableName("wells") + " w, " + db.DBTableName("events") + " e, "
                  + db.DBTableName("eventdic") + " ed, " + db.DBTableName("samples") + " s \n"
                  + "INNER JOIN "
                  + "(SELECT e.well_id as well_id, max(s." + sampleDepthField + ") as maxd \n"
                  + "    FROM "
                  + db.DBTableName("samples") + " s, " + db.DBTableName("events") + " e \n"
                  + "    WHERE e.well_id=s.well_id and e.samp_id=s.samp_id and e.interp_id=0 \n"
                  + "    GROUP BY e.well_id ) ss "
                  + "ON s.well_id=ss.well_id AND s." + sampleDepthField + "=ss.maxd\n"
                  + "WHERE w.well_id=e.well_id "
                  + "AND s.well_id=w.well_id "
                  + "AND e.samp_id=s.samp_id "
                  + "AND e.ev_id=ed.ev_id "
                  + "AND e.interp_id=0 \n"
                  + "AND w.well_name like '" + wellName + "%'";
        }
    }

    private final static Query_Lithostrat QUERY_LITHOSTRAT =
          new Query_Lithostrat();

    public static SbugsQuery getQuery_Lithostrat() {
        return QUERY_LITHOSTRAT;
    }

    /**
     * Lists lithostratigraphic intervals (igd_type 3) that straddle the top depth of the unit
     * named in params[0], in each well. A second parameter, when given, limits the wells to those
     * that the sbwllst and sbwlmb tables link to that name.
     */
    private static class Query_Lithostrat extends SbugsQuery {

        @Override
        public String getDescription() {
            return "Chronostrat/age at formation";
        }

        @Override
        public String getQuery(ConnectionProvider db, String... params) {
            // escape quotes for use inside the SQL literals
            final String unitName = StringUtils.replace(params[0], "'", "''");
            // projectName stays null unless a second parameter is given; both the extra FROM
            // tables and the matching WHERE clause test it, so the two additions appear together
            // or not at all.
            String projectName = null;
            if (params.length > 1) {
                projectName = StringUtils.replace(params[1], "'", "''");
            }

            // nvl takes the base depth when present and otherwise the top depth, so each sample
            // gives one depth; the subqueries below use the same rule, so the comparisons line up.
            String sql = "SELECT ip.DESCRIP as Version,w.well_name,"
                  + "nvl(s1.base_depth,s1.top_depth) as top,"
                  + "nvl(s2.base_depth,s2.top_depth) as base,"
                  + "ic.upp_inf as InformalUpper, ic.low_inf as InformalLower,"
                  + "dc.u_age, dc.L_AGE, dc.NAME \n"
                  + "FROM " + db.DBTableName("samples")
                  + " s1, " + db.DBTableName("samples") + " s2, "
                  + db.DBTableName("igd_lstrat") + " ic, "
                  + db.DBTableName("wells") + " w, "
                  + db.DBTableName("igd_dict_lstrat") + " dc, "
                  + db.DBTableName("interp") + " ip ";

            if (projectName != null) {
                sql += ", "
                      + db.DBTableName("sbwllst") + " wl, "
                      + db.DBTableName("sbwlmb") + " wb ";
            }
            sql += "\nWHERE ic.igd_type=3 and ip.INTERP_ID=ic.INTERP_ID \n"
                  + "AND ic.TOP_ID=s1.SAMP_ID and ic.BASE_ID=s2.SAMP_ID ";
            if (projectName != null) {
                sql += "\nAND wl.ID=wb.ID and wl.NAME='" + projectName
                      + "' AND w.WELL_ID=wb.WELL_ID ";
            }
            // An interval is kept when its top is at or above, and its base is at or below, the
            // top depth of the named unit in the same well. For example, with the unit top at
            // 1200, an interval from 1150 to 1250 is kept but one from 1250 to 1300 is not.
            sql += "\nAND  s1.well_id=ic.well_id and s2.well_id=ic.well_id and ic.well_id=w.well_id  "
                  + "\nAND ic.UPP_ZONE(+)=dc.UNIT_ID "
                  + "\nAND nvl(s1.base_depth,s1.top_depth)<= "
                  + "(SELECT nvl(s3.base_depth,s3.top_depth) FROM "
                  + db.DBTableName("samples") + " s3, " + db.DBTableName("IGD_LSTRAT") + " il, "
                  + db.DBTableName("IGD_DICT_LSTRAT") + " d "
                  + "WHERE il.upp_zone=d.UNIT_ID "
                  + "\nAND d.name='" + unitName + "' "
                  + "AND il.well_id=w.WELL_ID AND s3.WELL_ID=il.WELL_ID AND s3.SAMP_ID=il.TOP_ID) "
                  + "AND nvl(s2.base_depth,s2.top_depth)>=(SELECT nvl(s3.base_depth,s3.top_depth) FROM "
                  + db.DBTableName("samples") + " s3, " + db.DBTableName("IGD_LSTRAT") + " il, "
                  + db.DBTableName("IGD_DICT_LSTRAT") + " d "
                  + "WHERE il.upp_zone=d.UNIT_ID "
                  + "\nAND d.name='" + unitName + "' "
                  + "and il.well_id=w.WELL_ID AND s3.WELL_ID=il.WELL_ID AND s3.SAMP_ID=il.TOP_ID ) "
                  + "\nORDER BY well_name, top, base";

            return sql;
        }

        @Override
        public Collection<DBType> getSupportedDBTypes() {
            // Oracle only, matching the nvl function and the (+) outer-join syntax the SQL uses.
            return Set.of(DBType.ORACLE);
        }
    }

    private final static Query_Analyses QUERY_ANALYSES =
          new Query_Analyses();

    public static SbugsQuery getQuery_Analyses() {
        return QUERY_ANALYSES;
    }

    /**
     * Counts analysed sample rows per well and analyst, optionally bounded by modification date.
     * params[0] and params[1] are the from and to bounds; both array entries must be present, but
     * either may be blank.
     */
    private static class Query_Analyses extends SbugsQuery {

        @Override
        public String getDescription() {
            return "Number of samples analysed, per well";
        }

        @Override
        public String getQuery(ConnectionProvider db, String... params) {
            // escape quotes for use inside the SQL literals
            final String dateFrom = StringUtils.replace(params[0], "'", "''");
            final String dateTo = StringUtils.replace(params[1], "'", "''");

            String sql = "SELECT w.well_name,w.well_code,u.abr,u.name,count(d.samp_id) as NAnalyses FROM\n "
                  + db.DBTableName("analy_hdr") + " h, "
                  + db.DBTableName("wells") + " w, "
                  + db.DBTableName("userdef") + " u, "
                  + db.DBTableName("smpdtl") + " d"
                  + " WHERE\n"
                  + " w.well_id=h.well_id and w.well_id=d.well_id and h.analyst=u.user_id "
                  + "and h.analy_id=d.analy_id";
            // A blank or whitespace-only bound adds no condition, so two blank parameters count
            // over all dates. When given, both bounds are inclusive and are written into the SQL
            // as string literals.
            if (!StringUtils.isBlank(dateFrom)) {
                sql += "\n and d.modified >= '" + dateFrom + "'";
            }
            if (!StringUtils.isBlank(dateTo)) {
                sql += "\n and d.modified <= '" + dateTo + "'";
            }
            // Grouping on the four selected descriptive columns gives one row per well and
            // analyst, sorted by well name and then the other columns.
            sql += "\n GROUP BY w.well_name,w.well_code,u.abr,u.name"
                  + "\nORDER BY  w.well_name,w.well_code,u.abr,u.name";
            return sql;

        }

    }

    private final static Query_All_Well_Analyses QUERY_ALL_WELL_ANALYSES =
          new Query_All_Well_Analyses();

    public static SbugsQuery getQuery_All_Well_Analyses() {
        return QUERY_ALL_WELL_ANALYSES;
    }

    /**
     * Lists each well that has at least one analysis header in the discipline parsed from
     * params[0], and labels every row with that discipline's abbreviation.
     */
    private static class Query_All_Well_Analyses extends SbugsQuery {

        @Override
        public String getDescription() {
            return "All wells with analyses in discipline";
        }

        @Override
        public String getQuery(ConnectionProvider db, String... params) {
            // The parsed discipline supplies both the constant Discipline column (its
            // abbreviation) and the disc_id filter (its getChar value). DISTINCT collapses several
            // headers for the same well into one row.
            final Discipline disc = Discipline.parseDisc(params[0]);
            String sql = "SELECT distinct w.well_name, w.well_code, '"
                  + disc.getAbr(false)
                  + "' AS Discipline FROM\n"
                  + db.DBTableName("analy_hdr") + " h, "
                  + db.DBTableName("wells") + " w "
                  + "\nWHERE w.well_id=h.well_id and h.disc_id='" + disc.getChar()
                  + "' \nORDER BY well_name";

            return sql;

        }

    }
}
