/*
 * Runs one scheduled job and records its outcome in the database through DataContext. run() calls
 * the subclass's two-argument run with the id and name set beforehand, then stores the finish time
 * under the task's id. Any exception from the job or from that update is caught and written
 * instead as an error row in the task log, so it does not reach the scheduling thread.
 */
package com.altalix.framework.task.base;

import com.altalix.framework.data.context.DataContext;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public abstract class DefaultRunTask implements Runnable {
    /**
     * Receives the id and name passed to the setters, so both must be set before scheduling;
     * whatever it throws is logged by run() instead.
     */
    public abstract void run(String taskId, String taskName) throws Exception;

    private String taskId;
    private String taskName;

    @Override
    public void run() {
        try {
            run(this.getTaskId(), this.getTaskName());
            // 更新最后 运行时间
            Map contextData = new HashMap();
            contextData.put("task_id", this.getTaskId());
            contextData.put("last_run_time", new SimpleDateFormat(
                    "yyyy-MM-dd HH:mm:ss").format(new Date()));
            // Reached only when the job returned normally; if this update itself fails, the catch
            // below logs it as a task error.
            DataContext.getContext().doHexById("hex_sys_task_update_by_id",
                    contextData);
        } catch (Exception e) {
            // 若有异常则记录 异常日志到数据库 hex_sys_task_log
            Map contextData = new HashMap();
            // The log row gets a fresh sequence id, while the task is identified only by its name.
            contextData.put("log_id", DataContext.getContext()
                    .getSequenceId(""));
            contextData.put("task_name", this.getTaskName());
            contextData.put("run_time", new SimpleDateFormat(
                    "yyyy-MM-dd HH:mm:ss").format(new Date()));
            contextData.put("is_error", 1);
            contextData.put("note", "执行计划任务发生异常，异常类为:"
                    + this.getClass().getName() + "，异常信息为:" + e.toString());
            DataContext.getContext().doHexById(
                    "hex_sys_task_log_insert", contextData);
        }
    }

    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public String getTaskName() {
        return taskName;
    }

    public void setTaskName(String taskName) {
        this.taskName = taskName;
    }


}
