/*
 * Starts the database-defined scheduled jobs when the web application starts, and stops them on
 * shutdown. Startup goes ahead only when the configured mark equals HaitContext.SERVER_MARK;
 * otherwise this instance schedules nothing. It reads every task row, sizes the TaskCenter pool to
 * the row count, then builds each job by reflection and schedules it either at a clock time or at
 * a fixed interval. A failure to start one task is logged, and the loop goes on to the rest.
 */
package com.altalix.framework.task.listener;

import com.altalix.framework.core.context.HaitContext;
import com.altalix.framework.data.context.DataContext;
import com.altalix.framework.task.base.DefaultRunTask;
import com.altalix.framework.task.base.TaskCenter;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

public class TaskListener implements ServletContextListener {


    private String taskServerMark;

    @Override
    public void contextInitialized(ServletContextEvent contextEvent) {
        String taskServerMark = this.getTaskServerMark();
        // A null or empty mark turns scheduling off for this instance.
        if (taskServerMark == null || taskServerMark.length() == 0) {
            return;
        }

        if (!taskServerMark.equals(HaitContext.SERVER_MARK)) {
            return;
        }

        // 获取数据库中的所有计划任务
        List taskList = DataContext.getContext().doHexByIdToList(
                "hex_sys_task_query_all", "");
        if (taskList.size() == 0) {
            return;
        }
        // The pool gets one thread per row, counting rows that startTask later skips, and it must
        // be sized before initTaskThreadPool builds it.
        TaskCenter.corePoolSize = taskList.size();
        TaskCenter.initTaskThreadPool();
        Iterator it = taskList.iterator();
        while (it.hasNext()) {
            Map taskData = (Map) it.next();
            String taskName = this.getString(taskData, "task_name");
            try {
                this.startTask(taskData);
                HaitContext.getLogger().info(TaskCenter.TAG_NAME,
                        "计划任务[" + taskName + "]启动完成");
            } catch (Exception e) {
                HaitContext.getLogger().error(TaskCenter.TAG_NAME,
                        "计划任务[" + taskName + "]启动失败，原因可能是：" + e.toString());
            }
        }
        HaitContext.getLogger().info(TaskCenter.TAG_NAME, "计划任务初始化完成!");
    }

    @Override
    public void contextDestroyed(ServletContextEvent contextEvent) {
        // Called whether or not contextInitialized started anything.
        TaskCenter.stopAll();
        HaitContext.getLogger().info(TaskCenter.TAG_NAME, "计划任务关闭完成!");
    }

    private void startTask(Map taskData) throws Exception {
        String taskId = this.getString(taskData, "task_id");
        String taskName = this.getString(taskData, "task_name");
        String taskClass = this.getString(taskData, "task_class");
        int second = this.getInt(taskData, "second");
        String time = this.getString(taskData, "time");
        // A missing is_auto reads as -1 and is still started; only 2 skips the task.
        int isAuto = this.getInt(taskData, "is_auto");
        if (isAuto == 2) {
            return;
        }
        if (taskClass.length() == 0) {
            return;
        }
        // The class needs a no-argument constructor and must extend DefaultRunTask; otherwise the
        // exception goes to contextInitialized and is logged.
        DefaultRunTask task = (DefaultRunTask) Class.forName(taskClass)
                .newInstance();
        task.setTaskId(taskId);
        task.setTaskName(taskName);
        // time 定时的执行时间优先级高于second
        if (time.length() > 0) {
            TaskCenter.startTask(task, time);

        } else if (second > 0) {
            TaskCenter.startTask(task, second * 1000, second * 1000);

        }
    }

    private String getString(Map data, String name) {
        // A missing value becomes "", so later length checks never meet null.
        return data.get(name) == null ? "" : data.get(name).toString();
    }

    private int getInt(Map data, String name) {
        // A missing value gives -1, and a non-numeric value throws NumberFormatException to the
        // caller.
        return data.get(name) == null ? -1 : Integer.parseInt(data.get(name)
                .toString());
    }

    public void setTaskServerMark(String taskServerMark) {
        this.taskServerMark = taskServerMark;
    }

    public String getTaskServerMark() {
        return taskServerMark;
    }

}
