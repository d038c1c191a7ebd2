-- tables, procedure and system rows that only the tests use, in hait_test; statements end with ;;
CREATE TABLE t_test_user (
    user_id BIGINT NOT NULL PRIMARY KEY,
    user_name VARCHAR(100),
    age INT,
    visits BIGINT,
    height FLOAT,
    score DOUBLE,
    pwd VARCHAR(200),
    pwd_md5 VARCHAR(32),
    nick VARCHAR(200),
    dept_id BIGINT,
    creator VARCHAR(100),
    status VARCHAR(20)
) DEFAULT CHARSET=utf8;;
CREATE TABLE t_test_dept (dept_id BIGINT PRIMARY KEY, dept_code VARCHAR(20), dept_name VARCHAR(100));;
INSERT INTO t_test_dept VALUES (7, 'D7', 'Sales'), (8, 'D8', 'Support');;
CREATE PROCEDURE p_test_users(IN p_status VARCHAR(20), OUT p_total INT, OUT p_label VARCHAR(100))
BEGIN
    SELECT count(*) INTO p_total FROM t_test_user WHERE status = p_status;
    SET p_label = concat('status ', p_status);
    SELECT user_id, user_name FROM t_test_user WHERE status = p_status ORDER BY user_id;
END;;
INSERT INTO t_sys_param VALUES ('test.site', 'demo');;
INSERT INTO t_sys_dict VALUES (900, 'test_sex', 'Sex');;
INSERT INTO t_sys_dict_item VALUES (900, '1', 'Male'), (900, '2', 'Female');;
INSERT INTO t_sys_task (task_id, task_name, task_class, second, time, is_auto) VALUES
    (1, 'every second', 'com.altalix.framework.web.TestTask', 1, NULL, 1),
    (2, 'at a time', 'com.altalix.framework.web.TestTask', 1, TIME_FORMAT(NOW() + INTERVAL 8 SECOND, '%H:%i:%s'), 1),
    (3, 'not auto', 'com.altalix.framework.web.TestTask', 1, NULL, 2),
    (4, 'failing', 'com.altalix.framework.web.FailingTask', 1, NULL, 1);;
