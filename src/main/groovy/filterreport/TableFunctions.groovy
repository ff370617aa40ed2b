/*
 * Builds SQL text for survey indicator reports on water points. Per-source base queries turn each
 * indicator's _1_fx and _0_fx expressions into 0/1 columns, and calcIndicators or qWuIndicator
 * wrap them in an outer select that turns those columns into percentages per district and sub
 * county. Every query keeps #where# and #groupby# placeholders, which callers must substitute
 * before running it. Base queries are also saved in a per-thread map, so the qOverAll methods can
 * later join a tap or point-source base to the water-user base. For that to work, the matching
 * indicator method and qWuIndicator must run first on the same thread.
 */
package filterreport

class TableFunctions {

    // per-thread store of the last generated base queries
    static ThreadLocal cache = new ThreadLocal<Map>() {
        protected Map initialValue() {
            [:]
        }
    }
    /**
     * Keys into the cached map for the water-user, point-source and tap base queries.
     */
    static def WU_KEY = "wu"
    static def PS_KEY = "ps"
    static def TP_KEY = "tp"

    /**
     * Each id map must supply indicator, _1_fx and _0_fx, and each indicator adds two columns:
     * indicator 'ep' gives _1_ep_t and _0_ep_t, which calcIndicators then sums using postfix t.
     */
    static def qTapIndicator(List<Map> ids, String ... extraCols = []) {
        def stmt = {Map attr ->
            """
    ${attr._1_fx}   AS _1_${attr.indicator}_t,
    ${attr._0_fx}   AS _0_${attr.indicator}_t"""
        }
        def expressions = ids.collect { stmt(it) }.join(",")

        String extraColString = extraCols.join(",\n")
        // A trailing comma is added only when extra columns exist, so the indicator expressions
        // follow directly; with no extra columns the string stays empty.
        extraColString = extraColString ? "${extraColString}," : extraColString

        def query = """SELECT
  tp._4district                    AS district,
  tp._5subcounty                   AS sub_county,
 replace(_8tq2_1, ' ','')                          AS waterpoint,
  _11tq2_2                         AS tp_scheme,
  ${extraColString}
  ${expressions}
     FROM tripple_study_taps_and_committee_members_v1 tp LEFT JOIN tripple_study_wssb_members_v1 wssb ON wssb._8wssbq1_7 = tp._11tq2_2
WHERE tp._5subcounty IS NOT NULL AND  #where#
"""
        // Saved before aggregation so qOverAllTaps can reuse the per-waterpoint rows, with #where#
        // still in place.
        cache.get()[TP_KEY] = query
        return calcIndicators(query, ids, "t")
    }

    static def qPsIndicator(List<Map> ids, String ... extraCols = []) {
        def stmt = {Map attr ->
            """
    ${attr._1_fx}   AS _1_${attr.indicator}_ps,
    ${attr._0_fx}   AS _0_${attr.indicator}_ps"""
        }
        def expressions = ids.collect { stmt(it) }.join(",")

        String extraColString = extraCols.join(",\n")
        extraColString = extraColString ? "${extraColString}," : extraColString

        def query = """SELECT
        ps._4district                                                                       AS district,
        ps._5subcounty                                                                      AS sub_county,
        replace(_8psq2_1,' ','')                                                            AS waterpoint,
        ${extraColString}
        ${expressions}
      FROM sdi_point_sources_and_wuc_members_v1 ps
      WHERE _5subcounty IS NOT NULL AND #where#
"""
        // Saved before aggregation so qOverAllPs can reuse the per-waterpoint rows.
        cache.get()[PS_KEY] = query
        return calcIndicators(query, ids, "ps")
    }

    /**
     * Copies the same criteria map into every id map, changing the caller's maps, because wuBase
     * reads min_true, min_na and min_size per indicator. The outer select rates per-waterpoint
     * flags: 3 waterpoints flagged _1 and 1 flagged _0 give 3/4*100 = 75, and waterpoints with
     * neither flag do not count. The _all column pools taps and point sources.
     */
    static def qWuIndicator(Map criteria, List<Map> ids) {

        ids.each { it.criteria = criteria }

        def base = wuBase(ids)

        def stmt = {Map attrs ->
            //todo change this
            """#todo change this
  sum(_1_${attrs.indicator}_t) /
    sum(_1_${attrs.indicator}_t + _0_${attrs.indicator}_t) * 100      AS i_${attrs.indicator}_t,
  sum(_1_${attrs.indicator}_ps) /
    sum(_1_${attrs.indicator}_ps + _0_${attrs.indicator}_ps) * 100                  AS i_${attrs.indicator}_ps,
  sum(_1_${attrs.indicator}_ps + _1_${attrs.indicator}_t) /
    sum(_1_${attrs.indicator}_ps + _1_${attrs.indicator}_t + _0_${attrs.indicator}_t + _0_${attrs.indicator}_ps) * 100
                                                                        AS i_${attrs.indicator}_all
"""}
        def expressions = ids.collect { stmt(it) }.join(",")

        // As in MySQL, a line starting with # is a comment, so the commented GROUP BY has no
        // effect and #groupby# is ignored unless replaced; HAVING drops groups of 6 rows or fewer.
        return """SELECT
  district,
  sub_county,
            ${expressions}
FROM ( ${base} ) AS wu
#GROUP BY district, sub_county
#groupby#
HAVING COUNT(*) > 6
order by sub_county
"""
    }

    /**
     * For each indicator, gives the percentage of rows marked 1 among rows marked 1 or 0, plus
     * both raw counts: 8 ones and 2 zeros give 8/(8+2)*100 = 80. postFix must match the suffix the
     * base query used in its column names.
     */
    private static def calcIndicators(String baseTable, List<Map> ids, String postFix) {
        def stmt = {Map attrs ->
            def indName = "${attrs.indicator}_${postFix}"

            """
 sum(_1_${indName}) / (sum(_1_${indName}) + sum(_0_${indName})) * 100 as i_${indName},
 sum(_1_${indName}) as num_1_${indName},
 sum(_0_${indName}) as num_0_${indName}
"""
        }
        def expression = ids.collect { stmt(it) }.join(",")

        """select
district,
sub_county,
${expression}
 from (${baseTable}) as base
#groupby#
HAVING COUNT(*) > 6
order by sub_county
"""

    }

    /**
     * Collapses per-user rows into one row per waterpoint. _1 is set when three tests pass: the
     * share of tap users for whom the indicator holds reaches min_true, the share with na stays
     * below min_na, and the waterpoint has at least min_size interviews of any kind. _0 is set
     * when the share falls short but the same na and size tests pass. Example: 10 tap users, 7
     * true and 1 na, with min_true 0.6, min_na 0.2 and min_size 5, give 0.7 >= 0.6, 0.1 < 0.2 and
     * 10 >= 5, so _1 = 1 and _0 = 0.
     */
    private static def wuBase(List<Map> ids) {
        def baseQuery = wuBaseBase(ids)
        def stmt = {Map attrs ->
            """
#  Taps
  if(
      (sum(b_1_${attrs.indicator}_t) / sum(is_tap)) >= ${attrs.criteria.min_true} AND
      (sum(b_na_${attrs.indicator}_t) / sum(is_tap)) < ${attrs.criteria.min_na} AND
      count(*) >= ${attrs.criteria.min_size}, 1, 0) AS _1_${attrs.indicator}_t,

  if(
      (sum(b_1_${attrs.indicator}_t) / sum(is_tap)) < ${attrs.criteria.min_true} AND
      (sum(b_na_${attrs.indicator}_t) / sum(is_tap)) < ${attrs.criteria.min_na} AND
      count(*) >= ${attrs.criteria.min_size}, 1, 0) AS _0_${attrs.indicator}_t,

#  Point Sources
  if(
      (sum(b_1_${attrs.indicator}_ps) / sum(is_ps)) >=  ${attrs.criteria.min_true} AND
      (sum(b_na_${attrs.indicator}_ps) / sum(is_ps)) < ${attrs.criteria.min_na} AND
      count(*) >= ${attrs.criteria.min_size}, 1, 0) AS _1_${attrs.indicator}_ps,

  IF((sum(b_1_${attrs.indicator}_ps) / sum(is_ps)) < ${attrs.criteria.min_true}
     AND (sum(b_na_${attrs.indicator}_ps) / sum(is_ps)) < ${attrs.criteria.min_na} AND
     count(*) >= ${attrs.criteria.min_size}, 1, 0)  AS _0_${attrs.indicator}_ps
"""
        }
        def queries = ids.collect { stmt(it) }.join(",\n")

        def finalTableQuery = """SELECT district,
  sub_county,
  water_point              AS waterpoint,
    ${queries}
from (
      ${baseQuery}
) as wuBaseBase
group by district, sub_county, waterpoint"""

        // Cached for the qOverAll methods; it still carries the #where# of the inner query.
        cache.get()[WU_KEY] = finalTableQuery
        return finalTableQuery
    }

    /**
     * Produces one row per interview. is_tap and is_ps split users on whether _9uq1_9 is 'tap',
     * and each indicator's na_fx and _1_fx conditions are ANDed with that split, so the tap and
     * point-source sums in wuBase count only their own users.
     */
    private static def wuBaseBase(List<Map> ids) {
        def stmt = {Map attrs ->
            """
            (${attrs.na_fx})  AND (_9uq1_9 = 'tap')               AS  b_na_${attrs.indicator}_t,
            (${attrs._1_fx}) AND (_9uq1_9 = 'tap')               AS   b_1_${attrs.indicator}_t,

            (${attrs.na_fx})  AND (_9uq1_9 != 'tap')               AS b_na_${attrs.indicator}_ps,
            (${attrs._1_fx}) AND (_9uq1_9 != 'tap')               AS b_1_${attrs.indicator}_ps"""
        }
        def queries = ids.collect { stmt(it) }
        def query = queries.join(",\n")
        return """
SELECT
# interview with each user for a waterpoint
         _4district                                                AS district,
         _5subcounty                                               AS sub_county,
         replace( _8uq1_8,' ' ,'')                                 AS water_point,
         _11uq2_2                                                  AS uq2_2,

         IF(_9uq1_9 = 'tap', 1, 0)                                 AS is_tap,

         IF(_9uq1_9 != 'tap', 1, 0)                                AS is_ps,

         ${query}

        FROM tripple_study_water_users_v1
       WHERE 1 AND #where#
"""
    }

    /**
     * Needs a point-source base from qPsIndicator or districtScIndicator and a water-user base
     * from qWuIndicator, both cached earlier on this thread; the asserts throw otherwise. #where#
     * stays in both bases, so one substitution filters both.
     */
    static def qOverAllPs(Map<String, String> attrs) {
        def psBase = cache.get()[PS_KEY] as String
        def wuBase = cache.get()[WU_KEY] as String
        assert psBase: "assert tap base exists"
        assert wuBase: "assert water user base exists"
        return overAll(psBase, wuBase, attrs._1_fx, attrs.count, attrs.indicator)
    }

    static def qOverAllTaps(Map<String, String> attrs) {
        def tpBase = cache.get()[TP_KEY] as String
        def wuBase = cache.get()[WU_KEY] as String
        assert tpBase: "assert tap base exists"
        assert wuBase: "assert water user base exists"
        // Only the water-user base gets #where# set to 1, which leaves it unfiltered while the tap
        // base keeps its placeholder for the caller.
        wuBase = wuBase.replace("#where#", "1")
        return overAll(tpBase, wuBase, attrs._1_fx, attrs.count, attrs.indicator)
    }

    /**
     * Left-joins each base1 waterpoint row to the matching water-user rows, so a waterpoint with
     * several users repeats and one with none gets NULL base2 columns. The result divides the sum
     * of function by the count of non-NULL countExpr values: a sum of 12 over a count of 20 gives
     * 60.
     */
    private static def overAll(String base1, String base2, String function, String countExpr, String indicator) {
        assert countExpr: "Count expression not specified"
        return """SELECT
  base1.district,
  base1.sub_county,
 sum(${function})/count(${countExpr})   * 100              AS ${indicator}

FROM ( ${base1} ) AS base1
  LEFT JOIN  ( ${base2} ) AS base2 ON base1.waterpoint = base2.waterpoint
#groupby#
HAVING COUNT(*) > 6
order by sub_county
#GROUP BY base1.district, base1.sub_county"""
    }

    /**
     * Sums the three planning counts per group and derives each weight as a share of their total:
     * dq3_3 = 2, dq3_4 = 3 and dq3_5 = 5 give t_weight 5/10 = 0.5 and ps_weight 5/10 = 0.5.
     */
    static def subCountyData() {
        def dq3_3 = "sum(_6_3dq3_3)"
        def dq3_4 = "sum(_6_4dq3_4)"
        def dq3_5 = "sum(_6_5dq3_5)"

        def tWeight = "(${dq3_5})/(${dq3_3} + ${dq3_4} + ${dq3_5})"
        def psWeight = "(${dq3_3} + ${dq3_4} )/(${dq3_3} + ${dq3_4} + ${dq3_5})"
        return """SELECT _4district       AS district,
       lower(_6_1dq3_1) AS sub_county,
       ${dq3_3}           AS dq3_3,
       ${dq3_4}           AS dq3_4,
       ${dq3_5}           AS dq3_5,
       ${tWeight}         AS t_weight,
       ${psWeight}        AS ps_weight
FROM _6district_planning AS dp INNER JOIN tripple_study_district_staff_v1 AS ds
    ON ds.openxdata_form_data_id = dp.openxdata_form_data_id
WHERE  1 and #where#
#groupby#
order by sub_county"""
    }

    /**
     * The district base query is not cached. The returned query comes from calcIndicators with an
     * empty postfix, so its columns, like the base query's _1_x_ and _0_x_, are named with a
     * trailing underscore after the indicator, such as i_x_.
     */
    static def districtIndicator(List<Map> ids, String ... extraCols = []) {

        def stmt = {Map attr ->
            """
    ${attr._1_fx}   AS _1_${attr.indicator}_,
    ${attr._0_fx}   AS _0_${attr.indicator}_"""
        }
        def expressions = ids.collect { stmt(it) }.join(",")

        String extraColString = extraCols.join(",\n")
        extraColString = extraColString ? "${extraColString}," : extraColString

        def baseQuery = """SELECT
        _4district                                                   AS district,
        dp._6_1dq3_1                                                 AS sub_county,
        ${extraColString}
        ${expressions}
      FROM tripple_study_district_staff_v1 ps INNER JOIN _6district_planning AS dp
    ON ps.openxdata_form_data_id = dp.openxdata_form_data_id
      WHERE _4district IS NOT NULL AND #where#
"""
        return calcIndicators(baseQuery, ids, "")
    }

    /**
     * Replaces any point-source base cached by qPsIndicator, so a later qOverAllPs joins against
     * this table instead.
     */
    static def districtScIndicator(List<Map> ids, String ... extraCols = []) {
        def stmt = {Map attr ->
            """
    ${attr._1_fx}   AS _1_${attr.indicator}_ps,
    ${attr._0_fx}   AS _0_${attr.indicator}_ps"""
        }
        def expressions = ids.collect { stmt(it) }.join(",")

        String extraColString = extraCols.join(",\n")
        extraColString = extraColString ? "${extraColString}," : extraColString

        def query = """SELECT
        ps._4district                                                                       AS district,
        ps._5subcounty                                                                      AS sub_county,
        replace(_7waterpoint_id,' ','')                                                            AS waterpoint,
        ${extraColString}
        ${expressions}
      FROM sdi_point_sources_and_wuc_members_v2 ps
      WHERE _5subcounty IS NOT NULL AND #where#
"""
        cache.get()[PS_KEY] = query
        return calcIndicators(query, ids, "ps")
    }

    /**
     * Prints a generated tap query to standard output.
     */
    static void main(String ... args) {
        def clean = "if(tp._38tcq2_9 = 'no' AND _28WSSBQ6_1 = 'no' AND _28WSSBQ6_1 = 'no', 1, 0)"
        def notNull = "(tp._38tcq2_9 != 'dont_know'\n" +
                "          AND _28WSSBQ6_1 != 'dont_know'\n" +
                "          AND _28WSSBQ6_1 != 'dont_know')"

        println qTapIndicator([[indicator: 'ep', _1_fx: "${clean}", _0_fx: "!(${clean}) and $notNull "]])

    }

    /**
     * Produces a 0/1 SQL flag: ifTrue('q1') gives if(q1 = 'yes', 1,0).
     */
    static String ifTrue(String column, String value = 'yes') {
        value = value instanceof Number ? value : "'$value'"
        return "if(${column} = ${value}, 1,0)"
    }

    /**
     * Takes 'no' as the default value, so nifTrue('q1') gives if(q1 = 'no', 1,0).
     */
    static String nifTrue(String column, String value = 'no') {
        return ifTrue(column, value)
    }

    /**
     * Numbers pass through unquoted; any other value becomes a single-quoted literal.
     */
    static String escape(Object value) {
        return value instanceof Number ? value : "'$value'"
    }

    /**
     * Joins NULL-safe columns with and: allTrue('ps', 'a', 'b') gives ifnull(a_ps,0) and
     * ifnull(b_ps,0).
     */
    static String allTrue(String postFix, String... indicators) {
        return indicators.collect { safeNum "${it}_${postFix}" }.join(" and ")
    }

    /**
     * Works like allTrue but on the _1_ flag columns, for example _1_a_ps.
     */
    static String allTrue_i(String postFix, String... indicators) {
        return indicators.collect { safeNum "_1_${it}_${postFix}" }.join(" and ")
    }

    /**
     * Adds the flags and applies a trailing comparison: all_i(' >= 2', 't', 'a', 'b') gives
     * (ifnull(_1_a_t,0) + ifnull(_1_b_t,0)) >= 2, meaning at least two indicators hold.
     */
    static String all_i(String condition, String postFix, String... indicators) {
        def expression = indicators.collect { safeNum "_1_${it}_${postFix}" }.join(" + ")
        return "($expression) ${condition.trim()}"
    }

    /**
     * The condition is appended to each column, and the NULL-safe terms are then joined with or:
     * colAny("= 'yes'", 'a', 'b') gives ifnull(a = 'yes',0) or ifnull(b = 'yes',0).
     */
    static def colAny(String condition, String ... columns){
        return columns.collect { safeNum("${it} ${condition}") }.join(" or ")
    }

    /**
     * Registers each label under three result column names: key 'x' maps i_x_ps, i_x_t and i_x_a
     * to the same label.
     */
    static Map<String, String> createLabelMap(Map<String, String> lbls) {
        Map rt = [:]
        lbls.each { k, v -> rt["i_${k}_ps"] = v; rt["i_${k}_t"] = v; rt["i_${k}_a"] = v }
        return rt
    }

    /**
     * Turns NULL into 0, so sums and and/or chains treat a missing answer as false.
     */
    static String safeNum(String column) {
        return "ifnull(${column},0)"
    }
}
