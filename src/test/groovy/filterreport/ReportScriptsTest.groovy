/*
 * Runs the report scripts end to end against the database. Each test inserts survey rows through
 * TestData and runs a script by one of three routes: the console runner answering from a scripted
 * reader, the two-step getShell protocol, or a script's own main or outer script. It then checks
 * numbers in the CSV or printed output. The two-step protocol first evaluates a script with
 * ACTION_GET_FILTERS to get its SqlFilterReport. It then sets filters or a grouping on that report
 * and evaluates the script again with ACTION_GET_REPORT and p_filter to get the report.
 */
package filterreport

import org.junit.After
import org.junit.Test

import static filterreport.TestData.*

class ReportScriptsTest {
    // These paths are relative to the working directory, so the tests expect to run from the
    // project root.
    static final File R1 = new File('src/main/groovy/filterreport/run/R1.groovy')
    static final File R3 = new File('src/main/groovy/filterreport/run/R3.groovy')
    static final Map HAPPY = [_17uq4_1: 'very_happy', _18uq4_2: 'happy', _19uq4_3: 'very_happy', _20uq4_4: 'yes', _21uq4_5: 'happy', _22uq4_6: 'rarely_or_never']
    static final Map UNHAPPY = [_17uq4_1: 'sad', _18uq4_2: 'sad', _19uq4_3: 'sad', _20uq4_4: 'no', _21uq4_5: 'sad', _22uq4_6: 'often']

    @After
    void clean() { clear() }

    // Kawempe has 56 happy users, and Nakawa has 40 of 56 (points 5 and 6 unhappy), which rounds
    // to 71. Kampala has 96 of 112, which rounds to 86. Bardege's rows reuse Kawempe's point ids.
    private static void satisfactionRows() {
        insert('tripple_study_water_users_v1', waterUsers('Kampala', 'Kawempe', 7, 8) { HAPPY } +
                waterUsers('Kampala', 'Nakawa', 7, 8) { int point -> point < 5 ? HAPPY : UNHAPPY } +
                waterUsers('Gulu', 'Bardege', 7, 8) { int point -> HAPPY + [_8uq1_8: "Kawempe $point".toString()] })
    }

    // Collapses runs of commas so that empty cells don't change the expected row text.
    private static List<String> lines(String csv) { csv.readLines()*.replaceAll(/,+/, ',') }

    @Test
    void consoleRunRefusesBadAnswersAndShowsTheDistrictReport() {
        satisfactionRows()
        // filter field: out of range, then district; value: a word, then Kampala; group: two, then District
        def answers = new BufferedReader(new StringReader('3\n0\nKampala\n1\n0,1\n0\n'))
        def report = null
        def out = printed { report = new ConsoleReportRunner(sql: sql, reader: answers).run(file: R3.path) }
        assert out.count('enter a valid number') == 2
        assert !answers.readLine()
        def rows = lines(csvOf(report))
        assert rows.containsAll(['Kawempe,100,100,100,100,100', 'Nakawa,71,71,71,71,71', 'KAMPALA,86,86,86,86,86'])
        assert !rows.any { it.startsWith('Bardege') || it.startsWith('GULU') }
    }

    @Test
    void r3NationalGivesDistrictRowsAndNationalRow() {
        satisfactionRows()
        SqlFilterReport filter = ConsoleReportRunner.getShell(SqlFilterReport.ACTION_GET_FILTERS, [sql: sql]).evaluate(R3)
        filter.filters << new Filter('district', 'Kampala')
        // groups[1] is R3's second grouping. Its expected rows include Gulu even though the filter
        // names Kampala, and NATIONAL is 152 happy of 168, about 90.5, shown as 90.
        filter.groupBy = filter.groups[1]
        def report = ConsoleReportRunner.getShell(SqlFilterReport.ACTION_GET_REPORT, [p_filter: filter, sql: sql]).evaluate(R3)
        // Keeps only rows that start with an upper-case name followed by numbers, dropping titles
        // and sub-county rows.
        def rows = lines(csvOf(report)).findAll { it ==~ /[A-Z]+(,\d+)+/ }
        assert rows == ['GULU,100,100,100,100,100', 'KAMPALA,86,86,86,86,86', 'NATIONAL,90,90,90,90,90']
    }

    @Test
    void r1SumsIncreasedMealsPerPeriodUnderTheFilter() {
        insert('snvstudy_community_food_security_v2', [[openxdata_form_data_id: 1, evaluation_period: '2015-Q1'], [openxdata_form_data_id: 2, evaluation_period: '2015-Q2']])
        // The Q1 total sums the two _3_meals rows, 5 + 7 = 12; the _2_meals row and the Q2 row are
        // left out.
        insert('hh_with_increased_meals', [[1, '_3_meals', 5], [1, '_3_meals', 7], [1, '_2_meals', 100], [2, '_3_meals', 11]].collect {
            [Parentid: it[0], hh_meals_increased_number_of_meals: it[1], no_dot_households_with_increased_meals: it[2]]
        })
        SqlFilterReport filter = ConsoleReportRunner.getShell(SqlFilterReport.ACTION_GET_FILTERS, [sql: sql]).evaluate(R1)
        assert filter.getFilterData('evaluation_period') == ['2015-Q1', '2015-Q2']
        filter.filters << new Filter('evaluation_period', ['2015-Q1'])
        def connections = { sql.firstRow("show status like 'Threads_connected'").Value as int }
        int before = connections()
        def report = ConsoleReportRunner.getShell(SqlFilterReport.ACTION_GET_REPORT, [p_filter: filter, sql: sql]).evaluate(R1)
        // Threads_connected is a MySQL status counter; polling it for up to about five seconds
        // checks that running the script leaves no extra connection open.
        assert (1..50).any { sleep 100; connections() <= before }
        def rows = lines(csvOf(report))
        assert rows.contains('2015-Q1,12.00') && !rows.any { it.startsWith('2015-Q2') }
    }

    @Test
    void r2PrintsOnePivotRowPerPeriod() {
        insert('snvstudy_school_gardens_v2', [[openxdata_form_data_id: 1, evaluation_period: '2015-Q1'], [openxdata_form_data_id: 2, evaluation_period: '2015-Q2']])
        // Expected pivot: Q1 P1 is 1+2+3 = 6 and P2 is 4+5+6 = 15; Q2 P1 adds both of its rows to
        // 27, and Q2 has no P2 row, so that cell prints null.
        insert('average_daily_attendance_per_month_girls', [[1, 'P1', 1, 2, 3], [1, 'P2', 4, 5, 6], [2, 'P1', 7, 8, 9], [2, 'P1', 1, 1, 1]].collect {
            [openxdata_form_data_id: it[0], attendence_class_girls: it[1], girls_in_month1: it[2], girls_in_month2: it[3], girls_in_month3: it[4]]
        })
        def table = printed { filterreport.run.R2.main() }.readLines().findAll { it.contains(' | ') }*.split(/\s*\|\s*/)*.toList()*.collect { it.trim() }
        assert table == [['period', 'P1', 'P2'], ['2015-Q1', '6', '15'], ['2015-Q2', '27', 'null']]
    }

    @Test
    void r4ExampleShowsTheJoinedSubCounties() {
        Map enough = [_11uq2_2: 1, _12uq3_1: 1, _13uq3_2: 0, _14uq3_3: 0], few = enough + [_12uq3_1: 0], dontKnow = enough + [_12uq3_1: 'dont_know']
        Closure<Map> point = { int p, Map answers -> answers + [_8uq1_8: "WP $p".toString()] }
        // Six Kawempe tap rows fill _21tq3_1 to _25tq3_5, the first three with 50 and the rest
        // with 90; the Nakawa point-source rows fill _24psq3_1 to _28psq3_5 with 40.
        insert('tripple_study_taps_and_committee_members_v1', (0..<6).collect { [_5subcounty: 'Kawempe'] + (21..25).collectEntries { n -> ["_${n}tq3_${n - 20}".toString(), it < 3 ? 50 : 90] } })
        insert('sdi_point_sources_and_wuc_members_v1', (0..<6).collect { [_5subcounty: 'Nakawa'] + (24..28).collectEntries { n -> ["_${n}psq3_${n - 23}".toString(), 40] } })
        // Kawempe: points 0-4 have 6 users who collect 20 lppd, point 5 has 4, points 6 and 7 have 4 dont_know (N.A.);
        // Nakawa's points, none reaching 20 lppd, share their ids
        insert('tripple_study_water_users_v1', waterUsers('Kampala', 'Kawempe', 8, 2) { point(it, enough) } +
                waterUsers('Kampala', 'Kawempe', 8, 2) { point(it, it < 6 ? enough : dontKnow) } +
                waterUsers('Kampala', 'Kawempe', 8, 2) { point(it, it < 5 ? enough : it == 5 ? few : dontKnow) } +
                waterUsers('Kampala', 'Nakawa', 7, 6) { point(it, few) })
        // The example script calls openSql itself rather than sharing this test's sql.
        def report = new GroovyShell().evaluate(new File('examples/R4Example.groovy'))
        def rows = csvOf(report).readLines()
        assert rows.contains('Kawempe,50.00,,83.333') && rows.contains('Nakawa,,100.00,0.00')
    }
}
