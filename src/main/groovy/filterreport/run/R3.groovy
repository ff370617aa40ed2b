package filterreport.run

import csvgraphs.CSVGraph
import csvgraphs.CSVUtils
import filterreport.GroupBy
import filterreport.SqlFilterReport
import fuzzycsv.FuzzyCSVTable
import net.sf.dynamicreports.report.builder.DynamicReports
import net.sf.dynamicreports.report.constant.PageOrientation
import net.sf.dynamicreports.report.constant.PageType

import static csvgraphs.Templates.boldStyle
import static csvgraphs.Templates.italicStyle
import static net.sf.dynamicreports.report.builder.DynamicReports.cmp
import static net.sf.dynamicreports.report.builder.DynamicReports.stl

if(action=='p_get_filters'){

    SqlFilterReport sqlFilter = new SqlFilterReport(sql: sql,
            definedFilters: ['district'],
            tableNames: ['tripple_study_water_users_v1'],
            groups: [new GroupBy(groupName: 'District', groupByClause: 'district,sub_county'),
                     new GroupBy(groupName: 'National(Ignores Filters)', groupByClause: 'district')])
    sqlFilter.filterTableColumnMap = [
            'district': ['tripple_study_water_users_v1': '_4district', '*':'_4district'],
            'sub_county': ['tripple_study_water_users_v1':'_5subcounty']]

    return sqlFilter
}

SqlFilterReport filter = p_filter

def firstColumn = 'sub_county'
Boolean isNational = false
if (filter.groupBy?.groupName == 'National(Ignores Filters)') {
    filter.filters.clear()
    firstColumn = 'district'
    isNational = true
}
def qualityQuery = """
# NEW QUERY FOR QUALITY DELIVERY
# % of water facilities for which at least 80% of the users are satisfied with the water quality
# At least 8 users are "Very happy" or "Happy" with water colour, taste and odour  = 1
# Lessthan 8 users answers are "Very happy" or "Happy" with water colour, taste and odour and less than 4 "Not available = 0
# At least 4 "Not available" = N.A.

SELECT
  wu2.district,
  wu2.sub_county,
  sum(wu2.water_qlty_score),
  count(*),
  sum(wu2.water_qlty_score) / (sum(not_satisfactory) + sum(water_qlty_score)) * 100 AS quality_score
FROM (
       SELECT
         wu1.district,
         wu1.sub_county,
         wu1.water_point,
         sum(water_qlty_score)                                          AS water_quality_num,
# At least 8 users are "Very happy" or "Happy" with water colour, taste and odour  = 1
         if(sum(water_qlty_score) >= 8, 1, 0)                           AS water_qlty_score,
         if(sum(water_qlty_score) < 8 AND sum(not_available) < 4, 1, 0) AS not_satisfactory
       FROM (
              SELECT
                Upper(wu._4district)                                                         AS district,
                wu._5subcounty                                                        AS sub_county,
                replace(wu._8uq1_8, ' ', '')                                          AS water_point,
                wu._17uq4_1                                                           AS water_color_feeling,
                wu._18uq4_2                                                           AS water_taste_feeling,
                wu._19uq4_3                                                           AS water_odour_feeling,

                if((wu._17uq4_1 LIKE 'very_happy' OR wu._17uq4_1 LIKE 'happy') AND
                   (wu._18uq4_2 LIKE 'very_happy' OR wu._18uq4_2 LIKE 'happy') AND
                   (wu._19uq4_3 LIKE 'very_happy' OR wu._19uq4_3 LIKE 'happy'), 1, 0) AS water_qlty_score,

                if(wu._17uq4_1 LIKE 'no_answer' OR wu._18uq4_2 LIKE 'no_answer' OR
                   wu._19uq4_3 LIKE 'no_answer', 1, 0)                                AS not_available

              FROM tripple_study_water_users_v1 AS wu
              WHERE _5subcounty IS NOT null
              Having 1 and #where#
            ) AS wu1
       GROUP BY wu1.sub_county, wu1.district, wu1.water_point
     ) AS wu2
#groupby#
HAVING count(*) > 6
"""
qualityQuery = filter.getProcessedSql(qualityQuery)

def quantityQuery = """
# Users' satisfaction with water quantity
# % of water facilities for which at least 80% of the users are able to collect the amount of water they require
# At least 8 users able to collect as much water they wanted = 1
# Less than 8 users able to collect as much water they wanted and less than 4 "Not available = 0
# At least 4 "Not available" = N.A.


SELECT
  district,
  sub_county,
  waterpoint,
  sum(is_satisfying)                                                      AS satisgying_waterpoints,
  sum(not_satisfying)                                                     AS satisgying_waterpoints,
  count(*)                                                                AS num_of_watepoints,
  (sum(is_satisfying) / (sum(is_satisfying) + sum(not_satisfying)) * 100) AS quantity_score
FROM (
       SELECT
         Upper(wu._4district)                                             AS district,
         wu._5subcounty                                            AS sub_county,
        replace( wu._8uq1_8,' ','')                                                AS waterpoint,
         sum(IF((wu._20uq4_4 LIKE 'yes'), 1, 0))                   AS num_qtty_satisfactory,
         COUNT(*)                                                  AS reponses,
# At least 8 users able to collect as much water they wanted = 1 else 0
         IF(sum(IF((wu._20uq4_4 LIKE 'yes'), 1, 0)) >= 8, 1, 0)    AS is_satisfying,
         IF(sum(
                IF((wu._20uq4_4 LIKE 'dont_know'), 1, 0)) < 4
            AND sum(
                    IF((wu._20uq4_4 LIKE 'yes'), 1, 0)) < 8, 1, 0) AS not_satisfying
       FROM tripple_study_water_users_v1 wu
       WHERE _5subcounty IS NOT NULL
       GROUP BY sub_county, district, waterpoint
       HAVING  1 and #where#
     ) AS wu1
#groupby#
HAVING COUNT(*) > 6"""
quantityQuery = filter.getProcessedSql(quantityQuery)

def reliabilityQuery = """
# Users' satisfaction with reliability
# At least 8 answers are "Rarely" or "Never" = 1
# Less than 8 answers "Rarely" or "Never" and less than 4 "Not available = 0
# At least 4 "Not available" = N.A.
# For both point sources and taps: UQ4.6

SELECT
  district,
  sub_county,
  waterpoint,
  sum(is_satisfying)                                                      AS satisfying_waterpoints,
  count(*)                                                                AS num_of_watepoints,
  (sum(is_satisfying) / (sum(is_satisfying) + sum(not_satisfying)) * 100) AS reliability_score
FROM (
       SELECT
         Upper(wu._4district)                                                                       AS district,
         wu._5subcounty                                                                       AS sub_county,
         replace(wu._8uq1_8,' ','')                                                                       AS waterpoint,
         sum(IF((wu._22uq4_6 LIKE 'rarely_or_never' OR wu._22uq4_6 LIKE 'seldom'), 1, 0)) AS reliability,
         COUNT(*)                                                                         AS reponses,
# At least 8 answers are "Rarely" or "Never" = 1
         if(sum(
                IF((wu._22uq4_6 LIKE 'rarely_or_never' OR wu._22uq4_6 LIKE 'seldom'), 1, 0)
            ) >= 8, 1, 0)                                                                 AS is_satisfying,

         if(sum(IF((wu._22uq4_6 LIKE 'rarely_or_never' OR wu._22uq4_6 LIKE 'seldom'), 1, 0)) < 8
            AND sum(IF((wu._22uq4_6 LIKE 'no_answer'), 1, 0)) < 4, 1, 0)                  AS not_satisfying

       FROM tripple_study_water_users_v1 wu
       WHERE _6uq1_6 IS NOT NULL
       GROUP BY sub_county, district, waterpoint
       HAVING  1 and #where#
     ) AS wu1
#groupby#
HAVING COUNT(*) > 6
"""
reliabilityQuery = filter.getProcessedSql(reliabilityQuery)

def accessibilityQuery = """
# Users' satisfaction with accessibility
# % of water facilities for which at least 80% of the users are satisfied with the time spent collecting water
# At least 8 answers are "Very happy" or "Happy" = 1
# Less than 8 answers "Very happy" or "Happy" and less than 4 "Not available = 0
# At least 4 "Not available" = N.A.
# For both point sources and taps: UQ4.5

SELECT
  district,
  sub_county,
  waterpoint,
  sum(is_satisfying)                                                      AS satisfying_waterpoints,
  count(*)                                                                AS num_of_watepoints,
  (sum(is_satisfying) / (sum(is_satisfying) + sum(not_satisfying)) * 100) AS accessibility_score
FROM (
       SELECT
         Upper(wu._4district)                                                            AS district,
         wu._5subcounty                                                           AS sub_county,
         replace(wu._8uq1_8, ' ', '')                                             AS waterpoint,
         sum(IF(wu._21uq4_5 LIKE 'happy' OR wu._21uq4_5 LIKE 'very_happy', 1, 0)) AS num_satisfied,
         COUNT(*)                                                                 AS responses,
# At least 8 answers are "Rarely" or "Never" = 1
         if(sum(
                IF(wu._21uq4_5 LIKE 'happy' OR wu._21uq4_5 LIKE 'very_happy', 1, 0)
            ) >= 8, 1, 0)                                                         AS is_satisfying,
         if(sum(
                IF(wu._21uq4_5 LIKE 'happy' OR wu._21uq4_5 LIKE 'very_happy', 1, 0)
            ) < 8 AND
            sum(IF(wu._21uq4_5 LIKE 'no_answer', 1, 0)) < 4, 1, 0)                AS not_satisfying

       FROM tripple_study_water_users_v1 wu
       WHERE _5subcounty IS NOT NULL
       GROUP BY sub_county, district, waterpoint
        Having   1 and #where#
     ) AS wu1
#groupby#
HAVING COUNT(*) > 6

"""
accessibilityQuery = filter.getProcessedSql(accessibilityQuery)

def ttSatisfnOfServiceQuery = """# Value of Users' satisfaction with the service delivered =(# Facilities for which users are satisfied with at least 3 out of the 4 sub indicators )/(# Facilities surveyed)
# Calculation of Value of User satisfaction with the service delivered = (COUNT(>=3)(1(USWQ),1( UQ4.4),1(UQ4.5),1(UQ4.6)) )/(# UQ4.1)x 100
SELECT
  wu2.district,
  wu2.sub_county,
  sum(if((water_qlty_score + water_qtty_score + reliability_score + accessibility_score) >= 3, 1, 0)) / count(*) *
  100 AS overall_satisfaction
FROM (
       SELECT
         wu1.district,
         wu1.sub_county,
         wu1.water_point,
         sum(water_qlty_score)                   AS water_quality_num,
         if(sum(water_qlty_score) >= 8, 1, 0)    AS water_qlty_score,
         if(sum(water_qtty_score) >= 8, 1, 0)    AS water_qtty_score,
         if(sum(reliability_score) >= 8, 1, 0)   AS reliability_score,
         if(sum(accessibility_score) >= 8, 1, 0) AS accessibility_score

       FROM (
              SELECT
               Upper(wu._4district)                                                               AS district,
                wu._5subcounty                                                              AS sub_county,
                replace(wu._8uq1_8, ' ', '')                                                AS water_point,
                wu._17uq4_1                                                                 AS water_color_feeling,
                wu._18uq4_2                                                                 AS water_taste_feeling,
                wu._19uq4_3                                                                 AS water_odour_feeling,

                if((wu._17uq4_1 LIKE 'very_happy' OR wu._17uq4_1 LIKE 'happy') AND
                   (wu._18uq4_2 LIKE 'very_happy' OR wu._18uq4_2 LIKE 'happy') AND
                   (wu._19uq4_3 LIKE 'very_happy' OR wu._19uq4_3 LIKE 'happy'), 1, 0)       AS water_qlty_score,

                IF((wu._20uq4_4 LIKE 'yes'), 1, 0)                                          AS water_qtty_score,

                IF((wu._22uq4_6 LIKE 'rarely_or_never' OR wu._22uq4_6 LIKE 'seldom'), 1, 0) AS reliability_score,

                IF(wu._21uq4_5 LIKE 'happy' OR wu._21uq4_5 LIKE 'very_happy', 1, 0)         AS accessibility_score
              FROM tripple_study_water_users_v1 AS wu
              WHERE _5subcounty IS NOT null
              Having  1 and #where#
            ) AS wu1
       GROUP BY wu1.sub_county, wu1.district, wu1.water_point
     ) AS wu2
#groupby#
HAVING count(*) > 6
"""
ttSatisfnOfServiceQuery = filter.getProcessedSql(ttSatisfnOfServiceQuery)

def scData = FuzzyCSVTable.tbl(CSVUtils.toCSV(sql.rows(qualityQuery), firstColumn, 'quality_score')) \
.fullJoin(CSVUtils.toCSV(sql.rows(quantityQuery), firstColumn, 'quantity_score'), firstColumn) \
.fullJoin(CSVUtils.toCSV(sql.rows(accessibilityQuery), firstColumn, 'accessibility_score'), firstColumn)\
.fullJoin(CSVUtils.toCSV(sql.rows(reliabilityQuery), firstColumn, 'reliability_score'), firstColumn) \
.fullJoin(CSVUtils.toCSV(sql.rows(ttSatisfnOfServiceQuery), firstColumn, 'overall_satisfaction'), firstColumn)
println(scData)

// ########################### AGGREGATE BY DISRICT

// the per-water-point groupings above list sub_county first, so these patterns find only the #groupby# line
def space = '\\s+'
def zeroOrNoSpace = '\\s*'
def groupByLine = "(?i)group${space}by${space}district${zeroOrNoSpace},${zeroOrNoSpace}sub_county"
def replaceGroupLine = 'group by district'
if (isNational) {
    replaceGroupLine = ''
    groupByLine = "(?i)group${space}by${space}district${zeroOrNoSpace}"
}
def dData = FuzzyCSVTable.tbl(CSVUtils.toCSV(sql.rows(qualityQuery.replaceFirst(groupByLine, replaceGroupLine)), 'district', 'quality_score')) \
.fullJoin(CSVUtils.toCSV(sql.rows(quantityQuery.replaceFirst(groupByLine, replaceGroupLine)), 'district', 'quantity_score'), 'district') \
.fullJoin(CSVUtils.toCSV(sql.rows(accessibilityQuery.replaceFirst(groupByLine, replaceGroupLine)), 'district', 'accessibility_score'), 'district') \
.fullJoin(CSVUtils.toCSV(sql.rows(reliabilityQuery.replaceFirst(groupByLine, replaceGroupLine)), 'district', 'reliability_score'), 'district') \
.fullJoin(CSVUtils.toCSV(sql.rows(ttSatisfnOfServiceQuery.replaceFirst(groupByLine, replaceGroupLine)), 'district', 'overall_satisfaction'), 'district')

if (isNational)
    dData.csv[1][0] = 'NATIONAL'

scData = scData.mergeByAppending(dData)
def labels = [district: 'District', sub_county: 'Sub County/District', quality_score: '% Quality Stsfn',
quantity_score: '% Quantity Stsfn', accessibility_score: '% Accesibility Stsfn',
reliability_score: '% Reliability Stsfn', overall_satisfaction: '% TT Stsfn']

CSVGraph g = new CSVGraph('Service Delivery Indicators', "Users' satisfaction with the service delivered",
        'http://water-reports.example',
        'imageurl', scData.csv).
        setChart(DynamicReports.cht.barChart()).
        setMaxGraphValue(100).
        setChartLabelTilt(true).setLabelMap(labels)

g.getColumnsForChart().each {
    it.setPattern("###")
}

// header block shown above the headings: date, period, area and indicator description
g.callBeforeHeadings { List cmps ->

    def areaComponent
    if (isNational) {
        areaComponent = cmp.text('NATIONAL').setFixedWidth(100)
    } else {
        def value = filter.filters[0].value
        def upperCase = value instanceof List ? value[0].toUpperCase() : value.toString().toUpperCase()
        areaComponent = cmp.text("$upperCase").setFixedWidth(100)
    }
    cmps << cmp.horizontalFlowList(cmp.text('DATE:').setFixedWidth(40).setStyle(boldStyle),
            cmp.text(new Date()).setFixedWidth(100),
            cmp.text('PERIOD:').setFixedWidth(60).setStyle(boldStyle),
            cmp.text('BASELINE ROUND 1').setFixedWidth(160),
            cmp.text('AREA:').setFixedWidth(50).setStyle(boldStyle),
            areaComponent)
    cmps << cmp.verticalGap(10)
    cmps << cmp.line()
    cmps << cmp.verticalGap(10)
    cmps << cmp.text('Indicator:').setStyle(stl.style().italic().bold())
    cmps << cmp.text("USERS' SATISFACTION WITH THE SERVICE DELIVERED:").setStyle(boldStyle)
    cmps << cmp.text("% of water facilities for which users are satisfied with 3 out of the 4 service parameters (quality, quantity, accessibility and reliability)")
    cmps << cmp.verticalGap(10)
    cmps << cmp.text('Sub-Indicators:').setStyle(stl.style(italicStyle).bold())
}

g.headings = ["USERS' SATISFACTION WITH WATER QUALITY": '% of water facilities for which at least 80% of the users are satisfied with the water quality',
               "USERS' SATISFACTION WITH WATER QUANTITY": '% of water facilities for which at least 80% of the users are able to collect the amount of water they require',
               "USERS' SATISFACTION WITH ACCESSIBILITY": '% of water facilities for which at least 80% of the users are satisfied with the time spent collecting water',
               "USERS' SATISFACTION WITH RELIABILITY": '% of water facilities for which at least 80% of the users are satisfied with the continuity of the water service']

return g.report
        .setPageFormat(PageType.A4, PageOrientation.PORTRAIT)
        .setUseFieldNameAsDescription(true)
