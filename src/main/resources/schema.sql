-- Tables and columns that the report scripts, TableFunctions and TableFunctionsRd2 read.
CREATE TABLE IF NOT EXISTS _6district_planning (openxdata_form_data_id INT, _6_1dq3_1 VARCHAR(100), _6_3dq3_3 INT, _6_4dq3_4 INT, _6_5dq3_5 INT);
CREATE TABLE IF NOT EXISTS average_daily_attendance_per_month_girls (openxdata_form_data_id INT, attendence_class_girls VARCHAR(100), girls_in_month1 INT, girls_in_month2 INT, girls_in_month3 INT);
CREATE TABLE IF NOT EXISTS hh_with_increased_meals (Parentid INT, hh_meals_increased_number_of_meals VARCHAR(100), no_dot_households_with_increased_meals INT);
CREATE TABLE IF NOT EXISTS snvstudy_community_food_security_v2 (openxdata_form_data_id INT, evaluation_period VARCHAR(100));
CREATE TABLE IF NOT EXISTS snvstudy_school_gardens_v2 (openxdata_form_data_id INT, evaluation_period VARCHAR(100));
CREATE TABLE IF NOT EXISTS sdi_point_sources_and_wuc_members_v1 (_4district VARCHAR(100), _5subcounty VARCHAR(100), _8psq2_1 VARCHAR(100), _24psq3_1 DOUBLE, _25psq3_2 DOUBLE, _26psq3_3 DOUBLE, _27psq3_4 DOUBLE, _28psq3_5 DOUBLE);
CREATE TABLE IF NOT EXISTS sdi_point_sources_and_wuc_members_v2 (_4district VARCHAR(100), _5subcounty VARCHAR(100), _7waterpoint_id VARCHAR(100));
CREATE TABLE IF NOT EXISTS tripple_study_district_staff_v1 (openxdata_form_data_id INT, _4district VARCHAR(100));
CREATE TABLE IF NOT EXISTS tripple_study_taps_and_committee_members_v1 (_4district VARCHAR(100), _5subcounty VARCHAR(100), _8tq2_1 VARCHAR(100), _11tq2_2 VARCHAR(100), _21tq3_1 DOUBLE, _22tq3_2 DOUBLE, _23tq3_3 DOUBLE, _24tq3_4 DOUBLE, _25tq3_5 DOUBLE, _38tcq2_9 VARCHAR(100));
CREATE TABLE IF NOT EXISTS tripple_study_taps_and_committee_members_v2 (_4district VARCHAR(100), _5subcounty VARCHAR(100), _7waterpoint_id VARCHAR(100), _10tq2_2 VARCHAR(100), _38tcq2_9 VARCHAR(100));
CREATE TABLE IF NOT EXISTS tripple_study_water_users_v1 (_4district VARCHAR(100), _5subcounty VARCHAR(100), _6uq1_6 VARCHAR(100), _8uq1_8 VARCHAR(100), _9uq1_9 VARCHAR(100), _11uq2_2 INT, _12uq3_1 VARCHAR(100), _13uq3_2 VARCHAR(100), _14uq3_3 VARCHAR(100), _17uq4_1 VARCHAR(100), _18uq4_2 VARCHAR(100), _19uq4_3 VARCHAR(100), _20uq4_4 VARCHAR(100), _21uq4_5 VARCHAR(100), _22uq4_6 VARCHAR(100));
CREATE TABLE IF NOT EXISTS tripple_study_water_users_v2 (_4district VARCHAR(100), _5subcounty VARCHAR(100), _7waterpoint_id VARCHAR(100), _8uq1_9 VARCHAR(100), _10uq2_2 INT);
CREATE TABLE IF NOT EXISTS tripple_study_wssb_members_v1 (_8wssbq1_7 VARCHAR(100), _28WSSBQ6_1 VARCHAR(100));
CREATE TABLE IF NOT EXISTS tripple_study_wssb_members_v2 (_8wssbq1_7 VARCHAR(100), _28WSSBQ6_1 VARCHAR(100));
