-- Sample monthly subscriptions of product dycjhb (status 11 = subscribed), read by SubscribeManagerImpl's main.
RUNSCRIPT FROM 'classpath:com/brivavex/ms/db/schema.sql';
DELETE FROM USER_SUBSCRIBE WHERE product='dycjhb';
INSERT INTO USER_SUBSCRIBE (id, spid, mobile, product, status, oldstatus, laststatusmodify, channel, province, spcode, feecategory, feecode)
	VALUES (sub_seq.nextval, 'cmcc-2000', '13800001234', 'dycjhb', 11, 0, SYSDATE, 'SP_WEB_001', 'beijing', '10662000', 'MONTH', 'M500');
INSERT INTO USER_SUBSCRIBE (id, spid, mobile, product, status, oldstatus, laststatusmodify, channel, province, spcode, feecategory, feecode)
	VALUES (sub_seq.nextval, 'cmcc-2000', '13900005678', 'dycjhb', 11, 0, SYSDATE, 'SP_WEB_001', 'guangdong', '10662000', 'MONTH', 'M500');
INSERT INTO USER_SUBSCRIBE (id, spid, mobile, product, status, oldstatus, laststatusmodify, channel, province, spcode, feecategory, feecode)
	VALUES (sub_seq.nextval, 'cmcc-2000', '13500009999', 'dycjhb', 12, 11, SYSDATE, 'SP_WEB_001', 'sichuan', '10662000', 'MONTH', 'M500');
