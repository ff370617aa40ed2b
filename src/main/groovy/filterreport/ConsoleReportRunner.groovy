/*
 * Runs a report script in two passes with a console dialogue between them. The first pass
 * evaluates the script with the binding's action set to the get-filters action and takes the
 * result as a SqlFilterReport. The user then picks filter fields, a value for each field and an
 * optional group by typing indices, all read from one shared stdin reader. The second pass
 * evaluates the same script with the report action and the filled-in report object bound as
 * p_filter, and the result's show() is returned.
 */
package filterreport

import groovy.sql.Sql

/**
 * Runs a report script from the console, prompting the user between the
 * {@link SqlFilterReport#ACTION_GET_FILTERS} and {@link SqlFilterReport#ACTION_GET_REPORT} passes.
 */
 class ConsoleReportRunner {
  def reader = System.in.newReader()
  Sql sql

  static void main(String[] args) {
		new ConsoleReportRunner(sql: openSql()).run(file: args[0])
  }

  /** the database that the reports read as sql, from the system properties db.url, db.user and db.password */
  static Sql openSql() {
    Sql.newInstance(System.getProperty('db.url', 'jdbc:mysql://localhost:3306/oxdsnv?autoReconnect=true&useUnicode=true&characterEncoding=UTF8'),
            System.getProperty('db.user', 'root'), System.getProperty('db.password', ''), 'com.mysql.jdbc.Driver')
  }
  
  /**
   * runs the report script and prompts the user for filters and a group as required.
   * 
   * @param params the parameters that will be passed on to {@link #getScriptObject(Map)}
   * @return the result of showing the filtered report
   */
  def run(final Map params) {
	  def reportFile = getScriptObject(params)
  	def shell = getShell(SqlFilterReport.ACTION_GET_FILTERS, [sql: sql])	
  	SqlFilterReport filter = shell.evaluate(reportFile)
  
	//get the filters
  	def filters = filter.getDefinedFilters()
  	println "***Select Filter **"
  	def filterFieldNames = readSelection(reader, filters)
  
	//populate the filter
  	for (filterFieldName in filterFieldNames) {
      def filterData = filter.getFilterData(filterFieldName as String)
      println "**please select the filter field for [$filterFieldName]"
      def filterValue = readSelection(reader, filterData)
      filter.filters  << new Filter(filterFieldName, filterValue)
    }

	//get the groups if any
    def groups = filter.getGroups()
	if(groups) {
		println "Please select the group for the report"
		def selectedGroup = readOneSelection(reader, groups)
		filter.groupBy = selectedGroup
    }
	
	//run the report
    shell = getShell(SqlFilterReport.ACTION_GET_REPORT, [p_filter: filter, sql: sql])
    def report = shell.evaluate(reportFile) 
    return report.show()
  }
  
  /**
   * The keys are checked in the order file, script, scriptObject, so the first one present wins;
   * if none is set the method throws.
   */
  static def getScriptObject(final Map params) {
	  def reportFile = null
  	if(params.file) {
      reportFile = new File(params.file)
	  }else if(params.script) {
		  reportFile = params.script
		}else if(params.scriptObject){			
		  reportFile = params.scriptObject			
		}else {
			throw new MissingPropertyException("no script property was found")
		}
	  return reportFile
  }
  
  static GroovyShell getShell(final String bindAction, final Map otherParams = [:]) {
    new GroovyShell(ConsoleReportRunner.class.classLoader, getBind(bindAction, otherParams))
  }

  static Binding getBind(final String action, final Map otherParams = [:]) {
    Binding bind = new Binding()
    bind.action = action
    // Each entry becomes a script variable, so [p_filter: filter] lets the script read p_filter.
    otherParams.each { key, entry ->
      bind."$key" = entry
    }
    return bind
  }

  static def readOneSelection(final Reader reader, final List items) {
    while (true) {
      def selection = readSelection(reader, items)
      // Retries until the selection has at most one index; an empty line gives an empty selection,
      // and index 0 of it returns null.
      if (selection.size() > 1) {
        System.err.println "Multiple selections are not allowed here"
      } else {
        return selection[0]
      }
    }
  }

  static def readSelection(final Reader reader, final List items) {
    // An empty or null item list returns null without reading any input.
    if (!items) return null
    items.eachWithIndex { entry, int i -> println "${i}. ${entry}" }
    def selection = readValue(reader, { String read ->
      def indexes = parseIndices(read)
      for (index in indexes) {
        // For example, with three items, the input "3" throws here; readValue catches the
        // exception and reads another line.
        if(index == null || index < 0 || index >= items.size()) {
          throw new IndexOutOfBoundsException("You have entered a number out of bounds: $read")
        }
      }
      return indexes
    })

    // Indexing with a list returns a list, so the input "0,2" yields [items[0], items[2]].
    return items[selection]
  }

  static List<Integer> parseIndices(final String commaSeparatedString) {
    if(!commaSeparatedString) return []
    def rv = null
    if(commaSeparatedString.contains(',')) {
      // toInteger throws on any non-numeric part, and readValue turns that into a prompt to enter
      // the value again.
      rv = commaSeparatedString.split(',').collect { it.toInteger() }
    } else {
      rv = [commaSeparatedString.toInteger()]
    }
    return rv
  }

  static Object readValue(final Reader reader, final Closure converter) {
    boolean valid = false
    // Only a non-null converted value ends the loop; exceptions and null results print a message
    // and read the next line.
    while(!valid) {
      try {
        def read = reader.readLine()
        def value = converter(read)
        if (value == null) {
          println 'invalid entry: please enter value again'
        }else {
          return value
        }
      }catch(Exception e) {
        println "enter a valid number: $e"
      }
    }
    return null
  }
}
