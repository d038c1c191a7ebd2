/*
 * Runs configured function objects, either for a single request or as a batch that is undone by
 * compensation. Each call turns the hex's operate property into an IFunction, either as a
 * container bean (prefix "bean:") or as a class created by reflection, and passes it parameters
 * filtered and converted through ParamHelper. The batch path checks every request first, then runs
 * the functions in order, each with its own context map. If one fails, doRollback is called on the
 * requests that already completed, using the same context maps, found again by position plus a
 * hash of the parameters.
 */
package com.altalix.framework.data.dao.function;

import com.altalix.framework.core.context.HaitContext;
import com.altalix.framework.core.util.MD5Util;
import com.altalix.framework.data.bean.DaoResult;
import com.altalix.framework.data.bean.Hex;
import com.altalix.framework.data.bean.Request;
import com.altalix.framework.data.bean.Response;
import com.altalix.framework.data.context.DataContext;
import com.altalix.framework.data.dao.IDao;
import com.altalix.framework.data.dao.help.ParamHelper;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FunctionDao implements IDao {

	@Override
	public DaoResult doHex(Hex hex, Map param) {
		String operate = (String) hex.getProperty().get("operate");
		long flag = -1;
		String message = null;
		Map params = getRequestParams(hex, param);
		try {
			IFunction function = null;
			// An operate of the form "bean:name" is looked up in the container; any other text is
			// taken as a class name and created through its no-argument constructor.
			if (operate.trim().startsWith("bean:")) {
				operate = operate.replace("bean:", "");
				function = (IFunction) HaitContext.getBean(operate).getInstance();
			} else {
				function = (IFunction)Class.forName(operate).newInstance();
			}
			return function.doFunction(params, null); //非事务方式调用，共享上下文为null
		} catch (InstantiationException e) {
			flag = -10300015;
			message = HaitContext.getMessageByCode(-10300015, operate);
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			flag = -10300014;
			message = HaitContext.getMessageByCode(-10300014, operate);
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			flag = -10300016;
			message = HaitContext.getMessageByCode(-10300016, operate);
			e.printStackTrace();
		} catch (Exception e) {
			flag = -10300017;
			message = HaitContext.getMessageByCode(-10300017, e.toString());
			e.printStackTrace();
		}
		return new DaoResult(flag, message);
	}

	public Response doHexsByTransaction(Request request) {
		DataContext dataContext = DataContext.getContext();
		Map global = request.getGlobal();
		// Only a global transaction value whose text is exactly "true" enables the batch path.
		if (global.get("transaction") == null || !global.get("transaction").toString().equals("true")) {
			return new Response(-10200004); //如果不是事务提交方式，则返回
		}
		// This first loop checks every request before any function runs, so a missing funcId, an
		// unknown hex or a non-function hex ends the batch with nothing executed.
		for (Map paramMap : request.getRequests()) {
			String funcId = (String) paramMap.get("funcId");
			if (funcId == null) {
				return new Response(-10200005);
			}
			Hex hex = dataContext.getHex(funcId);
			if (hex == null) {
				return new Response(-10200006, HaitContext.getMessageByCode(-10200006, funcId));
			}
			if (!"function".equals(hex.getType())) {
				return new Response(-10200007, "功能号为" + funcId + "的功能类型不为function，不能执行事务操作，请检查");
			}
		}

		Response response = new Response();
		HaitContext.getLogger().info(DataContext.TAG_NAME, "批量事务方式执行多个Hex开始...");
		List<Map> executedList = new ArrayList<Map>();
		Map<String, Map> context = new HashMap<String, Map>(); //事务共享上下文
		try {
			for (Map paramMap : request.getRequests()) {
				String funcId = (String) paramMap.get("funcId");
				Hex hex = dataContext.getHex(funcId); //获取hex
				Map params = getRequestParams(hex, paramMap);
				IFunction function = getFunction(hex); //创建Function执行对象
				if (function == null) {
					throw new Exception("创建[" + funcId + "]定义的function执行对象出错!");
				}
				// Prefixing the position keeps identical requests apart: two equal parameter sets
				// at positions 0 and 1 give "0:<hash>" and "1:<hash>".
				String contextKey = executedList.size() + ":" + getContextKey(params); //按请求的位置区分相同参数的请求
				context.put(contextKey, new HashMap());
				DaoResult daoResult = function.doFunction(params, context.get(contextKey));
				// A flag of zero or below counts as failure and is turned into an exception so
				// that the catch block runs the rollback.
				if (daoResult.getFlag() <= 0) {
					throw new SQLException(daoResult.getMessage());
				}
				// A request is recorded only after it succeeds, so the failing request itself is
				// not rolled back.
				executedList.add(paramMap);
				response.getResults().add(daoResult);
			}
			response.setFlag(1);
			response.setMessage("success");
		} catch (Exception e) {
			// Rollback rebuilds each completed request's parameters and context key exactly as
			// above, so it reaches the same context map; it looks the function up again instead of
			// reusing the executed object, so whatever it undoes must be held in that map.
			for (int i = 0; i < executedList.size(); i++) {
				Map paramMap = executedList.get(i);
				String funcId = (String) paramMap.get("funcId");
				Hex hex = dataContext.getHex(funcId); //获取hex
				Map params = getRequestParams(hex, paramMap);
				String contextKey = i + ":" + getContextKey(params);
				IFunction function = getFunction(hex); //创建Function执行对象
				function.doRollback(context.get(contextKey));
			}
			response.setFlag(-10200010);
			response.setMessage(HaitContext.getMessageByCode(-10200010));
			HaitContext.getLogger().error(DataContext.TAG_NAME, "执行多个hex发生异常：" + e);
		}
		HaitContext.getLogger().info(DataContext.TAG_NAME, "批量事务方式执行多个Hex结束!");
		return response;
	}

	private IFunction getFunction(Hex hex) {
		String operate = (String) hex.getProperty().get("operate");
		IFunction function = null;
		try {
			if (operate.trim().startsWith("bean:")) {
				operate = operate.replace("bean:", "");
				function = (IFunction) HaitContext.getBean(operate).getInstance();
			} else {
				function = (IFunction)Class.forName(operate).newInstance();
			}
		} catch (Exception e) {
			HaitContext.getLogger().error(DataContext.TAG_NAME, "创建function执行对象[" + operate + "]出错，原因可能是：" + e);
		}
		return function;
	}

	/**
	 * Builds the parameters for a function from the hex's declared parameter list. Session-typed
	 * entries are always resolved, even when the caller did not send them, while other entries
	 * appear only if the caller's map has the key. Values come from ParamHelper.getValue and are
	 * therefore already escaped, e.g. O'Brien becomes O\'Brien.
	 */
	private Map getRequestParams(Hex hex, Map param) {
		Map params = new HashMap();
		for (Map config : hex.getParamList()) {
			String paramName = config.get("name").toString();
			String paramType = (String) config.get("type");
			String paramValue = null;

			//如果是session注入参数
			if (paramType != null && "session".equals(paramType)) {
				//session注入，直接转换参数
				paramValue = ParamHelper.getValue(config, hex, param);
				params.put(paramName, paramValue);
			} else {
				//如果前台的参数为空 则不拼接
				if (!param.containsKey(paramName)) {
					continue;
				}

				//非session，直接转换参数
				paramValue = ParamHelper.getValue(config, hex, param);
				params.put(paramName, paramValue);
			}
		}

		// Caller keys starting with "session." are passed through unconverted, alongside the
		// declared parameters.
		for (Object key : param.keySet()) {
			Object val = param.get(key);
			if (key.toString().startsWith("session.")) {
				params.put(key, val);
			}
		}
		// LIMIT is copied only together with START, and only when START is present.
		if (param.get(START) != null) {
			params.put(START, param.get(START));
			params.put(LIMIT, param.get(LIMIT));
		}
		if (param.get(QUERY_BY_CACHE) != null) {
			params.put(QUERY_BY_CACHE, param.get(QUERY_BY_CACHE));
		}
		return params;
	}

	/**
	 * Joins the entries as key=value pairs separated by & with the trailing & dropped, e.g.
	 * a=1&b=2, and returns the MD5 of that text; rollback depends on this giving the same result
	 * for the same parameters.
	 */
	private String getContextKey(Map param) {
		StringBuffer keySource = new StringBuffer();
		for (Object key : param.keySet()) {
			Object val = param.get(key);
			keySource.append(key + "=" + val + "&");
		}
		if (keySource.length() > 0) {
			keySource.deleteCharAt(keySource.length() - 1);
		}
		return MD5Util.encrypt(keySource.toString());
	}

}
