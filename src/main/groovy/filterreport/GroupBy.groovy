package filterreport

/*keep per group details*/
class GroupBy {
    String groupName, groupByClause
    List<String> selectColumns, omitColumns
    
/* place holders in the group by clause*/
    Map<String, String> placeholders = [:]

    GroupBy() {
    }

    GroupBy(String groupByClause, List<String> selectColumns = null) {
        this.groupByClause = groupByClause
        this.selectColumns = selectColumns
    }

    @Override
    String toString() {
        return groupName
    }

    String replacePlaceHolders(String sql) {
        if (!placeholders){//remove all strings starting with ##, normally ebi parameters like ##exampleEbiParameter##
           return sql.replaceAll('##[^\\s]+##', '(true)' ) //true means use all the available records
        }
        placeholders.each { String placeHolder, String replacement -> sql = sql.replaceAll("##$placeHolder##", replacement) }
        return sql
    }
}
