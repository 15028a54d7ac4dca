-- Stand-in for the production Oracle schema monitor2012, on MariaDB.
-- Holds only what DBServ's SQL and AlarmLoader's ctrl file read or write.
-- Re-runnable as root: mariadb -u root < stubs/monitor2012.sql

CREATE DATABASE IF NOT EXISTS monitor2012 CHARACTER SET utf8mb4;
CREATE USER IF NOT EXISTS 'alarm'@'localhost' IDENTIFIED BY 'alarm';
CREATE USER IF NOT EXISTS 'alarm'@'127.0.0.1' IDENTIFIED BY 'alarm';
GRANT ALL PRIVILEGES ON monitor2012.* TO 'alarm'@'localhost';
GRANT ALL PRIVILEGES ON monitor2012.* TO 'alarm'@'127.0.0.1';

USE monitor2012;

CREATE TABLE IF NOT EXISTS T_ROOM (
	ROOMID INT PRIMARY KEY,
	NAME VARCHAR(128)
);

CREATE TABLE IF NOT EXISTS T_PLATFORM (
	PLATFORMID INT PRIMARY KEY,
	NAME VARCHAR(128)
);

CREATE TABLE IF NOT EXISTS T_DEVICE (
	DEVICE_ID INT PRIMARY KEY,
	DEVICE_NAME VARCHAR(128),
	DEVICE_TYPE INT,
	PLATFORM_ID INT,
	ROOM_ID INT,
	IP VARCHAR(64),
	IS_DEL INT DEFAULT 0
);

CREATE TABLE IF NOT EXISTS T_HANDLER_RULE (
	ROOM_ID INT,
	PLATFORM_ID INT,
	DEVICE_TYPE INT,
	DEVICE_ID VARCHAR(512),
	OBJECT_TYPE VARCHAR(512),
	KEYWORD VARCHAR(512)
);

CREATE TABLE IF NOT EXISTS T_HANDLER_OBJECT LIKE T_HANDLER_RULE;

CREATE TABLE IF NOT EXISTS T_CURRENT_ALARM_TMP (
	identifier VARCHAR(128),
	platform VARCHAR(128),
	platform_id INT,
	device_name VARCHAR(128),
	device_id INT,
	device_type INT,
	device_enterprise VARCHAR(128),
	ip VARCHAR(64),
	room_name VARCHAR(128),
	room_id INT,
	object_name VARCHAR(256),
	object_type VARCHAR(128),
	sample_id VARCHAR(512),
	alarm_type VARCHAR(128),
	severity INT,
	abstract VARCHAR(2000),
	alarm_begin DATETIME,
	alarm_last DATETIME,
	cause VARCHAR(2000),
	advisory VARCHAR(2000),
	appendix VARCHAR(2000)
);

CREATE TABLE IF NOT EXISTS T_CURRENT_ALARM LIKE T_CURRENT_ALARM_TMP;

DELIMITER //

-- Moves the bulk-loaded rows into T_CURRENT_ALARM; returns their count, -1 on an SQL error.
CREATE OR REPLACE PROCEDURE p_alarm_loader(OUT p_result INT)
BEGIN
	DECLARE EXIT HANDLER FOR SQLEXCEPTION
	BEGIN
		ROLLBACK;
		SET p_result = -1;
	END;
	START TRANSACTION;
	INSERT INTO T_CURRENT_ALARM SELECT * FROM T_CURRENT_ALARM_TMP;
	SET p_result = ROW_COUNT();
	DELETE FROM T_CURRENT_ALARM_TMP;
	COMMIT;
END //

-- Writes one filtered alarm into T_CURRENT_ALARM; returns 0, -1 on an SQL error.
-- Parameters in the order of DBServ.filterAlarmHandle.
CREATE OR REPLACE PROCEDURE p_alarm_handler(
	IN p_identifier VARCHAR(128),
	IN p_platform_id VARCHAR(32),
	IN p_device_name VARCHAR(128),
	IN p_device_type VARCHAR(32),
	IN p_device_enterprise VARCHAR(128),
	IN p_ip VARCHAR(64),
	IN p_room_id VARCHAR(32),
	IN p_object_name VARCHAR(256),
	IN p_object_type VARCHAR(128),
	IN p_sample_id VARCHAR(512),
	IN p_alarm_type VARCHAR(128),
	IN p_severity INT,
	IN p_abstract VARCHAR(2000),
	IN p_alarm_time VARCHAR(32),
	IN p_cause VARCHAR(2000),
	IN p_advisory VARCHAR(2000),
	IN p_appendix VARCHAR(2000),
	OUT p_result INT)
BEGIN
	DECLARE EXIT HANDLER FOR SQLEXCEPTION SET p_result = -1;
	INSERT INTO T_CURRENT_ALARM (identifier, platform_id, device_name, device_type,
		device_enterprise, ip, room_id, object_name, object_type, sample_id, alarm_type,
		severity, abstract, alarm_begin, alarm_last, cause, advisory, appendix)
	VALUES (p_identifier, p_platform_id, p_device_name, p_device_type,
		p_device_enterprise, p_ip, p_room_id, p_object_name, p_object_type, p_sample_id, p_alarm_type,
		p_severity, p_abstract, p_alarm_time, p_alarm_time, p_cause, p_advisory, p_appendix);
	SET p_result = 0;
END //

DELIMITER ;
