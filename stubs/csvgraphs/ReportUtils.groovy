/*
 * Stand-in for the csvgraphs library (not the real library): report building helpers.
 */
package csvgraphs

import net.sf.dynamicreports.report.builder.component.ComponentBuilder
import net.sf.dynamicreports.report.builder.component.VerticalListBuilder

import static net.sf.dynamicreports.report.builder.DynamicReports.cmp

class ReportUtils {
    static VerticalListBuilder bulletedParagraph(String title, String... items) {
        cmp.verticalList(([cmp.text(title).setStyle(Templates.boldStyle)] + items.collect { cmp.text("\u2022 $it") }) as ComponentBuilder[])
    }
}
