/*
 * Stand-in for the fuzzycsv table library (not the real library): a function of one row, given to
 * the closure as a map of column name to value, so columns read as properties (it.district).
 */
package fuzzycsv

class RecordFx {
    String name
    Closure c

    static RecordFx fn(Closure c) {
        new RecordFx(c: c)
    }

    static RecordFx fn(String name, Closure c) {
        new RecordFx(name: name, c: c)
    }

    def getValue(List header, List row) {
        Map record = [:]
        header.eachWithIndex { column, int i -> record[column] = row[i] }
        c.call(record)
    }
}
