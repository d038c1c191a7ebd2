package com.altalix.framework.web;

import com.altalix.framework.task.base.DefaultRunTask;

/** Test data: a task that always throws. */
public class FailingTask extends DefaultRunTask {

    @Override
    public void run(String taskId, String taskName) throws Exception {
        // TaskTest expects this message in the error row of t_sys_task_log.
        throw new IllegalStateException("task broke");
    }
}
