/*
 * Stand-in for the fuzzycsv table library (not the real library): only the members this project
 * calls. A table is a List of rows; row 0 holds the column names.
 */
package fuzzycsv

class FuzzyCSV {

    static List<List> toCSV(List<Map> rows, String... columns) {
        List<String> header = columns ? columns as List : (rows ? rows[0].keySet().collect { it as String } : [])
        [header] + rows.collect { Map row -> header.collect { row[it] } }
    }

    static List<List> fullJoin(List<List> csv1, List<List> csv2, String... joinColumns) {
        List h1 = csv1[0], h2 = csv2[0]
        List extra = h2.findAll { !(it in h1) }
        List header = h1 + extra
        def key = { List header_, List row -> joinColumns.collect { row[header_.indexOf(it)] } }
        def matched = [] as Set
        List result = [header]
        csv1.tail().each { List row ->
            def rowKey = key(h1, row)
            def matches = csv2.tail().findAll { key(h2, it) == rowKey }
            matched.addAll(matches)
            if (matches) {
                matches.each { List other -> result << row + extra.collect { other[h2.indexOf(it)] } }
            } else {
                result << row + extra.collect { null }
            }
        }
        csv2.tail().findAll { !(it in matched) }.each { List other ->
            result << header.collect { h2.contains(it) ? other[h2.indexOf(it)] : null }
        }
        result
    }
}
