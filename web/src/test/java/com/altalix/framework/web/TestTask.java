package com.altalix.framework.web;

import com.altalix.framework.task.base.DefaultRunTask;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Test data: a task that counts its runs by task id. */
public class TestTask extends DefaultRunTask {

    public static final Map<String, Integer> RUNS = new ConcurrentHashMap<String, Integer>();

    @Override
    public void run(String taskId, String taskName) throws Exception {
        // merge is atomic on a ConcurrentHashMap, so concurrent runs are not lost. The first run
        // stores 1.
        RUNS.merge(taskId, 1, Integer::sum);
    }
}
