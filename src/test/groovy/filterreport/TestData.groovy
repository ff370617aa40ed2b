package filterreport

import groovy.sql.Sql

/**
 * Puts the rows a test needs into the schema's tables and removes them afterwards.
 */
class TestData {
    static Sql sql = ConsoleReportRunner.openSql()
    private static Set<String> tables = []

    static void insert(String table, List<Map> rows) {
        if (tables.add(table)) sql.execute("delete from $table".toString())
        rows.each { Map row ->
            sql.executeInsert("insert into $table (${row.keySet().join(',')}) values (${row.collect { '?' }.join(',')})".toString(), row.values() as List)
        }
    }

    static void clear() {
        tables.each { sql.execute("delete from $it".toString()) }
        tables.clear()
    }

    /** points water points of perPoint users each in one sub-county; answers(point) gives their answers */
    static List<Map> waterUsers(String district, String subCounty, int points, int perPoint, Closure<Map> answers) {
        (0..<points).collectMany { int point ->
            (0..<perPoint).collect { [_4district: district, _5subcounty: subCounty, _8uq1_8: "$subCounty $point".toString(), _6uq1_6: 'yes'] + answers(point) }
        }
    }

    static String csvOf(report) {
        def out = new ByteArrayOutputStream()
        report.toCsv(out)
        out.toString('UTF-8')
    }

    static String printed(Closure run) {
        def out = new ByteArrayOutputStream(), old = System.out
        System.out = new PrintStream(out, true, 'UTF-8')
        try { run() } finally { System.out = old }
        out.toString('UTF-8')
    }
}
