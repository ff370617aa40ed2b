/*
 * Tests the SDI report templates. Each test starts from users and point-source rows for Kampala
 * and Gulu, plus a filter on Kampala grouped by district and sub-county. It runs joinData or the
 * SDITemplateV2 data builders on a spec of queries, whose results are expected to be full-joined
 * on the spec's primary column. It then builds a template from that data and renders it.
 */
package filterreport

import csvgraphs.CSVGraph
import fuzzycsv.RecordFx
import org.junit.After
import org.junit.Before
import org.junit.Test

import static filterreport.TestData.*
import static groovy.test.GroovyAssert.shouldFail

class SDITemplateTest {
    static final String USERS = 'select _4district as district, _5subcounty as sub_county, count(*) as users from tripple_study_water_users_v1 where 1 and #where# #groupby#'
    static final String POINTS = 'select _4district as district, _5subcounty as sub_county, count(*) as points from sdi_point_sources_and_wuc_members_v1 where 1 and #where# #groupby#'
    SqlFilterReport filter

    @Before
    void rows() {
        // Users: Kawempe 3, Nakawa 2, Laroo 4. Points: one each for Kawempe, Kisenyi and Laroo.
        insert('tripple_study_water_users_v1', waterUsers('Kampala', 'Kawempe', 1, 3) { [:] } + waterUsers('Kampala', 'Nakawa', 1, 2) { [:] } + waterUsers('Gulu', 'Laroo', 1, 4) { [:] })
        insert('sdi_point_sources_and_wuc_members_v1', [[_4district: 'Kampala', _5subcounty: 'Kawempe'], [_4district: 'Kampala', _5subcounty: 'Kisenyi'], [_4district: 'Gulu', _5subcounty: 'Laroo']])
        filter = new SqlFilterReport(filters: [new Filter('district', 'Kampala')], groupBy: new GroupBy('district, sub_county'))
        filter.filterTableColumnMap = [district: ['*': '_4district']]
    }

    @After
    void clean() { clear() }

    /**
     * The spec joins on sub_county, and extra entries such as functions go into the users query's
     * entry only.
     */
    private static Map queries(Map more = [:]) {
        [primaryColumn: 'sub_county', queryColumns: [[query: USERS, columns: ['users']] + more, [query: POINTS, columns: ['points']]]]
    }

    @Test
    void joinDataFullJoinsTheQueriesAndGetGraphBuildsTheReport() {
        def data = SDITemplate.joinData(sql, filter, queries(functions: [RecordFx.fn('twice') { it.users * 2 }]))
        // Laroo is filtered out. Kisenyi has points but no users, so it comes last with nulls, and
        // twice is null there as well.
        assert data.csv == [['sub_county', 'users', 'twice', 'points'], ['Kawempe', 3, 6, 1], ['Nakawa', 2, 4, null], ['Kisenyi', null, null, 1]]
        def template = new SDITemplate(indicator: 'Coverage', indicatorDescription: 'users and points', filter: filter, allData: data,
                g: new CSVGraph('Coverage', 'http://reports.example', 'none.png', data.csv), psColumns: ['points'], tapColumns: ['twice'], overAllColumns: ['users'])
        def report = csvOf(template.graph.report)
        assert report.contains('KAMPALA') && report.contains('Nakawa') && template.psGraph.csv == [['sub_county', 'points'], ['Kawempe', 1], ['Nakawa', null], ['Kisenyi', 1]]
    }

    @Test
    void subCountyDataGivesSubCountyRowsThenDistrictRows() {
        def data = SDITemplateV2.dataForSubCounty(sql, filter, queries())
        // Sub-county names get an S/C prefix, then one district total follows: users 3+2 = 5 and
        // points 1+1 = 2, with the null skipped.
        assert data.csv == [['sub_county', 'users', 'points'], ['S/C Kawempe', 3, 1], ['S/C Nakawa', 2, null], ['S/C Kisenyi', null, 1], ['DST KAMPALA', 5, 2]]
    }

    @Test
    void districtDataGivesDistrictRowsThenOneNationalRow() {
        filter.groupBy = new GroupBy('district')
        // Grouped by district, the rows include GULU even though the filter names Kampala;
        // NATIONAL adds them up to 9 users and 3 points.
        assert SDITemplateV2.dataForDistrict(sql, filter, queries()).csv == [['district', 'users', 'points'], ['GULU', 4, 1], ['KAMPALA', 5, 2], ['NATIONAL', 9, 3]]
        filter.groupBy = new GroupBy('district')
        def perDistrict = [primaryColumn: 'district', queryColumns: [[query: 'select distinct _4district as district from tripple_study_water_users_v1 where 1 and #where# #groupby#']]]
        // This spec is expected to fail an assertion whose message mentions one record.
        assert shouldFail(AssertionError) { SDITemplateV2.dataForDistrict(sql, filter, perDistrict) }.message.contains('one record')
    }

    @Test
    void v2GraphBuildsTheIndicatorAndSubIndicatorCharts() {
        def data = SDITemplateV2.dataForSubCounty(sql, filter, queries())
        def template = new SDITemplateV2(_labelMap: [users: 'Users', points: 'Points'], _allData: data, _filter: filter,
                l3i: [name: 'Coverage', desc: 'users reached', gTitle: 'Coverage chart'], colsL3i: ['users'],
                l4is: [[desc: 'points in use']], graphsL4i: [[cols: ['points'], gTitle: 'Points chart']])
        def report = csvOf(template.graph.report)
        assert report.contains('KAMPALA DISTRICT(DST)') && report.contains('DST KAMPALA') && template.l3ig.csv[0] == ['sub_county', 'users']
        // A template without a label map fails an assertion before anything is built.
        assert shouldFail(AssertionError) { new SDITemplateV2().graph }.message.contains('label map')
    }
}
