/*
 * Hosts ts/reports/R4.groovy: binds sql (from the runner's db.url, db.user and db.password
 * settings), evaluates the script and shows the report it returns.
 */
import filterreport.ConsoleReportRunner

def host = new GroovyShell(ConsoleReportRunner.classLoader, new Binding(sql: ConsoleReportRunner.openSql()))
host.evaluate(new File('src/main/groovy/ts/reports/R4.groovy')).show()
