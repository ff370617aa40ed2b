/*
 * Checks the filtering model: how Filter and GroupBy render as SQL text, how SqlFilterReport fills
 * the #where#, #groupby# and ##name## markers of a query, how it reads filter values per table
 * from the database, and how a FilterReport subclass derives its headers from its first data row.
 * The database tests fill tables through TestData, and clean empties those tables after every
 * test.
 */
package filterreport

import org.junit.After
import org.junit.Test

import static filterreport.TestData.*
import static groovy.test.GroovyAssert.shouldFail

class FilterTest {

    @After
    void clean() { clear() }

    private static SqlFilterReport waterReport() {
        def report = new SqlFilterReport(sql: sql, definedFilters: ['district', 'sub_county'],
                tableNames: ['tripple_study_water_users_v1', 'sdi_point_sources_and_wuc_members_v1'])
        // The '*' key maps district to _4district in any table, while sub_county has a column only
        // for the two named tables; any other table keeps the bare filter name, as the 'other'
        // case below expects.
        report.filterTableColumnMap = [district: ['*': '_4district'], sub_county: ['tripple_study_water_users_v1': '_5subcounty', 'sdi_point_sources_and_wuc_members_v1': 'sdi_point_sources_and_wuc_members_v1._5subcounty']]
        report
    }

    @Test
    void filterRendersAsSqlAndGroupByReplacesPlaceHolders() {
        assert new Filter('district', ['Gulu', 'Lira']).toString() == "district in ('Gulu','Lira')"
        // A list value always renders as an in list, here ignoring the '>' operator; null stays
        // bare and numbers go unquoted.
        assert new Filter('size', '>', [null, 3, 4]).toString() == 'size in (null,3,4)'
        assert new Filter('age', '>', 5).toString() == 'age > 5'
        assert new Filter('district', 'Gulu').toString() == "district = 'Gulu'"
        def query = 'select * from t where ##scope## and ##size##'
        // With no placeholder map every ##name## turns into (true); with a map only the named ones
        // are replaced and the rest are left as they are.
        assert new GroupBy('district').replacePlaceHolders(query) == 'select * from t where (true) and (true)'
        assert new GroupBy(placeholders: [scope: 'd = 1']).replacePlaceHolders(query) == 'select * from t where d = 1 and ##size##'
    }

    @Test
    void processedSqlFillsOrRemovesWhereAndGroupBy() {
        def report = waterReport()
        def template = 'select * from t where 1 and #where# and ##scope## #groupby#'
        // With no filters and no group-by, the expected text keeps a single (true) and drops the
        // group-by marker entirely.
        assert report.getProcessedSql(template) == 'select * from t where 1 and (true)'
        report.filters << new Filter('district', 'Gulu') << new Filter('sub_county', ['Laroo'])
        // The expected SQL takes scope from the first group and size from the second, whose clause
        // differs from the chosen one only by a trailing space.
        report.groups = [new GroupBy(groupByClause: 'district', placeholders: [scope: 'a = 1']), new GroupBy(groupByClause: 'district ', placeholders: [size: 'b = 2'])]
        report.groupBy = new GroupBy(groupByClause: 'district')
        assert report.getProcessedSql(template + ' ##size##') ==
                "select * from t where 1 and (district = 'Gulu' and sub_county in ('Laroo')) and a = 1 group by district b = 2"
        assert 'where #where#'.getProcessedSql(report, 'sdi_point_sources_and_wuc_members_v1') == "where (_4district = 'Gulu' and sdi_point_sources_and_wuc_members_v1._5subcounty in ('Laroo'))"
        assert 'where #where#'.getProcessedSql(report, 'other') == "where (_4district = 'Gulu' and sub_county in ('Laroo'))"
    }

    @Test
    void filterDataComesFromEveryTableUnderTheFilters() {
        insert('tripple_study_water_users_v1', waterUsers('Gulu', 'Laroo', 1, 2) { [:] } + waterUsers('Gulu', 'Bardege', 1, 1) { [:] } + waterUsers('Lira', 'Adyel', 1, 1) { [:] })
        insert('sdi_point_sources_and_wuc_members_v1', [[_4district: 'Gulu', _5subcounty: 'Pece'], [_4district: 'Lira', _5subcounty: 'Ojwina']])
        def report = waterReport()
        // Values are distinct within each table but repeat across tables: Gulu and Lira from the
        // users table, then again from the point sources table.
        assert report.getFilterData('district') == ['Gulu', 'Lira', 'Gulu', 'Lira']
        report.filters << new Filter('district', 'Gulu')
        // Earlier filters narrow later fields: under district Gulu, Adyel and Ojwina drop out.
        assert report.getFilterData('sub_county') == ['Bardege', 'Laroo', 'Pece']
        assert report.getFilterDataAsJSON('sub_county') == '["Bardege","Laroo","Pece"]'
        assert report.getFiltersAsJSON() == '["district","sub_county"]'
        assert sql.csv('select _5subcounty as sc, _4district as d from sdi_point_sources_and_wuc_members_v1 order by sc').csv == [['sc', 'd'], ['Ojwina', 'Lira'], ['Pece', 'Gulu']]
        report.filters.clear()
        report.filters << new Filter('district', 'Kasese')
        assert report.getFilterData('sub_county') == []
    }

    @Test
    void removeAllFromDropsTheFieldAndTheFieldsAfterIt() {
        def report = waterReport()
        def district = new Filter('district', 'Gulu'), subCounty = new Filter('sub_county', 'Laroo')
        report.filters.addAll([district, subCounty])
        // Removes the named field and every filter after it, and returns the removed ones in
        // order.
        assert report.removeAllFrom('sub_county') == [subCounty] && report.filters == [district]
        report.filters << subCounty
        assert report.removeAllFrom('district') == [district, subCounty] && !report.filters
        assert shouldFail(IllegalArgumentException) { report.removeAllFrom('parish') }.message.contains('parish')
    }

    @Test
    void filterReportSubclassGivesHeadersAndColumnData() {
        def report = new FilterReport() {
            List<List<String>> getData() { [['district', 'sub_county', 'users'], ['Gulu', 'Laroo', '3'], ['Lira', 'Adyel', '5']] }

            List<String> getFilterData(String filter) { [] }
        }
        // The header is the first data row, and with no definedFilters every header column is a
        // filter header.
        assert report.header == ['district', 'sub_county', 'users']
        assert report.filterHeaders == ['district', 'sub_county', 'users']
        report.restrictedFilters = ['users']
        // Restricted columns are left out of filterData, and each value arrives as a one-item
        // list.
        assert report.filterData == [district: [['Gulu'], ['Lira']], sub_county: [['Laroo'], ['Adyel']]]
        report.definedFilters = ['sub_county', 'users']
        assert report.filterHeaders == ['sub_county']
        assert report.groupSelectedHeaders == ['district', 'sub_county', 'users']
        report.groupBy = new GroupBy(selectColumns: ['sub_county', 'users'], omitColumns: ['users'])
        assert report.groupSelectedHeaders == ['sub_county']
        report.groupBy = new GroupBy(omitColumns: ['users'])
        assert report.groupSelectedHeaders == ['district', 'sub_county']
        report.groupBy = new GroupBy(selectColumns: ['parish'])
        // Naming a column the header lacks fails an assertion, both for select columns and for
        // defined filters.
        shouldFail(AssertionError) { report.groupSelectedHeaders }
        report.definedFilters = ['parish']
        shouldFail(AssertionError) { report.filterHeaders }
    }
}
