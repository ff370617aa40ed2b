/*
 * Builds a DynamicReports report of service delivery indicators for one main indicator (l3i) and
 * its sub-indicators (l4is, graphsL4i), and loads the data it shows. The caller must set
 * _labelMap, l3i, colsL3i, l4is, graphsL4i and _allData, plus _filter or _isNational, before
 * calling getGraph. getGraph first builds the parent table graph. It then puts the heading, the
 * indicator chart with its table, and the sub-indicator charts ahead of that table. The static
 * loaders change the given queryMap and filter between two joinData runs, then append the summary
 * rows below the detailed rows.
 */
package filterreport

import csvgraphs.Colors
import csvgraphs.CSVGraph
import csvgraphs.ReportUtils
import fuzzycsv.FuzzyCSVTable
import fuzzycsv.RecordFx
import groovy.sql.Sql
import java.text.SimpleDateFormat
import net.sf.dynamicreports.report.builder.component.HorizontalListBuilder
import net.sf.dynamicreports.report.builder.component.TextFieldBuilder
import net.sf.dynamicreports.report.builder.style.FontBuilder

import static csvgraphs.Templates.*
import static net.sf.dynamicreports.report.builder.DynamicReports.*

class SDITemplateV2 {
	// One per instance, as SimpleDateFormat is not thread-safe; applied to the time the report is
	// built, for the DATE field of the header.
	private def df = new SimpleDateFormat("MMM/dd/yyyy HH:mm a")
	private static FontBuilder boldFont = stl.font().bold().setFontSize(12)
	String sdiHeader = "Service Delivery Indicators"
	String m4wUrl = "http://service-portal.example"
	Map<String, String> l3i
	List<String> colsL3i
	List<Map<String, Object>> l4is
	List<Map> graphsL4i
	CSVGraph parentG
	CSVGraph l3ig
	FuzzyCSVTable _allData
	def _labelMap = [:]
	SqlFilterReport _filter
	boolean _isNational
	def baseLineRound = "BASELINE ROUND 1"

	public CSVGraph getParentGraph(){
		assertLabelMap()
		parentG = new CSVGraph(sdiHeader,l3i.name,m4wUrl,"/dsl/sdds",_allData.csv).
				setShowChart(false).
				setLabelMap(_labelMap).
				setShowColumnLines(true)
		// The "###" pattern shows values with no decimals, so 72.6 prints as 73.
		parentG.getColumnsForChart().each{it.setPattern("###")}
		return parentG
	}

	private void assertLabelMap() {
		assert _labelMap : "label map should be set before any processing"
	}

	public CSVGraph getGraph(){
		assertLabelMap()
		getParentGraph()
		// The closure adds components in order, so the report runs heading, indicator, main chart,
		// page break, then sub-indicator charts, all before the parent table's headings.
		return parentG.callBeforeHeadings {List cmps->
			createHeading(cmps)
			cmps << cmp.text("Indicator:").setStyle(stl.style(boldFont).italic())
			cmps << ReportUtils.bulletedParagraph(l3i.name,l3i.desc)

			// Turns the table back on after setL4iGraphProps hid it, so only the main indicator
			// chart also shows its table.
			cmps << createL3iGraph().setShowTable(true).subReport
			cmps << cmp.verticalGap(10)

			cmps << cmp.pageBreak()

			def l4iDescs = l4is.collect{it.desc}
			cmps << ReportUtils.bulletedParagraph("Sub-indicators $l3i.name:", l4iDescs as String[])
			List l4iGraphs = createL4iGraphs()
			l4iGraphs.each {
				cmps << cmp.verticalGap(10)
				cmps << it.subReport
			}
		}
	}

	private List<CSVGraph> createL4iGraphs() {
		List l4iGraphs = []
		// Each entry needs a cols list and a gTitle; graphs come out in list order.
		graphsL4i.each {
			l4iGraphs << createGraph(it, it.cols)
		}
		return l4iGraphs
	}

	private CSVGraph createL3iGraph() {
		// Column 0 of _allData holds the row labels and is kept in front of the indicator columns.
		List l3Data = _allData.select(_allData.columnName(0),*colsL3i).csv

		l3ig = new CSVGraph(l3i.gTitle, l3Data)
		setL4iGraphProps(l3ig)
		l3ig.unGroupedColumn(_allData.columnName(0)).
				titleGroup("Score (%) Indicator $l3i.name", colsL3i as String[])
		return l3ig
	}

	private CSVGraph createGraph(Map<String,String> indicator, cols){
		List l3Data = _allData.select(_allData.columnName(0),*cols).csv
		def l3g = new CSVGraph(indicator.gTitle, l3Data)
		setL4iGraphProps(l3g)
		return l3g
	}

	private def setL4iGraphProps(CSVGraph g){
		// The axis stops at 100 because the values are percentage scores.
		g.setChartLabelTilt(true).
				setShowTable(false).
				setChart(cht.barChart()).
				setMaxGraphValue(100).
				setLabelMap(_labelMap).
				setColors(Colors.warm.values()).
				setShowChartBoundary(true).setShowColumnLines(true).
				getColumnsForChart().each{it.setPattern("###")}
		// The chain above ends in each, which returns the column list and not g, so g is returned
		// here.
		return g
	}


	private def createHeading(List cmps){
		def dateSubHeader = createMetaInfoSubHeaderCmp()

		cmps << dateSubHeader
		cmps << cmp.verticalGap(10)
		cmps << cmp.line()
		cmps << cmp.verticalGap(10)
	}

	private HorizontalListBuilder createMetaInfoSubHeaderCmp() {
		def areaComponent = createAreaCmp()

		HorizontalListBuilder dateSubHeader = cmp.horizontalFlowList(
				cmp.text("DATE:").setFixedWidth(40).setStyle(boldStyle),
				cmp.text(df.format(new Date())).setFixedWidth(120),
				cmp.text("PERIOD:").setFixedWidth(50).setStyle(boldStyle),
				cmp.text(baseLineRound).setFixedWidth(120),
				cmp.text("AREA:").setFixedWidth(40).setStyle(boldStyle),
				areaComponent
				)
		return dateSubHeader
	}

	private TextFieldBuilder<String> createAreaCmp() {
		def areaComponent = null
		if(_isNational){
			areaComponent = cmp.text("NATIONAL").setFixedWidth 100
		}else{
			// Only the first filter is read; a list value uses its first element, so ["abc","xyz"]
			// becomes "ABC DISTRICT(DST)".
			def value = _filter.filters[0].value
			def upperCase = value instanceof List? value[0].toUpperCase(): value.toString().toUpperCase()
			areaComponent = cmp.text("$upperCase DISTRICT(DST)").setFixedWidth 200
		}
		areaComponent
	}

	// runs every query of queryMap.queryColumns and full-joins the results on the primary column
	static FuzzyCSVTable joinData(Sql sql, SqlFilterReport filter, Map queryMap){
		FuzzyCSVTable allData= null
		def queryData = queryMap.queryColumns
		def primaryColumn = queryMap.primaryColumn
		def transformer = queryMap.tranformer

		queryData.each{
			Map map->
			def table = map.table?:"*"
			def myPrimaryColumn = map.primaryColumn?: primaryColumn
			def selectColumns = []
			if(map.columns){
				// The key column is put first so that the join below can match on it.
				selectColumns.add myPrimaryColumn
				selectColumns.addAll(map.columns as List)
			}

			def data = sql.csv(map.query.getProcessedSql(filter, table), selectColumns as String[])
			List otherFunctions = map.functions
			if(otherFunctions)
				for(fx in otherFunctions) data.addColumn(fx)

			def myTransformer = map.tranformer?:transformer
			if(myTransformer)
				data = myTransformer.call(data)
			// The first result starts the table; each later one is full-joined on its own key, so
			// rows found on one side only are kept. An empty queryColumns returns null.
			allData = allData == null ? data : allData.fullJoin(data, myPrimaryColumn)
		}
		return allData
	}


	static FuzzyCSVTable dataForSubCounty(Sql sql, SqlFilterReport filter, Map queryMap){
		// This changes the caller's queryMap. Rows come out as "S/C name", followed by district
		// totals labelled "DST NAME".
		queryMap.primaryColumn = "sub_county"
		queryMap.tranformer = {it.transform("sub_county",RecordFx.fn{"S/C $it.sub_county".toString()})}
		FuzzyCSVTable data = joinData(sql, filter, queryMap)
		filter.setGroupBy(new GroupBy("district"))
		queryMap.primaryColumn = "district"
		queryMap.tranformer = {it.transform("district",RecordFx.fn{"DST $it.district".toUpperCase()})}
		def districtData = joinData(sql, filter, queryMap)
		return data.mergeByAppending(districtData)
	}

	static FuzzyCSVTable dataForDistrict(Sql sql, SqlFilterReport filter, Map queryMap){
		queryMap.primaryColumn = "district"
		// Clearing the filters makes the first run cover every district; the next run drops the
		// grouping to get one national total.
		filter.filters.clear()
		queryMap.tranformer = {FuzzyCSVTable tbl -> tbl.transform("district",RecordFx.fn{"$it.district".toUpperCase()})}

		def data = joinData(sql, filter, queryMap)
		filter.setGroupBy(null)
		queryMap.tranformer = {FuzzyCSVTable tbl -> tbl.transform("district",RecordFx.fn{"NATIONAL"})}
		def nationalData = joinData(sql, filter, queryMap)
		// The size of 2 counts the header row and one data row.
		assert nationalData.csv.size() == 2 : "national data is supposed to return one record"

		return data.mergeByAppending(nationalData)
	}
}
