/*
 * Stand-in for the csvgraphs library (not the real library): rows to a table, handed on to the
 * fuzzycsv stand-in.
 */
package csvgraphs

import fuzzycsv.FuzzyCSV

class CSVUtils {
    static List<List> toCSV(List<Map> rows, String... columns) {
        FuzzyCSV.toCSV(rows, columns)
    }
}
