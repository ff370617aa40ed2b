/*
 * Pulls girls' attendance from MySQL, summing three monthly counts per evaluation period and
 * attendance class, then pivots the result so each period is a row and each class value becomes
 * its own column of girl counts. The pivoted CSV feeds a bar chart report that is printed to the
 * console and displayed.
 */
package filterreport.run

import csvgraphs.CSVGraph
import csvgraphs.CSVUtils
import fuzzycsv.FuzzyCSVTable
import groovy.sql.Sql
import net.sf.dynamicreports.report.builder.DynamicReports

def sql = Sql.newInstance("jdbc:mysql://localhost:3306/oxdsnv?autoReconnect=true&useUnicode=true&characterEncoding=UTF8",
        "root", "pass", "com.mysql.jdbc.Driver")
def query = """ SELECT evaluation_period as period,attendence_class_girls,  sum(girls_in_month1+girls_in_month2+girls_in_month3) AS num_girls
                 FROM average_daily_attendance_per_month_girls
                INNER JOIN snvstudy_school_gardens_v2 ON average_daily_attendance_per_month_girls.openxdata_form_data_id =
                snvstudy_school_gardens_v2.openxdata_form_data_id group by evaluation_period,attendence_class_girls
"""

def rows
try { rows = sql.rows(query) } finally { sql.close() }
def csv = CSVUtils.toCSV(rows, "period", "attendence_class_girls", "num_girls")
// The pivot takes new column headers from attendence_class_girls, fills cells from num_girls and
// keys rows by period.
def tbl = FuzzyCSVTable.tbl(csv).transpose("attendence_class_girls", "num_girls", "period")
println tbl
// The chart is built from tbl.csv, the pivoted rows, not from the raw query result.
CSVGraph g = new CSVGraph("Example Reports", "url", "image", tbl.csv).setChartLabelTilt(true).setChart(DynamicReports.cht.barChart())

return g.getReport().show()
