/*
 * Tests the SQL builders of TableFunctions and TableFunctionsRd2. Each builder turns a list of
 * indicator specs into a query, which is processed under a Kampala filter grouped by district and
 * sub-county and run against rows inserted through TestData. Some builders store base queries in
 * the map behind TableFunctions.cache, and other builders read them, so that map is emptied before
 * each test.
 */
package filterreport

import org.junit.After
import org.junit.Before
import org.junit.Test

import static filterreport.TableFunctions.ifTrue
import static filterreport.TestData.*
import static groovy.test.GroovyAssert.shouldFail

class TableFunctionsTest {
    /**
     * For indicator ep, _1 counts taps whose _38tcq2_9 is 'no' and _0 counts the rest, as the
     * expected 6 and 2 show.
     */
    static final List<Map> CLEAN = [[indicator: 'ep', _1_fx: ifTrue('tp._38tcq2_9', 'no'), _0_fx: ifTrue('tp._38tcq2_9')]]
    SqlFilterReport filter

    @Before
    void kampalaBySubCounty() {
        filter = new SqlFilterReport(filters: [new Filter('district', 'Kampala')], groupBy: new GroupBy('district, sub_county'))
        // The 'taps' table name reads district through the tp alias, and every other name uses the
        // bare column.
        filter.filterTableColumnMap = [district: [taps: 'tp._4district', '*': '_4district']]
        TableFunctions.cache.get().clear()
    }

    @After
    void clean() { clear() }

    /** 8 Kawempe taps of which 6 are clean, 7 clean Bardege taps in Gulu */
    private static List<Map> taps(String waterPointColumn) {
        (0..<8).collect { [_4district: 'Kampala', _5subcounty: 'Kawempe', (waterPointColumn): "K $it".toString(), _38tcq2_9: it < 6 ? 'no' : 'yes'] } +
                (0..<7).collect { [_4district: 'Gulu', _5subcounty: 'Bardege', (waterPointColumn): "B $it".toString(), _38tcq2_9: 'no'] }
    }

    @Test
    void tapIndicatorGivesTheShareOfCleanTapsUnderTheFilter() {
        insert('tripple_study_taps_and_committee_members_v1', taps('_8tq2_1'))
        def rows = sql.rows(TableFunctions.qTapIndicator(CLEAN).getProcessedSql(filter, 'taps'))
        // Kawempe has 6 clean taps of 8, giving 75.0; Gulu's taps fall outside the filter.
        assert rows.collect { [it.sub_county, it.i_ep_t, it.num_1_ep_t, it.num_0_ep_t] } == [['Kawempe', 75.0, 6, 2]]
        assert TableFunctions.cache.get()[TableFunctions.TP_KEY].contains('tp._5subcounty IS NOT NULL AND  #where#')
    }

    @Test
    void waterUserIndicatorRatesWaterPointsByTheCriteria() {
        // points 0-4 have 8 of 10 users who collect enough, points 5 and 6 have 2 of 10; Nakawa's points share their ids
        insert('tripple_study_water_users_v1', waterUsers('Kampala', 'Kawempe', 7, 8) { int point -> [_9uq1_9: 'tap', _20uq4_4: point < 5 ? 'yes' : 'no'] } +
                waterUsers('Kampala', 'Kawempe', 7, 2) { int point -> [_9uq1_9: 'tap', _20uq4_4: point < 5 ? 'no' : 'yes'] } +
                waterUsers('Kampala', 'Nakawa', 7, 10) { int point -> [_9uq1_9: 'tap', _20uq4_4: 'yes', _8uq1_8: "Kawempe $point".toString()] })
        def ids = [[indicator: 'qty', _1_fx: "_20uq4_4 = 'yes'", na_fx: "_20uq4_4 = 'dont_know'"]]
        // With min_true 0.6, points 0-4 (8 of 10 yes) pass and points 5 and 6 (2 of 10) do not.
        // Kawempe therefore gets 5 of 7 = 71.43, and Nakawa, where every user answers yes, gets
        // 100.
        def query = TableFunctions.qWuIndicator([min_true: 0.6, min_na: 0.2, min_size: 5], ids).getProcessedSql(filter, 'users')
        def rows = sql.rows(query)
        assert rows.collect { [it.sub_county, (it.i_qty_t as double).round(2), it.i_qty_ps] } == [['Kawempe', 71.43d, null], ['Nakawa', 100d, null]]
        assert rows[0].i_qty_all == rows[0].i_qty_t
    }

    @Test
    void overAllNeedsCachedBasesAndDistrictBuildersTakeIdLists() {
        // Without a tap base in the cache, this builder fails an assertion.
        assert shouldFail(AssertionError) { TableFunctions.qOverAllPs([_1_fx: '1', count: '1', indicator: 'x']) }.message.contains('tap base exists')
        def ids = [[indicator: 'x', _1_fx: '1', _0_fx: '0']]
        // forms 1-7 are Kampala's, 5 of them with a positive dq3_3
        insert('tripple_study_district_staff_v1', (1..8).collect { [openxdata_form_data_id: it, _4district: it < 8 ? 'Kampala' : 'Gulu'] })
        insert('_6district_planning', (1..8).collect { [openxdata_form_data_id: it, _6_1dq3_1: 'Kawempe', _6_3dq3_3: it < 6 ? 1 : 0] })
        def planned = [[indicator: 'x', _1_fx: 'dp._6_3dq3_3 > 0', _0_fx: 'dp._6_3dq3_3 = 0']]
        // Five of Kampala's seven forms have a positive _6_3dq3_3, giving 5/7 = 71.43; form 8
        // belongs to Gulu and is filtered out.
        def rows = sql.rows(TableFunctions.districtIndicator(planned).getProcessedSql(filter, 'staff'))
        assert rows.collect { [it.sub_county, (it.i_x_ as double).round(2)] } == [['Kawempe', 71.43d]]
        // With no matching rows this returns nothing, but the point-source base it caches still
        // names the v2 table.
        assert sql.rows(TableFunctions.districtScIndicator(ids).getProcessedSql(filter, 'sc')) == []
        assert TableFunctions.cache.get()[TableFunctions.PS_KEY].contains('sdi_point_sources_and_wuc_members_v2')
    }

    @Test
    void colAnyTestsTheColumns() {
        // Each column test is wrapped in ifnull(...,0) so that a null comparison counts as false,
        // and the tests are joined with or.
        assert TableFunctions.colAny("= 'yes'", 'a', 'b') == "ifnull(a = 'yes',0) or ifnull(b = 'yes',0)"
        assert TableFunctionsRd2.colAny("= 'yes'", 'a') == "ifnull(a = 'yes',0)"
    }

    @Test
    void mainsPrintATapQuery() {
        assert printed { TableFunctions.main() } =~ /(?s)i_ep_t.*AS _1_ep_t.*FROM tripple_study_taps_and_committee_members_v1 /
        assert printed { TableFunctionsRd2.main() } =~ /(?s)i_ep_t.*AS _1_ep_t.*FROM tripple_study_taps_and_committee_members_v2 /
    }

    @Test
    void roundTwoTapIndicatorReadsTheV2Tables() {
        // Round two keys water points by _7waterpoint_id and reads the v2 table, giving the same
        // 75.0.
        insert('tripple_study_taps_and_committee_members_v2', taps('_7waterpoint_id'))
        def rows = sql.rows(TableFunctionsRd2.qTapIndicator(CLEAN).getProcessedSql(filter, 'taps'))
        assert rows.collect { [it.sub_county, it.i_ep_t] } == [['Kawempe', 75.0]]
    }
}
