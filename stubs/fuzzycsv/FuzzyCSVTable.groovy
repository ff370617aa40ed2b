/*
 * Stand-in for the fuzzycsv table library (not the real library): only the members this project
 * calls. csv is the table itself, row 0 the header; every change shows in it.
 */
package fuzzycsv

class FuzzyCSVTable {
    List<List> csv

    static FuzzyCSVTable tbl(List csv) {
        new FuzzyCSVTable(csv: csv)
    }

    String columnName(int index) {
        csv[0][index]
    }

    FuzzyCSVTable select(String... columns) {
        List indexes = columns.collect { csv[0].indexOf(it) }
        tbl([columns as List] + csv.tail().collect { List row -> indexes.collect { it < 0 ? null : row[it] } })
    }

    FuzzyCSVTable mergeByAppending(FuzzyCSVTable other) {
        tbl(csv + other.csv.tail())
    }

    FuzzyCSVTable fullJoin(other, String... joinColumns) {
        tbl(FuzzyCSV.fullJoin(csv, other instanceof FuzzyCSVTable ? other.csv : other as List, joinColumns))
    }

    FuzzyCSVTable addColumn(RecordFx fx) {
        csv.tail().each { List row -> row << fx.getValue(csv[0], row) }
        csv[0] << fx.name
        this
    }

    FuzzyCSVTable transform(String column, RecordFx fx) {
        int index = csv[0].indexOf(column)
        csv.tail().each { List row -> row[index] = fx.getValue(csv[0], row) }
        this
    }

    FuzzyCSVTable transpose(String headerColumn, String valueColumn, String... keyColumns) {
        List header = csv[0]
        def value = { List row, String column -> row[header.indexOf(column)] }
        List newColumns = csv.tail().collect { value(it, headerColumn) }.unique()
        Map<List, Map> byKey = [:]
        csv.tail().each { List row ->
            byKey.get(keyColumns.collect { value(row, it) }, [:])[value(row, headerColumn)] = value(row, valueColumn)
        }
        tbl([(keyColumns as List) + newColumns] + byKey.collect { key, cells -> key + newColumns.collect { cells[it] } })
    }

    String toString() {
        List widths = csv[0].indices.collect { int i -> csv.collect { "${it[i]}".length() }.max() }
        csv.collect { List row -> row.withIndex().collect { cell, int i -> "${cell}".padRight(widths[i]) }.join(' | ') }.join('\n')
    }
}
