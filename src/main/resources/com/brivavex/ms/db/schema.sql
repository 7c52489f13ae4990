-- Tables and sequences the code's SQL names (H2 in Oracle mode; run as INIT on every connection).

CREATE TABLE IF NOT EXISTS USER_SUBSCRIBE (
	id NUMBER(12) PRIMARY KEY, spid VARCHAR2(32), mobile VARCHAR2(21), product VARCHAR2(64),
	status NUMBER(4), oldstatus NUMBER(4), laststatusmodify DATE, channel VARCHAR2(64),
	province VARCHAR2(32), spcode VARCHAR2(32), feecategory VARCHAR2(16), feecode VARCHAR2(32),
	remark VARCHAR2(256), mobiletype NUMBER(4), attr1 VARCHAR2(256), attr2 VARCHAR2(1024));
CREATE TABLE IF NOT EXISTS USER_SUBSCRIBE_ITEM_1 (
	id NUMBER(12) PRIMARY KEY, spid VARCHAR2(32), mobile VARCHAR2(21), product VARCHAR2(64),
	status NUMBER(4), oldstatus NUMBER(4), laststatusmodify DATE, channel VARCHAR2(64),
	province VARCHAR2(32), spcode VARCHAR2(32), feecategory VARCHAR2(16), feecode VARCHAR2(32),
	remark VARCHAR2(256), mobiletype NUMBER(4), attr1 VARCHAR2(256), attr2 VARCHAR2(1024));
CREATE SEQUENCE IF NOT EXISTS sub_seq;
CREATE SEQUENCE IF NOT EXISTS sub_item_seq;

CREATE TABLE IF NOT EXISTS LIMITFEEDO (
	id NUMBER(12) PRIMARY KEY, mobile VARCHAR2(21), spid VARCHAR2(32), province VARCHAR2(32),
	product VARCHAR2(64), feecode VARCHAR2(32), daynum NUMBER(10), monthnum NUMBER(10),
	daymoney NUMBER(10), monthmoney NUMBER(10), lfdate DATE);
CREATE SEQUENCE IF NOT EXISTS ltd_seq;
CREATE TABLE IF NOT EXISTS CHLLIMITFEE (
	id NUMBER(12) PRIMARY KEY, mobile VARCHAR2(21), spid VARCHAR2(32), province VARCHAR2(32),
	channel VARCHAR2(64), daynum NUMBER(10), monthnum NUMBER(10), daymoney NUMBER(10),
	monthmoney NUMBER(10), lfdate DATE);
CREATE SEQUENCE IF NOT EXISTS clf_seq;

CREATE TABLE IF NOT EXISTS VIP_USER (
	mobile VARCHAR2(21) PRIMARY KEY, businessType NUMBER(10), description VARCHAR2(256));

-- SecondConfirmFilter: T_SECONDCONFIRM_yyyy_MM; SmcManager (tableName SMC_ITEM): SMC_ITEM_yyyy_MM.
-- Made for the current and the next month.
CREATE SEQUENCE IF NOT EXISTS SC_SEQ;
EXECUTE IMMEDIATE 'CREATE TABLE IF NOT EXISTS T_SECONDCONFIRM_' || FORMATDATETIME(CURRENT_TIMESTAMP, 'yyyy_MM')
	|| ' (autoid NUMBER(12) PRIMARY KEY, spid VARCHAR2(32), product VARCHAR2(64), lastmotime DATE, status NUMBER(2),'
	|| ' code VARCHAR2(32), mobile VARCHAR2(21), content VARCHAR2(1024), toicp VARCHAR2(32), linkid VARCHAR2(64), feecode VARCHAR2(32))';
EXECUTE IMMEDIATE 'CREATE TABLE IF NOT EXISTS T_SECONDCONFIRM_' || FORMATDATETIME(DATEADD(MONTH, 1, CURRENT_TIMESTAMP), 'yyyy_MM')
	|| ' (autoid NUMBER(12) PRIMARY KEY, spid VARCHAR2(32), product VARCHAR2(64), lastmotime DATE, status NUMBER(2),'
	|| ' code VARCHAR2(32), mobile VARCHAR2(21), content VARCHAR2(1024), toicp VARCHAR2(32), linkid VARCHAR2(64), feecode VARCHAR2(32))';
EXECUTE IMMEDIATE 'CREATE TABLE IF NOT EXISTS SMC_ITEM_' || FORMATDATETIME(CURRENT_TIMESTAMP, 'yyyy_MM')
	|| ' (mobile VARCHAR2(21), spid VARCHAR2(32), product VARCHAR2(64), channel VARCHAR2(64), feecode VARCHAR2(32),'
	|| ' sendtime DATE, status NUMBER(2), isreal NUMBER(1))';
EXECUTE IMMEDIATE 'CREATE TABLE IF NOT EXISTS SMC_ITEM_' || FORMATDATETIME(DATEADD(MONTH, 1, CURRENT_TIMESTAMP), 'yyyy_MM')
	|| ' (mobile VARCHAR2(21), spid VARCHAR2(32), product VARCHAR2(64), channel VARCHAR2(64), feecode VARCHAR2(32),'
	|| ' sendtime DATE, status NUMBER(2), isreal NUMBER(1))';
