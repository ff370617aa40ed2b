package filterreport

import fuzzycsv.FuzzyCSV
import fuzzycsv.FuzzyCSVTable
import groovy.json.JsonBuilder
import groovy.sql.Sql

class SqlFilterReport{
    static String ACTION_GET_FILTERS = 'p_get_filters'
    static String ACTION_GET_REPORT="p_get_report"

    Sql sql
    /**
     * filter names defined in table params to be shown in order
     */
    List<String> definedFilters = []
    /**
    * filters which need to be hidden from the client
    */
    List<String> restrictedFilters = []
    /**
     * table names accessed iin the report
     */
    List<String> tableNames = []
    /**
     * user filters from the page
     */
    List<Filter> filters = []
    /**
     * it is better to specify the groups in exact order in which they user needs
     * e.g. group by country first and then by customers so that the range can be worked out in that order
     */
    List<GroupBy> groups = []
    GroupBy groupBy
    boolean useAggressivePlaceHolders = true

    static Object injectSqlMethods() {
        Sql.metaClass.csv = { String sql, String... selectColumns ->
            Sql dSql = delegate
            FuzzyCSVTable.tbl(FuzzyCSV.toCSV(dSql.rows(sql), selectColumns))
        }
        //lets a sql template string be processed directly by a report
        String.metaClass.getProcessedSql = { SqlFilterReport filter ->
            filter.getProcessedSql(delegate?.toString())
        }
        def methodsClosure = { SqlFilterReport filter, String tableName ->
            filter.getProcessedSql(delegate?.toString(),tableName)
        }
        String.metaClass.getProcessedSql = methodsClosure
        return methodsClosure
    }

    static {
        injectSqlMethods()
    }
    String getProcessedSql(String sqlTemplate){
        getProcessedSql(sqlTemplate,[])
    }
    /**
     * Replaces #where# and #groupby# in the template; falls back to the report filters when none are given
     */
    String getProcessedSql(String sqlTemplate,List<Filter> otherFilters){
        def retSql=sqlTemplate
        if(!otherFilters){
            otherFilters = filters
        }
        if(sqlTemplate.contains('#where#')){//we can have sql without the where clause at all
            if(otherFilters) {// building processing filters
                retSql = retSql.replaceAll('#where#', "(${otherFilters.join(" and ")})")
            } else{// remove #where#
                retSql = retSql.replaceAll(/(?i)(and|or)?\s+#where#\s*/, '')
            }
        }
        if(retSql.contains('#groupby#')){//we can also not have a groupby clause
            if(groupBy) {
                retSql = retSql.replaceAll('#groupby#', "group by ${groupBy.groupByClause}")
                //apply the placeholders of all groups with the same group by clause
                if(useAggressivePlaceHolders) {
                    def matchingGroups = groups?.findAll { it.groupByClause.trim() == groupBy.groupByClause.trim() }
                    matchingGroups?.each { retSql = it.replacePlaceHolders(retSql) }
                }
                retSql = groupBy.replacePlaceHolders(retSql)

            } else{
                retSql=retSql.replaceAll('##[^\\s]+##','(true)')
                retSql = retSql.replaceAll('#groupby#', '')
            }

        }

        return retSql.trim()

    }
    /**
     * Use to synch filter names and table columns
     * eg. if we have country in countries and name in customers they can refer to countries.name and customers
     * .name appropriately in the tables
     * structure
     * {
     *     description:[
     *             table1:description_1,
     *             table2:description_2,
     *             table3:description_3
     *     ]
     * }
     */
    Object filterTableColumnMap = [:]

String getProcessedSql(String sqlTemplate,String tableName){
        def tableFilters = filters?.collect{new Filter(fieldName: resolveColumnName(it.fieldName,tableName), value:  it.value, expr: it.expr)}
        getProcessedSql(sqlTemplate,tableFilters)
}

    /**
     * the list of valid values to be displayed in the combo
     */
    List<String> getFilterData(String name) {
        FuzzyCSVTable data = null
        String alias = '`' + name.replace('`', '``') + '`'
        for (tableName in tableNames) {
            //if tablenames are specified then the column name can be missing; the name is then quoted as a column
            String finalName = resolveColumnName(name, tableName)
            finalName = finalName == name ? alias : finalName
            def whereClause=buildWhereClause(tableName)
            if(whereClause){
                whereClause=" where "+whereClause
            }
            def query="select distinct " + finalName + " as " + alias + " from " + tableName + " " +whereClause+ " order by " +
                finalName
            println("executing*** "+query)
            def csv = this.sql.csv(query, name)

            if (!data) {
                data = csv
            } else {
                data = data.mergeByAppending(csv)
            }

        }
        //the first row is name so collect can be start from second [1..-1]  and then flattened
        return !data || data.csv.size() == 1 ? [] : (data?.select(name)?.csv[1..-1]).flatten()
    }

    private String resolveColumnName(String name, String tableName) {
        def columnName = filterTableColumnMap?.get(name)?.get(tableName)
        columnName = columnName ?: filterTableColumnMap?.get(name)?.get('*')
        return columnName ?: name
    }

    private String buildWhereClause(String tableName) {
        if(!filters)
            return ""
        def newFilters = filters.collect {
            new Filter(
                    resolveColumnName(it.fieldName, tableName),
                    it.expr,
                    it.value
            )
        }
        newFilters.join(" and ")
    }

    /**
     * Removes the filters of the given field and of all fields defined after it.
     * Also returns the list of filters which have been removed in order
     */
    List<Filter> removeAllFrom(String fieldName){
        def fieldIndex=definedFilters.indexOf(fieldName)
        if(fieldIndex==-1){
            throw new IllegalArgumentException("filter not avalailble [$fieldName]")
        }
        def removeFields = definedFilters[fieldIndex..-1]

        def removedFilters=[]
        filters.removeAll{
            def toBeRemoved = removeFields.contains(it.fieldName)
            if(toBeRemoved){
                removedFilters << it
            }
            toBeRemoved
        }
        return removedFilters
    }

    String getFilterDataAsJSON(String name) {
        return new JsonBuilder(getFilterData(name)).toString()
    }

    String getFiltersAsJSON(){
        return new JsonBuilder(getDefinedFilters() - restrictedFilters).toString()
    }


}
