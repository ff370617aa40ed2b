/*
 * Builds one indicator's report section. joinData runs each configured query under the report
 * filter and merges the results into a single table keyed on a primary column. getGraph then
 * decorates the main graph with a header block giving date, period, area and indicator text. It
 * also adds up to three bar-chart subreports, each cut from a column subset of allData. getGraph
 * reads filter, isNational, labelMap and allData, so these must be set before it runs, and it
 * stores the graphs it builds in the psGraph, tapGraph and overAllGraph fields.
 */
package filterreport

import csvgraphs.CSVGraph
import csvgraphs.Templates
import fuzzycsv.FuzzyCSVTable
import groovy.sql.Sql

import static net.sf.dynamicreports.report.builder.DynamicReports.*

class SDITemplate {
    String indicator
    String primaryColumn
    String indicatorDescription
    CSVGraph g, psGraph, tapGraph, overAllGraph

    List<String> tapColumns, psColumns, overAllColumns

    SqlFilterReport filter

    def labelMap = [:]

    FuzzyCSVTable allData
    boolean isNational

    boolean showChart = false

    // Each queryColumns entry may override the table (defaulting to "*"), the primary column and
    // the transformer. Its extra functions are added as columns before the transformer runs. An
    // empty queryColumns returns null.
    static FuzzyCSVTable joinData(Sql sql, SqlFilterReport filter, Map queryMap) {
        FuzzyCSVTable allData = null
        def queryData = queryMap.queryColumns //get the data for creating the template
        def primaryColumn = queryMap.primaryColumn
        def transformer = queryMap.tranformer
        queryData.each { Map map ->
            def table = map.table ?: "*"
            def myPrimaryColumn = map.primaryColumn ?: primaryColumn
            def query = map.query.getProcessedSql(filter, table)
            def data = sql.csv(query, myPrimaryColumn, *map.columns)

            List otherFunctions = map.functions
            if (otherFunctions) {
                for (fx in otherFunctions) {
                    data.addColumn(fx)
                }
            }
            def myTransformer = map.tranformer ?: transformer
            if (myTransformer) {
                data = myTransformer.call(data)
            }
            // The first result seeds the table, and each later one is full-joined on that entry's
            // primary column, so rows found on only one side are kept.
            allData = allData == null ? data : allData.fullJoin(data, myPrimaryColumn)
        }
        return allData
    }

    CSVGraph getGraph() {
        // An empty labelMap counts as false in Groovy, so the graph keeps its own label map.
        g.setLabelMap(labelMap ?: g.labelMap).setShowChart(showChart)
        g.columnsForChart.each { it.setPattern "###" }

        g.callBeforeHeadings {List cmps ->
            def areaComponent = null
            if (isNational) {
                areaComponent = cmp.text("NATIONAL").setFixedWidth(100)
            } else {
                // The area label comes from the first filter's value. For a list value, only its
                // first element is shown.
                def value = filter.filters[0].value
                def upperCase = value instanceof List ? value[0].toUpperCase() : value.toString().toUpperCase()
                areaComponent = cmp.text("$upperCase").setFixedWidth(100)
            }

            cmps << cmp.horizontalFlowList(cmp.text("DATE:").setFixedWidth(40).setStyle(Templates.boldStyle),
                    cmp.text(new Date()).setFixedWidth(100),
                    cmp.text("PERIOD:").setFixedWidth(60).setStyle(Templates.boldStyle),
                    cmp.text("BASELINE ROUND 1").setFixedWidth(160),
                    cmp.text("AREA:").setFixedWidth(50).setStyle(Templates.boldStyle),
                    areaComponent)
            cmps << cmp.verticalGap(10)

            cmps << cmp.line()
            cmps << cmp.verticalGap(10)
            cmps << cmp.text("Indicator:").setStyle(stl.style().italic().bold())
            cmps << cmp.text(indicator).setStyle(stl.style().bold().setFontSize(13))
            cmps << cmp.text(indicatorDescription)
            cmps << cmp.verticalGap(10)
            if (g.headings) {
                cmps << cmp.text("Sub-Indicators:").setStyle(stl.style(Templates.italicStyle).bold())
            } else {
                cmps << cmp.line()
            }

        }
        if (psColumns) {
            // csv[0][0] is the header of the first column, the join key, so every subset keeps its
            // row labels.
            psGraph = new CSVGraph("Point Sources", allData.select(allData.csv[0][0], *psColumns).csv)
        }
        if (tapColumns) {
            tapGraph = new CSVGraph("Taps", allData.select(allData.csv[0][0], *tapColumns).csv)
        }
        if (overAllColumns) {
            overAllGraph = new CSVGraph("Over All", allData.select(allData.csv[0][0], *overAllColumns).csv)
        }

        [psGraph, overAllGraph, tapGraph].each {
            // Safe navigation skips the graphs whose column lists were empty.
            it?.setChartLabelTilt(true)?.setShowTable(false)?.setChart(cht.barChart())?.setMaxGraphValue(100)?.setLabelMap(labelMap)
        }

        return g.callBeforeTable {List cmps ->
            int addedGraphs = 0
            if (psGraph) {
                ++addedGraphs
                cmps << psGraph.subReport
            }
            if (tapGraph) {
                ++addedGraphs
                cmps << tapGraph.subReport
            }
            // With only psGraph and overAllGraph, the counter reaches 2 here and a break is
            // inserted before the overall graph. With all three graphs it reaches 3, so no break
            // is inserted.
            if (overAllGraph) {
                ++addedGraphs
                // the overall graph starts on a new page when two graphs precede it
                if (addedGraphs == 2) {
                    cmps << cmp.pageBreak()
                }
                cmps << overAllGraph.subReport
            }
            // Whenever two or more charts were added, the table that follows starts on a new page.
            if(addedGraphs>=2){
                cmps << cmp.pageBreak()
            }
        }

    }
}
