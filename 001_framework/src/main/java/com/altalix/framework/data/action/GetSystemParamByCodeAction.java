/*
 * Returns one system parameter as a single-item result, looked up by the param_code request
 * parameter through DataContext and wrapped in the same DaoResult and Response envelope the
 * dictionary actions use.
 */
package com.altalix.framework.data.action;

import com.altalix.framework.core.servlet.IAction;
import com.altalix.framework.data.bean.DaoResult;
import com.altalix.framework.data.bean.Response;
import com.altalix.framework.data.context.DataContext;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class GetSystemParamByCodeAction implements IAction {
    
    @Override
    public void doAction(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        String paramCode = request.getParameter("param_code");
        String paramVal = DataContext.getSystemParam(paramCode);
        // An unknown code is still reported with flag 1; its param_value is an empty string rather
        // than null.
        if (paramVal == null) {
            paramVal = "";
        }
        DaoResult daoResult = new DaoResult();
        List<Map> dictList = new ArrayList<Map>();
        // The one item holds exactly two keys, param_code and param_value, following the
        // map-per-row shape of other DaoResult item lists.
        Map map = new HashMap();
        map.put("param_code", paramCode);
        map.put("param_value", paramVal);
        dictList.add(map);
        daoResult.setFlag(1);
        daoResult.setLength(dictList.size());
        daoResult.setTotal(dictList.size());
        daoResult.setMessage("获取系统参数成功");
        daoResult.setItems(dictList);
        Response haitResponse = new Response();
        haitResponse.getResults().add(daoResult);
        haitResponse.setFlag(1);
        haitResponse.setMessage("成功");
        response.setContentType("text/html; charset=UTF-8");
        response.getWriter().write(haitResponse.asJSON());
        response.flushBuffer();
    }
    
}
