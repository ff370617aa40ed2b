/*
 * Stand-in for the csvgraphs library (not the real library): the shared text styles.
 */
package csvgraphs

import net.sf.dynamicreports.report.builder.style.StyleBuilder

import static net.sf.dynamicreports.report.builder.DynamicReports.stl

class Templates {
    static StyleBuilder boldStyle = stl.style().bold()
    static StyleBuilder italicStyle = stl.style().italic()
}
