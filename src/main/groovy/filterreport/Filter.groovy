package filterreport

/**
 * Filter contains the information required by Reporting UI and
 * Reporting Engine to provide user a means to filter the records displayed.
 */
class Filter {

    def fieldName
    def value
    def fieldType
    /**
     * Used unchanged by the no-argument and two-argument constructors, so those filters render
     * with '='.
     */
    def expr = '='
    String fieldDescription
    List possibleValues
    List parentFilters = []

    Filter() {
    }

    /** Create a filter for the given field with the given value
     * Filter will compare with provided value using equals facility.
     */
    Filter(fieldName, value) {
        // Delegates to the three-argument constructor, which sets all three fields.
        this(fieldName, '=', value)
    }

    /** Defines a filter that compares the field with the value
     * using the given expression. The value may be a collection
     * that means in([collection]).
     */
    Filter(fieldName, expr, value) {
        this.value = value
        this.expr = expr
        this.fieldName = fieldName
    }

    String toString() {
        if (value instanceof Collection) {
            // A find with no closure returns the first Groovy-true element, so nulls, empty
            // strings and zeros are skipped. If none is found, item is null and nothing is quoted.
            def item = value.find()
            // quote the elements when the first non-empty one is text
            def valstr = item instanceof CharSequence ? value.collect { "'$it'" }.join(',') : value.join(',')
            // Collection values always render as "in" and ignore expr, e.g. ['a','b'] gives "f in
            // ('a','b')".
            return "$fieldName in (${valstr})"
        } else {
            // Only text is quoted, e.g. Filter('age', '>', 5) renders "age > 5".
            def valstr = value instanceof CharSequence ? "'$value'" : value
            return "$fieldName $expr $valstr"
        }
    }
}
