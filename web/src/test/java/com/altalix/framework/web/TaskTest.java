/*
 * Checks that the web application runs the tasks listed in t_sys_task: task 1 repeats, task 2 runs
 * once, task 3 never runs. It also checks that the failing task's exception is logged to
 * t_sys_task_log. After stopping the server, it checks that no task runs again, even when a new
 * listener starts with another server mark. The shared server is restarted in finally for the
 * other tests.
 */
package com.altalix.framework.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.altalix.framework.task.listener.TaskListener;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.eclipse.jetty.server.Server;
import org.junit.Test;

/** The tasks of t_sys_task (test-schema.sql) started with the web application, and stopped with it. */
public class TaskTest {

    @Test
    public void tasksRunFromTheTableAndStopWithTheApplication() throws Exception {
        Server server = WebApp.server();
        // Polls for up to 60 × 500 ms = 30 s until task 2 has run, which means the scheduler is
        // active.
        for (int i = 0; i < 60 && !TestTask.RUNS.containsKey("2"); i++) {
            Thread.sleep(500);
        }
        // The extra 1.5 s gives repeating task 1 time to run more than twice.
        Thread.sleep(1500);
        assertEquals(Integer.valueOf(1), TestTask.RUNS.get("2"));
        assertTrue(TestTask.RUNS.get("1") > 2);
        assertNull(TestTask.RUNS.get("3"));
        // A run must record last_run_time on its row.
        assertEquals(1, WebApp.values("select 1 from t_sys_task where task_id = 1 and last_run_time is not null").size());
        assertTrue(WebApp.values("select note from t_sys_task_log where task_name = 'failing' and is_error = 1").get(0).contains("task broke"));

        server.stop();
        try {
            // Lets any run still in progress finish before the count is taken.
            Thread.sleep(300);
            int runs = TestTask.RUNS.get("1");
            // The mark "999" should select none of the test table's tasks. Task 1's count must not
            // change in the 2.5 s that follow.
            TaskListener otherServer = new TaskListener();
            otherServer.setTaskServerMark("999");
            otherServer.contextInitialized(null);
            Thread.sleep(2500);
            assertEquals(runs, (int) TestTask.RUNS.get("1"));
            String log = new String(Files.readAllBytes(Paths.get("target/logs/hait0.log")), StandardCharsets.UTF_8);
            // The log must contain the shutdown lines of both the task and the cache layers.
            assertTrue(log.contains("[TASK]:计划任务关闭完成!"));
            assertTrue(log.contains("[CACHE]:缓存层关闭完成!"));
        } finally {
            server.start();
        }
    }
}
