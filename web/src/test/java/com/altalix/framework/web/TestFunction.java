/*
 * Test IFunction: any non-null "fail" parameter makes it return flag -1 and leave the context
 * untouched. Otherwise it stores the name in the context and returns flag 1. doRollback moves that
 * name into the shared ROLLED_BACK list.
 */
package com.altalix.framework.web;

import com.altalix.framework.data.bean.DaoResult;
import com.altalix.framework.data.dao.function.IFunction;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Test data: a function that fails when given "fail", and records the names it rolls back. */
public class TestFunction implements IFunction {

    /**
     * Static and shared by all callers; nothing here ever clears it.
     */
    public static final List<Object> ROLLED_BACK = new ArrayList<Object>();

    @Override
    public DaoResult doFunction(Map param, Map context) throws Exception {
        if (param.get("fail") != null) {
            return new DaoResult(-1, "failed");
        }
        // The context may be null, in which case there is nothing to roll back later.
        if (context != null) {
            context.put("name", param.get("name"));
        }
        return new DaoResult(1, "done " + param.get("name"));
    }

    @Override
    public void doRollback(Map context) {
        // The name is removed from the context, so a second rollback on the same context adds
        // null.
        ROLLED_BACK.add(context.remove("name"));
    }
}
