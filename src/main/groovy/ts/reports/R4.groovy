/*
 * Computes three water-quantity percentages per sub county from survey tables: quantity delivered
 * by taps, quantity delivered by point sources, and quantity accessed by users. Each query result
 * is reduced to a sub_county key plus one percentage column. The three are then full-joined on
 * sub_county into one table. That table is rendered as a labelled report with explanatory headings
 * and returned to the caller.
 */
package ts.reports

import csvgraphs.CSVGraph
import csvgraphs.CSVUtils
import fuzzycsv.FuzzyCSV

// Each point-source row averages five readings and scores 1 when that average is at most 60. The
// outer query turns the scores into a percentage per sub county, keeping only sub counties with at
// least 6 rows. For example, 3 scoring rows out of 6 give 3/6*100 = 50.
def psWaterQuantityDelivered = """SELECT
  ps.sub_county,
  ((sum(ps.score) / count(ps.sub_county)) * 100) AS ps_water_qtty_delivered
FROM (SELECT
        _5subcounty                                                                   AS sub_county,
        @avrg := ((_24psq3_1 + _25psq3_2 + _26psq3_3 + _27psq3_4 + _28psq3_5) / 5) AS avrg,
        @score := IF((@avrg) <= 60, 1, 0)                                          AS score
      FROM sdi_point_sources_and_wuc_members_v1
      WHERE _5subcounty IS NOT NULL) AS ps
GROUP BY sub_county
HAVING count(*) >= 6"""
// Tap version of the delivered-quantity percentage; unlike the point-source query, it does not
// filter out rows with a null sub county.
def tpWaterQuantityDelivered = """SELECT
  ps.sub_county,
  ((sum(ps.score) / count(ps.sub_county)) * 100) AS tp_water_qtty_delivered
FROM (SELECT
         _5subcounty                                                              AS sub_county,
        @avrg := ((_21tq3_1 + _22tq3_2 + _23tq3_3 + _24tq3_4 + _25tq3_5) / 5) AS avrg,
        @score := IF((@avrg) <= 60, 1, 0)                                     AS score
      FROM tripple_study_taps_and_committee_members_v1) AS ps
GROUP BY sub_county
HAVING count(*) >= 6"""

// The inner query groups user interviews by water point and counts the users whose litres per
// person reach 20, and those who answered dont_know. The weighted counts are divided by _11uq2_2.
// For example, (2*20 + 1*10) / 2 = 25 counts as meeting the threshold. The outer query gives the
// percentage of water points with at least 6 such users among those with fewer than 4 dont_know,
// for sub counties having more than 6 water points.
def waterQttyAccessed = """
#1.1.2 Water quantity [Water quantity accessed]
# At least 6 households collecting 20 lppd, and less than 4 Dont know = 1
# Less than 6 households collecting 20 lppd or more, and less than 4 Dont know = 0
# At least 4 Dont know = N.A
# For both point sources and taps: UQ3.1
# For both point sources and taps: UQ3.2
# For both point sources and taps: UQ.3.3

SELECT
  district,
  sub_county,
  sum(if(score >= 6 AND dont_know < 4, 1, 0)) / sum(if(dont_know < 4, 1, 0)) * 100 AS accessible_ratio
FROM
  (
    SELECT
# interview with each user for a waterpoint
      _4district                                                                        AS district,
      _5subcounty                                                                     AS sub_county,
      _8uq1_8                                                                        AS water_point,
# total number of litres provided per person
      sum((_12uq3_1 * 20 + _13uq3_2 * 10 + _14uq3_3 * 5) / _11uq2_2)                   AS sum_ltrs_ppd,
# does waterpoint provide 20ltr ppd yes = 1 no = 0 count them
      sum(if(((_12uq3_1 * 20 + _13uq3_2 * 10 + _14uq3_3 * 5) / _11uq2_2) >= 20, 1, 0)) AS score,
      sum(if(_12uq3_1 LIKE 'dont_know' OR _13uq3_2 LIKE 'dont_know' OR _14uq3_3 LIKE 'dont_know', 1, 0)) AS dont_know
    FROM tripple_study_water_users_v1
    WHERE _5subcounty IS NOT null
    GROUP BY district, sub_county, water_point
  ) AS wu
GROUP BY district, sub_county
having count(*) > 6
"""

// sql is supplied through the script binding
def tapCSV = CSVUtils.toCSV(sql.rows(tpWaterQuantityDelivered), "sub_county", "tp_water_qtty_delivered")
// The listed names pick and order the CSV columns; district from the accessed query is therefore
// dropped below.
def ptsCSV = CSVUtils.toCSV(sql.rows(psWaterQuantityDelivered), "sub_county", "ps_water_qtty_delivered")
def accessedCSV = CSVUtils.toCSV(sql.rows(waterQttyAccessed), "sub_county", "accessible_ratio")
// Full joins keep every sub county found in any of the three results, so one passing only one
// query's count threshold still appears.
def fullJoinCSV = FuzzyCSV.fullJoin(tapCSV, ptsCSV, "sub_county")
fullJoinCSV = FuzzyCSV.fullJoin(fullJoinCSV, accessedCSV, "sub_county")


CSVGraph g = new CSVGraph("Water Quantity", "http://reports.example", "/dsl/sdds", fullJoinCSV)
// Keys must match the joined CSV column names to relabel them.
g.labelMap = [
        sub_county: "Sub County",
        tp_water_qtty_delivered: "Tap Qty Dlvrd(%)",
        ps_water_qtty_delivered: "PS Qty Dlvrd(%)",
        accessible_ratio: "Water Qty Accessed(%)"
]

g.headings = [
        "WATER QUANTITY ACCESSED:": "% of water facilities where at least 60% of the users collect at least 20 litres per person per day (lppd)",
        "DESCRIPTION OF WATER QUANTITY: ": "% of water facilities whose yield is sufficient for supplying users at a consumption rate of 20 litres per person per day, and where users actually collect this quantity of water",
        "WATER QUANTITY DELIVERED:": "% of water facilities passing the yield test (i.e. whose yield is sufficient for supplying users at a consumption rate of 20 litres per person per day)"
]

// The report is returned unshown so the caller decides how to render it.
return g.getReport()
