/*
 * Serves two calls chosen by the `action` binding. For 'p_get_filters' it returns a
 * SqlFilterReport offering the evaluation_period filter on the survey table. Any other action
 * takes the caller's filter from `p_filter` and passes it the meals query, whose #where# marker
 * stands in its WHERE clause. It then runs that query and returns a chart report of the summed
 * households per evaluation period.
 */
package filterreport.run

import csvgraphs.CSVGraph
import csvgraphs.CSVUtils
import filterreport.SqlFilterReport
import groovy.sql.Sql

def sql=Sql.newInstance("jdbc:mysql://localhost:3306/oxdsnv?autoReconnect=true&useUnicode=true&characterEncoding=UTF8", "root",
                    "PASSWORD_PLACEHOLDER", "com.mysql.jdbc.Driver")
if ('p_get_filters' == action) {
    SqlFilterReport sqlFilter = new SqlFilterReport(sql: sql, definedFilters: ['evaluation_period'],
            tableNames: ['snvstudy_community_food_security_v2'])
    return sqlFilter
} else {
    SqlFilterReport filter = p_filter
    
    
    def query = """
SELECT
	evaluation_period,
 SUM(no_dot_households_with_increased_meals) as sum1

FROM
	hh_with_increased_meals
INNER JOIN snvstudy_community_food_security_v2 AS scfs ON scfs.openxdata_form_data_id = hh_with_increased_meals.Parentid
WHERE hh_meals_increased_number_of_meals = '_3_meals' and #where# GROUP BY evaluation_period
"""
    query = filter.getProcessedSql(query)
    println "executing:..... \n${query}\n........"

    def rows
    // The connection is closed in finally, so it is released even when the query throws.
    try { rows = sql.rows(query) } finally { sql.close() }
    // The two names pick the CSV columns and must match the SELECT aliases.
    def mealsCSV = CSVUtils.toCSV(rows, 'evaluation_period','sum1')
    CSVGraph g = new CSVGraph("Field Data Report",'#9 Increade meals', 'http://reports.example/reports/reports.html','snv', mealsCSV).setChartLabelTilt(true)
    g.labelMap = ['evaluation_period': 'Evaluation period', 'sum1': ' Sum (HH Increased Meals) ']
    return g.getReport()
    
}
