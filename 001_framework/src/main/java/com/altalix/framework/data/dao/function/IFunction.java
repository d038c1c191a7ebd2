package com.altalix.framework.data.dao.function;

import com.altalix.framework.data.bean.DaoResult;

import java.util.Map;

/**
 * In a batch, each request gets its own fresh context map, and that same map is passed back to
 * doRollback if a later request fails.
 */
public interface IFunction {

	/**
	 * 事务方式调用function功能方法，需要返回结果数据对象，处理多个功能号或多个function的事务执行过程
	 * 
	 * @param param 请求上下文参数，key = value的Map
	 * @param context 基于事务方式调用共享上下文，同一个请求，在业务处理的过程中都可以共享获取其中的数据，但不跨请求
	 * @return DaoResult dao操作的结果
	 * @throws Exception 异常
	 */
	public DaoResult doFunction(Map param, Map context) throws Exception;

	/**
	 * 事务执行出现异常后，需要做回滚处理
	 * 
	 * @param context 基于事务方式调用共享上下文，同一个请求，在业务处理的过程中都可以共享获取其中的数据，但不跨请求
	 */
	public void doRollback(Map context);

}
