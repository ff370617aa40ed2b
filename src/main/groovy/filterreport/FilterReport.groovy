/*
 * Derives filter and grouping column lists from rows that subclasses supply through getData, whose
 * first row is the header. Filter columns default to the whole header minus restricted ones.
 * Assertions check every chosen column against the header.
 */
package filterreport

import fuzzycsv.FuzzyCSVTable

abstract class FilterReport {
    List<String> definedFilters = [], restrictedFilters = []
    private List<GroupBy> groups = []
    List<Filter> filters = []
    GroupBy groupBy

    Map<String, List<String>> getFilterData() {
        def data = getData()
        def filterHeaders = getFilterHeaders()
        def filterData = [:]

        for (filterHeader in filterHeaders) {
            // csv[1..-1] drops the header row, so a selected column ["city","A","B"] yields
            // ["A","B"].
            filterData[(filterHeader)] = FuzzyCSVTable.tbl(data).select(filterHeader).csv[1..-1]
        }

        filterData
    }

    List<String> getFilterHeaders() {
        def definedFilters = this.getDefinedFilters()
        def header = getHeader()
        if (!definedFilters) {
            definedFilters = header
        }
        def filterHeaders = (definedFilters - getRestrictedFilters())
        assert header.containsAll(filterHeaders)
        filterHeaders
    }

    List<String> getGroupSelectedHeaders() {
        def header = getHeader()
        def returnHeader
        if (groupBy?.selectColumns) {
            returnHeader = groupBy.selectColumns
        } else {
            returnHeader = header
        }

        if (groupBy?.omitColumns) {
            // -= builds a new list, leaving the header list unchanged.
            returnHeader -= groupBy.omitColumns
        }

        // selected columns must all exist in the header
        if (!(returnHeader.is(header))) {
            // Only a list that is no longer the header object itself is checked.
            assert header.containsAll(returnHeader)
        }

        returnHeader
    }

    List<String> getHeader() {
        def data = getData()
        if (!data) return []
        // Copying the first row lets callers subtract columns without altering the data.
        return new ArrayList<String>(data[0])
    }

    abstract List<List<String>> getData()

    abstract List<String> getFilterData(String filter)

    List<String> getGroups() {
        groups
    }

    void setGroups(List<GroupBy> groups) {
        this.groups = groups
    }
}
