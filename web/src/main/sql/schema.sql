-- MariaDB schema of the back end: mariadb -uroot < web/src/main/sql/schema.sql
CREATE DATABASE IF NOT EXISTS hait DEFAULT CHARACTER SET utf8;
USE hait;

CREATE TABLE IF NOT EXISTS t_sys_param (
    param_name VARCHAR(100) NOT NULL PRIMARY KEY,
    val VARCHAR(1000)
);

CREATE TABLE IF NOT EXISTS t_sys_dict (
    dict_id BIGINT NOT NULL PRIMARY KEY,
    dict_code VARCHAR(100) NOT NULL,
    dict_name VARCHAR(200) NOT NULL
);

CREATE TABLE IF NOT EXISTS t_sys_dict_item (
    dict_id BIGINT NOT NULL,
    item_val VARCHAR(100) NOT NULL,
    item_name VARCHAR(200) NOT NULL,
    PRIMARY KEY (dict_id, item_val)
);

CREATE TABLE IF NOT EXISTS t_sys_task (
    task_id BIGINT NOT NULL PRIMARY KEY,
    task_name VARCHAR(200) NOT NULL,
    task_class VARCHAR(300),
    second INT,
    time VARCHAR(8),
    is_auto INT,
    last_run_time DATETIME
);

CREATE TABLE IF NOT EXISTS t_sys_task_log (
    log_id BIGINT NOT NULL PRIMARY KEY,
    task_name VARCHAR(200),
    run_time DATETIME,
    is_error INT,
    note TEXT
);

-- the table of the pool's connection tests in DefaultDataBase: the pool looks for it in every database
CREATE TABLE IF NOT EXISTS t_sys_c3p0_test_table (
    a CHAR(1)
);
