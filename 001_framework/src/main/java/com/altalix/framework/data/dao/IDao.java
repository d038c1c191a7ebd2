package com.altalix.framework.data.dao;

import com.altalix.framework.data.bean.DaoResult;
import com.altalix.framework.data.bean.Hex;

import java.util.Map;

/**
 * 提供数据获取接口，具体实现由子类实现
 */
public interface IDao {
    /**
     * 是否开启缓存查询
     */
    public static final String QUERY_BY_CACHE = "query_by_cache";
    /**
     * 查询缓存失效时间
     */
    public static final String QUERY_BY_CACHE_TIME_OUT = "cache_timeout";
    /**
     * 起始
     */
    public static final String START = "start";
    /**
     * 查询返回总数值
     */
    public static final String LIMIT = "limit";

    /**
     * 获取执行交易对象内容的函数接口
     *
     * @param hex    交易对象
     * @param params 传入交易的参数信息
     * @return 执行此交易内容的结果
     */
    public DaoResult doHex(Hex hex, Map params);

}
