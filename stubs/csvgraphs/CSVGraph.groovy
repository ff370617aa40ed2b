/*
 * Stand-in for the csvgraphs library (not the real library): only the members this project calls.
 * It draws one table (row 0 the header, column 0 the category, the others numbers) as a
 * DynamicReports report with an optional chart above the table.
 */
package csvgraphs

import net.sf.dynamicreports.jasper.builder.JasperReportBuilder
import net.sf.dynamicreports.report.builder.chart.AbstractCategoryChartBuilder
import net.sf.dynamicreports.report.builder.chart.CategoryChartSerieBuilder
import net.sf.dynamicreports.report.builder.column.TextColumnBuilder
import net.sf.dynamicreports.report.builder.component.ComponentBuilder
import net.sf.dynamicreports.report.builder.component.SubreportBuilder
import net.sf.dynamicreports.report.builder.grid.ColumnGridComponentBuilder
import net.sf.dynamicreports.report.datasource.DRDataSource

import java.awt.Color

import static net.sf.dynamicreports.report.builder.DynamicReports.*

class CSVGraph {
    String title, subTitle, url, image
    List<List> csv
    Map labelMap = [:]
    Map headings = [:]
    AbstractCategoryChartBuilder chart
    Number maxGraphValue
    boolean chartLabelTilt, showChart = true, showTable = true, showColumnLines, showChartBoundary
    List<Color> colors
    String unGroupedColumn
    Map<String, List<String>> titleGroups = [:]
    private List<Closure> beforeHeadings = [], beforeTable = []
    private List<TextColumnBuilder> columnsForChart

    CSVGraph(String title, List csv) {
        this(title, null, null, null, csv)
    }

    CSVGraph(String title, String url, String image, List csv) {
        this(title, null, url, image, csv)
    }

    CSVGraph(String title, String subTitle, String url, String image, List csv) {
        this.title = title
        this.subTitle = subTitle
        this.url = url
        this.image = image
        this.csv = csv
    }

    CSVGraph setChartLabelTilt(boolean tilt) { chartLabelTilt = tilt; this }

    CSVGraph setChart(AbstractCategoryChartBuilder chart) { this.chart = chart; this }

    CSVGraph setMaxGraphValue(Number max) { maxGraphValue = max; this }

    CSVGraph setLabelMap(Map labelMap) { this.labelMap = labelMap; this }

    CSVGraph setShowChart(boolean show) { showChart = show; this }

    CSVGraph setShowTable(boolean show) { showTable = show; this }

    CSVGraph setShowColumnLines(boolean show) { showColumnLines = show; this }

    CSVGraph setShowChartBoundary(boolean show) { showChartBoundary = show; this }

    CSVGraph setColors(Collection<Color> colors) { this.colors = colors as List; this }

    CSVGraph unGroupedColumn(String column) { unGroupedColumn = column; this }

    CSVGraph titleGroup(String title, String... columns) { titleGroups[title] = columns as List; this }

    CSVGraph callBeforeHeadings(Closure fx) { beforeHeadings << fx; this }

    CSVGraph callBeforeTable(Closure fx) { beforeTable << fx; this }

    private List<String> getNames() { csv[0].collect { it as String } }

    private String label(String name) { labelMap?.get(name) ?: name }

    List<TextColumnBuilder> getColumnsForChart() {
        if (columnsForChart == null) {
            columnsForChart = names.tail().collect { col.column(it, type.bigDecimalType()) }
        }
        columnsForChart
    }

    private DRDataSource dataSource() {
        def ds = new DRDataSource(names as String[])
        csv.tail().each { List row ->
            def values = row.withIndex().collect { cell, int i ->
                i == 0 ? cell?.toString() : (cell instanceof Number || cell?.toString()?.isBigDecimal() ? cell.toString().toBigDecimal() : null)
            }
            ds.add(values as Object[])
        }
        ds
    }

    private ComponentBuilder buildChart() {
        def chart = this.chart ?: cht.barChart()
        chart.setCategory(names[0], String).setDataSource(dataSource())
        chart.series(names.tail().collect { cht.serie(field(it, BigDecimal)).setLabel(label(it)) } as CategoryChartSerieBuilder[])
        if (chartLabelTilt) chart.setCategoryAxisFormat(cht.axisFormat().setTickLabelRotation(45d))
        if (maxGraphValue != null) chart.setValueAxisFormat(cht.axisFormat().setRangeMaxValueExpression(maxGraphValue))
        if (colors) chart.seriesColors(colors as Color[])
        if (showChartBoundary) chart.setStyle(stl.style().setBorder(stl.pen1Point()))
        chart
    }

    private JasperReportBuilder build() {
        def category = col.column(label(names[0]), names[0], type.stringType())
        // titles follow the label map as it stands when the report is built
        getColumnsForChart().eachWithIndex { TextColumnBuilder column, int i -> column.setTitle(label(names[i + 1])) }
        List components = []
        components << cmp.text(title).setStyle(stl.style(Templates.boldStyle).setFontSize(14))
        if (subTitle) components << cmp.text(subTitle).setStyle(Templates.italicStyle)
        if (url) components << cmp.text(url).setHyperLink(hyperLink(url))
        if (image && new File(image).isFile()) components << cmp.image(image).setFixedHeight(40)
        beforeHeadings.each { it.call(components) }
        headings.each { heading, text ->
            components << cmp.text(heading as String).setStyle(Templates.boldStyle)
            components << cmp.text(text as String)
        }
        beforeTable.each { it.call(components) }
        if (showChart) components << buildChart()
        def report = report().title(components as ComponentBuilder[])
        if (showTable) {
            def columnStyle = showColumnLines ? stl.style().setBorder(stl.pen1Point()).setPadding(2) : stl.style().setPadding(2)
            report.setColumnTitleStyle(stl.style(columnStyle).bold()).setColumnStyle(columnStyle)
            report.columns(([category] + getColumnsForChart()) as TextColumnBuilder[])
            if (titleGroups) {
                def byName = [(names[0]): category] + [names.tail(), getColumnsForChart()].transpose().collectEntries()
                def grids = (unGroupedColumn ? [byName[unGroupedColumn]] : []) +
                        titleGroups.collect { groupTitle, cols -> grid.titleGroup(groupTitle as String, cols.collect { byName[it] } as TextColumnBuilder[]) }
                report.columnGrid(grids as ColumnGridComponentBuilder[])
            }
        }
        report
    }

    JasperReportBuilder getReport() {
        build().setDataSource(dataSource())
    }

    SubreportBuilder getSubReport() {
        cmp.subreport(build()).setDataSource(dataSource())
    }
}
