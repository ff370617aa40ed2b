/*
 * Builds MySQL query strings that return per-district and per-sub-county indicator percentages for
 * taps, point sources and water users. Each query keeps #where# and #groupby# tokens for later
 * substitution, and lines starting with # are SQL comments. Tap and point-source queries wrap a
 * row-level base that emits _1_ and _0_ columns per indicator. Water-user queries stack three
 * layers: interview flags, then a per-waterpoint verdict, then percentages. The base queries go
 * into a per-thread map, so qOverAllPs and qOverAllTaps work only after qPsIndicator or
 * qTapIndicator and qWuIndicator have run on the same thread.
 */
package filterreport

/**
 * This class generates SQL queries for the report.
 */
class TableFunctionsRd2 {

  // per-thread store of the last generated base queries
  static ThreadLocal cache = new ThreadLocal<Map>() {
    // Each thread gets its own empty map on its first get, so concurrent requests do not overwrite
    // each other's stored base queries; entries stay until the next build on that thread replaces
    // them.
    @Override
    protected Map initialValue() {
      [:]
    }
  }

  /**
   * Keys into the per-thread map for the water-user, point-source and tap base queries.
   */
  static Object WU_KEY = 'wu'
  static Object PS_KEY = 'ps'
  static Object TP_KEY = 'tp'

  /**
   * Each map in ids needs indicator, _1_fx and _0_fx, which are SQL expressions yielding 1 or 0;
   * indicator 'ep' gives columns _1_ep_t and _0_ep_t.
   */
  static Object qTapIndicator(List<Map> ids, String... extraCols) {
    def indicatorFx = { Map attr ->
      """
    ${attr._1_fx}   AS _1_${attr.indicator}_t,
    ${attr._0_fx}   AS _0_${attr.indicator}_t"""
    }
    def expressions = ids
        .collect { indicatorFx(it) }
        .join(',')

    String extraColString = extraCols.join(',\n')
    // Extra columns come before the indicator expressions, so they need a trailing comma; with
    // none the string stays empty and no stray comma appears.
    extraColString = extraColString ? "$extraColString," : extraColString
    def query = """SELECT
  tp._4district                    AS district,
  tp._5subcounty                   AS sub_county,
 replace(_7waterpoint_id, ' ','')                          AS waterpoint,
  _10tq2_2                         AS tp_scheme,
  $extraColString
  $expressions
     FROM tripple_study_taps_and_committee_members_v2 tp LEFT JOIN tripple_study_wssb_members_v2 wssb ON wssb._8wssbq1_7 = tp._10tq2_2
WHERE tp._5subcounty IS NOT NULL AND  #where#
"""
    // Stored with #where# still unresolved so qOverAllTaps can reuse the same tap base.
    cache.get()[TP_KEY] = query
    calcIndicators(query, ids, 't')
  }

  /**
   * Same shape as qTapIndicator but over the point-source table with the _ps suffix, and with no
   * join.
   */
  static Object qPsIndicator(List<Map> ids, String... extraCols) {
    def indicatorFx = { Map attr ->
      """
    ${attr._1_fx}   AS _1_${attr.indicator}_ps,
    ${attr._0_fx}   AS _0_${attr.indicator}_ps"""
    }

    def expressions = ids
        .collect { indicatorFx(it) }
        .join(',')
    String extraColString = extraCols.join(',\n')
    extraColString = extraColString ? "$extraColString," : extraColString

    def query = """SELECT
        ps._4district                                                                       AS district,
        ps._5subcounty                                                                      AS sub_county,
        replace(_7waterpoint_id,' ','')                                                            AS waterpoint,
        $extraColString
        $expressions
      FROM sdi_point_sources_and_wuc_members_v2 ps
      WHERE _5subcounty IS NOT NULL AND #where#
"""
    // Stored for qOverAllPs.
    cache.get()[PS_KEY] = query
    calcIndicators(query, ids, 'ps')
  }

  static Object qWuIndicator(Map criteria, List<Map> ids) {
    // Mutates the caller's maps; wuBase reads criteria.min_true, min_na and min_size from each
    // one.
    ids.each {
      it.criteria = criteria
    }
    def base = wuBase(ids)
    // Percent of waterpoints judged 1 for taps, point sources and both together; for example, ps
    // ones 2, tap ones 1, tap zeros 1 and ps zeros 0 give 3 / 4 * 100 = 75 for the combined
    // column.
    def indicatorFx = { Map attrs ->
      """#todo change this
  sum(_1_${attrs.indicator}_t) /
    sum(_1_${attrs.indicator}_t + _0_${attrs.indicator}_t) * 100      AS i_${attrs.indicator}_t,
  sum(_1_${attrs.indicator}_ps) /
    sum(_1_${attrs.indicator}_ps + _0_${attrs.indicator}_ps) * 100                  AS i_${attrs.indicator}_ps,
  sum(_1_${attrs.indicator}_ps + _1_${attrs.indicator}_t) /
    sum(_1_${attrs.indicator}_ps + _1_${attrs.indicator}_t + _0_${attrs.indicator}_t + _0_${attrs.indicator}_ps) * 100
                                                                        AS i_${attrs.indicator}_all
"""
    }
    def expressions = ids
        .collect { indicatorFx(it) }
        .join(',')

    """SELECT
  district,
  sub_county,
            $expressions
FROM ( $base ) AS wu
#GROUP BY district, sub_county
#groupby#
HAVING COUNT(*) > 6
order by sub_county
"""
  }

  /**
   * Percent of base rows marked 1 among those marked 1 or 0, plus both raw counts; 3 ones and 1
   * zero give 3 / (3 + 1) * 100 = 75. HAVING drops groups with fewer than 7 rows.
   */
  private static calcIndicators(String baseTable, List<Map> ids, String postFix) {
    def indicatorFx = { Map attrs ->
      def indName = "${attrs.indicator}_$postFix"
      """
 sum(_1_$indName) / (sum(_1_$indName) + sum(_0_$indName)) * 100 as i_$indName,
 sum(_1_$indName) as num_1_$indName,
 sum(_0_$indName) as num_0_$indName
"""
    }

    def expression = ids
        .collect { indicatorFx(it) }
        .join(',')

    """select
district,
sub_county,
$expression
 from ($baseTable) as base
#groupby#
HAVING COUNT(*) > 6
order by sub_county
"""
  }

  /**
   * Groups interviews by waterpoint and turns the shares into a 1 or 0 verdict per indicator and
   * source type.
   */
  private static wuBase(List<Map> ids) {
    def baseBase = wuBaseBase(ids)
    // With min_true 0.5, min_na 0.3 and min_size 3, a waterpoint with 4 tap interviews, 3 flagged
    // 1 and none NA gives 0.75 >= 0.5, so _1_ is 1 and _0_ is 0. If the NA share or the count
    // condition fails, both are 0 and the waterpoint counts on neither side. count(*) counts every
    // interview at the waterpoint, tap or not.
    def baseFx = { Map attrs ->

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

    def queries = ids
        .collect { baseFx(it) }
        .join(',\n')
    def finalTableQuery = """SELECT district,
  sub_county,
  water_point              AS waterpoint,
    $queries
from (
      $baseBase
) as wuBaseBase
group by district, sub_county, waterpoint"""
    // This is the query overAll joins on waterpoint, which is why water_point is renamed here.
    cache.get()[WU_KEY] = finalTableQuery
    finalTableQuery
  }

  /**
   * One row per interview: each flag is true only when the indicator expression holds and the
   * interview matches the source type, so is_tap and is_ps give wuBase its denominators. Each map
   * also needs na_fx.
   */
  private static wuBaseBase(List<Map> ids) {
    def baseFx = { Map attrs ->

      """
            (${attrs.na_fx})  AND (_8uq1_9 = 'tap')               AS  b_na_${attrs.indicator}_t,
            (${attrs._1_fx}) AND (_8uq1_9 = 'tap')               AS   b_1_${attrs.indicator}_t,

            (${attrs.na_fx})  AND (_8uq1_9 != 'tap')               AS b_na_${attrs.indicator}_ps,
            (${attrs._1_fx}) AND (_8uq1_9 != 'tap')               AS b_1_${attrs.indicator}_ps"""
    }
    def queries = ids
        .collect { baseFx(it) }

    def query = queries.join(',\n')

    """
SELECT
# interview with each user for a waterpoint
         _4district                                                AS district,
         _5subcounty                                               AS sub_county,
         replace( _7waterpoint_id,' ' ,'')                                 AS water_point,
         _10uq2_2                                                  AS uq2_2,

         IF(_8uq1_9 = 'tap', 1, 0)                                 AS is_tap,

         IF(_8uq1_9 != 'tap', 1, 0)                                AS is_ps,

         $query

        FROM tripple_study_water_users_v2
       WHERE 1 AND #where#
"""
  }

  /**
   * Groovy asserts are always active, so a missing base throws an AssertionError instead of
   * producing a broken query.
   */
  static Object qOverAllPs(Map<String, String> attrs) {
    def psBase = cache.get()[PS_KEY] as String
    def wuBase = cache.get()[WU_KEY] as String
    assert psBase: "assert tap base exists"
    assert wuBase: "assert water user base exists"
    overAll(psBase, wuBase, attrs._1_fx, attrs.count, attrs.indicator)
  }

  static Object qOverAllTaps(Map<String, String> attrs) {
    def tpBase = cache.get()[TP_KEY] as String
    def wuBase = cache.get()[WU_KEY] as String
    assert tpBase: "assert tap base exists"
    assert wuBase: "assert water user base exists"
    // Replacing every #where# in the water-user part with an always-true 1 means a later
    // substitution touches only the tap base.
    wuBase = wuBase.replace('#where#', '1')
    overAll(tpBase, wuBase, attrs._1_fx, attrs.count, attrs.indicator)
  }

  /**
   * The left join keeps base1 waterpoints that have no water-user match. count ignores NULLs, so
   * countExpr decides which rows form the denominator; 5 of 8 counted rows gives 62.5.
   */
  private static Object overAll(String base1, String base2, String function, String countExpr, String indicator) {
    assert countExpr: 'Count expression not specified'
    """SELECT
  base1.district,
  base1.sub_county,
 sum($function)/count($countExpr)   * 100              AS $indicator

FROM ( $base1 ) AS base1
  LEFT JOIN  ( $base2 ) AS base2 ON base1.waterpoint = base2.waterpoint
#groupby#
HAVING COUNT(*) > 6
order by sub_county
#GROUP BY base1.district, base1.sub_county"""
  }

  /**
   * Weights give each source type's share of the summed district-planning figures; sums 2, 3 and 5
   * give t_weight 5/10 = 0.5 and ps_weight 5/10 = 0.5, and the two add up to 1 whenever the total
   * is nonzero.
   */
  static Object subCountyData() {
    //  knows the name of the table and column names, bad for testing.
    def dq3_3 = 'sum(_6_3dq3_3)'
    def dq3_4 = 'sum(_6_4dq3_4)'
    def dq3_5 = 'sum(_6_5dq3_5)'
    def t_weight = "($dq3_5)/($dq3_3 + $dq3_4 + $dq3_5)"
    def ps_weight = "($dq3_3 + $dq3_4 )/($dq3_3 + $dq3_4 + $dq3_5)"
    """SELECT _4district       AS district,
       lower(_6_1dq3_1) AS sub_county,
       $dq3_3           AS dq3_3,
       $dq3_4           AS dq3_4,
       $dq3_5           AS dq3_5,
       $t_weight         AS t_weight,
       $ps_weight        AS ps_weight
FROM _6district_planning AS dp INNER JOIN tripple_study_district_staff_v1 AS ds
    ON ds.openxdata_form_data_id = dp.openxdata_form_data_id
WHERE  1 and #where#
#groupby#
order by sub_county"""
  }

  static void main(String... args) {
    def clean = "if(tp._38tcq2_9 = 'no' AND _28WSSBQ6_1 = 'no' AND _28WSSBQ6_1 = 'no', 1, 0)"
    def notNull = """(tp._38tcq2_9 != 'dont_know'
          AND _28WSSBQ6_1 != 'dont_know'
          AND _28WSSBQ6_1 != 'dont_know')"""
    println qTapIndicator([[indicator: 'ep', _1_fx: "$clean", _0_fx: "!($clean) and $notNull "]])
  }

  /**
   * Turns NULL into 0, so a missing value counts as false in the and/or chains and adds nothing to
   * the sums.
   */
  static String safeNum(String column) {
    "ifnull($column,0)"
  }

  /**
   * Passes an empty array, so the generated SELECT has no extra columns.
   */
  static Object qTapIndicator(List<Map> ids) {
    qTapIndicator(ids, [] as String[])
  }

  static Object qPsIndicator(List<Map> ids) {
    qPsIndicator(ids, [] as String[])
  }

  /**
   * For example, ifTrue('x', 'yes') gives if(x = 'yes', 1,0).
   */
  static String ifTrue(String column, String value) {
    value = value instanceof Number ? value : "'$value'"
    "if($column = $value, 1,0)"
  }

  /**
   * Delegates unchanged, so it builds the same equality test as ifTrue.
   */
  static String nifTrue(String column, String value) {
    ifTrue(column, value)
  }

  static String ifTrue(String column) {
    ifTrue(column, 'yes')
  }

  /**
   * Tests whether the column equals 'no'.
   */
  static String nifTrue(String column) {
    nifTrue(column, 'no')
  }

  /**
   * Numbers pass through unquoted; anything else is wrapped in single quotes.
   */
  static String escape(Object value) {
    value instanceof Number ? value : "'$value'"
  }

  /**
   * For example, allTrue('t', 'a', 'b') gives ifnull(a_t,0) and ifnull(b_t,0).
   */
  static String allTrue(String postFix, String... indicators) {
    indicators.collect { safeNum("${it}_${postFix}") }.join(' and ')
  }

  /**
   * Same as allTrue but on the _1_ columns, for example ifnull(_1_a_t,0).
   */
  static String allTrue_i(String postFix, String... indicators) {
    indicators.collect { safeNum("_1_${it}_${postFix}") }.join(' and ')
  }

  /**
   * For example, all_i('>= 2', 't', 'a', 'b') gives (ifnull(_1_a_t,0) + ifnull(_1_b_t,0)) >= 2,
   * which tests how many indicators are 1.
   */
  static String all_i(String condition, String postFix, String... indicators) {
    def expression = indicators.collect { safeNum("_1_${it}_${postFix}") }.join(' + ')
    "($expression) ${condition.trim()}"
  }

  /**
   * Returns a SQL fragment containing an
   * "or" expression of each column with a given condition
   * e.g. colAny("= 'yes'", 'col1','col2'...'coln') produces
   * ifnull(col1 = 'yes',0) or ifnull(col2 = 'yes',0) or ... ifnull(coln = 'yes',0)
   */
  static Object colAny(String condition, String... columns) {
    columns.collect { safeNum("$it $condition") }.join(' or ')
  }

  /**
   * Creates a label map keyed by i_<key>_ps, i_<key>_t and i_<key>_a from a label map.
   */
  static Map<String, String> createLabelMap(Map<String, String> lbls) {
    // For example, {x: 'X'} gives i_x_ps, i_x_t and i_x_a, all mapped to 'X'; duplicate keys
    // cannot arise because each source key yields distinct names.
    def map = [:]
    lbls.each { k, v ->
      map["i_${k}_ps"] = v
      map["i_${k}_t"] = v
      map["i_${k}_a"] = v
    }
    map
  }
}
