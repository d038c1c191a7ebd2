/*
 * Runs configured transactions: doHex looks up an IDao in daoType by the hex's type, stamps the
 * parameter map with "session.current_time", dispatches, restores emoji text in the results and,
 * when output fields are declared, drops undeclared columns. The id-based, list and map variants
 * all funnel into doHex. doHexsByTransaction instead picks the jdbc or function DAO from the first
 * request's funcId and hands the whole list over as one Request. daoType and the hex map must be
 * filled through setDaoType and resetHexs first. Further helpers read sequence ids, system
 * parameters and dictionaries from HaitContext beans.
 */
package com.altalix.framework.data.context;

import com.altalix.framework.core.context.HaitContext;
import com.altalix.framework.data.bean.DaoResult;
import com.altalix.framework.data.bean.Hex;
import com.altalix.framework.data.bean.Request;
import com.altalix.framework.data.bean.Response;
import com.altalix.framework.data.dao.IDao;
import com.altalix.framework.data.dao.function.FunctionDao;
import com.altalix.framework.data.dao.jdbc.JdbcDao;
import com.altalix.framework.data.util.EmojiFilterUtil;
import com.altalix.framework.data.util.IdWorker;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DataContext {

    /**
     * 交易类型
     */
    private Map<String, IDao> daoType;

    /**
     * 交易集合
     */
    private Map<String, Hex> hexs = new HashMap<String, Hex>();
    public static String TAG_NAME = "DATA";


    /**
     * 获取环境上下文
     */
    public static DataContext getContext() {
        return (DataContext) HaitContext.getBean("dao.context").getInstance();
    }

    /**
     * 通过交易ID执行交易
     * <p/>
     * 此方法为Dao框架执行的统一入口，为方便处理数据统一提供解析参数的方法
     *
     * @param hexId 交易ID
     * @param params 参与参数
     */
    public DaoResult doHexById(String hexId, Map params) {
        // An unknown id yields a null hex, which doHex turns into the -10200001 result rather than
        // throwing.
        Hex hex = getHex(hexId);
        return doHex(hex, params);
    }

    public DaoResult doHexById(String hexId, String params) {
        return doHexById(hexId, Hex.parseParams(params));
    }

    /**
     * 统一的交易调用入口
     */
    public List<Map> doHexByIdToList(String hexId, Map params) {
        DaoResult daoResult = doHexById(hexId, params);
        // Only the items are returned; the flag and message, including the error codes produced by
        // doHex, are dropped.
        return daoResult.getItems();
    }

    public List<Map> doHexByIdToList(String hexId, String params) {
        return doHexByIdToList(hexId, Hex.parseParams(params));
    }


    public Map doHexByIdToMap(String hexId, Map params) {
        DaoResult daoResult = doHexById(hexId, params);
        // Returns the first item only, or null when the list is empty; three rows give just the
        // first row.
        return daoResult.getItems().size() > 0 ? (Map) daoResult.getItems().get(0) : null;
    }

    public Map doHexByIdToMap(String hexId, String params) {
        return doHexByIdToMap(hexId, Hex.parseParams(params));
    }

    /**
     * 通过交易对象执行交易
     *
     * @param hex 交易对象
     * @param param 跟交易相关的参数集合
     * @return 内容获取的结果对象
     */
    public DaoResult doHex(Hex hex, Map param) {
        // The three checks return distinct codes in order: missing hex, no DAO table set, and no
        // DAO registered for the hex's type, the last with a message built from the hex id and
        // type.
        if (hex == null) {
            return new DaoResult(-10200001L);
        }
        if (daoType == null) {
            return new DaoResult(-10200002L);
        }
        IDao dao = daoType.get(hex.getType());
        if (dao == null) {
            return new DaoResult(-10200003L, HaitContext.getMessageByCode(-10200003L, hex.getId(), hex.getType()));
        }
        // 通过按每次执行交易时设定当前开始时间
        param.put("session.current_time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
        DaoResult daoResult = dao.doHex(hex, param);
        // Null or empty items return at once, skipping emoji restoration and field removal.
        if (daoResult.getItems() == null || daoResult.getItems().size() == 0) {
            return daoResult;
        }
        EmojiFilterUtil.unChangeEmojiParam(hex, daoResult);//emoji表情字符处理特殊字符串恢复
        // With no declared outputs every column is kept.
        if (hex.getOutList() == null || hex.getOutList().size() == 0) {
            return daoResult;
        }
        // Errors while trimming fields are logged under TAG_NAME and the result is still returned,
        // possibly only partly trimmed.
        try {
            removeExtraField(hex, daoResult);
        } catch (Exception e) {
            HaitContext.getLogger().error(TAG_NAME, "结果集数据后期处理时发生异常:" + e);
        }
        return daoResult;
    }


    /**
     * 事务调用交易集合
     */
    public Response doHexsByTransaction(Map global, List<Map> params) {
        // A missing global map or missing "transaction" entry defaults the request to "true"; an
        // existing value, even "false", is kept.
        if (global == null) {
            global = new HashMap<>();
        }
        if (global.get("transaction") == null) {
            global.put("transaction", "true");
        }

        for (int i = 0; i < params.size(); i++) {
            Map param = params.get(i);
            if (null != param) {
                param.put("session.current_time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
            }
        }
        // This flag -1 "fail" response is returned when looking up the first request's funcId
        // throws, for example on an empty list or an unknown id, and when the type is neither jdbc
        // nor function.
        Response response = new Response(-1, "fail");
        String hexType = null;
        try {
            // Only the first request decides the DAO type; every request in the list goes to that
            // one DAO.
            String funcId = (String) params.get(0).get("funcId");
            Hex hex = DataContext.getContext().getHex(funcId);
            hexType = hex.getType();
        } catch (Exception e) {
            return response;
        }
        Request request = new Request();
        request.setGlobal(global);
        request.setRequests(params);

        switch (hexType) {
            case "jdbc":
                // The daoType entry is cast to the concrete class, so the "jdbc" key must map to a
                // JdbcDao and "function" to a FunctionDao.
                JdbcDao jdbcDao = (JdbcDao) getDaoType().get(hexType);
                response = jdbcDao.doHexsByTransaction(request);
                break;
            case "function":
                FunctionDao functionDao = (FunctionDao) getDaoType().get(hexType);
                response = functionDao.doHexsByTransaction(request);
                break;
        }
        return response;
    }


    public Map<String, IDao> getDaoType() {
        return daoType;
    }


    public void setDaoType(Map<String, IDao> daoType) {
        this.daoType = daoType;
    }


    public Hex getHex(String hexId) {
        return this.hexs.get(hexId);
    }


    /**
     * Replaces the whole set of transactions; ids absent from the new map are no longer found.
     */
    public void resetHexs(Map<String, Hex> hexs) {
        this.hexs.clear();
        this.hexs.putAll(hexs);
    }


    public Map getConfig() {
        Map configMap = (Map) HaitContext.getBean("dao.config").getInstance();
        // Falls back to a new empty map when the bean holds none.
        return configMap != null ? configMap : new HashMap();
    }

    /**
     * 将登陆用户的信息写入到Session中
     * @param user 用户对象
     * @param params 参数
     */
    public void bindUser(Map params,Map user){
        // Copies each user entry under a "session." prefix, so key "id" becomes "session.id"; a
        // null user leaves params unchanged.
        if(user==null){return ;}
        for(Object key:user.keySet()){
           Object val = user.get(key);
            params.put("session."+key,val);
        }
    }

    /**
     * @return 序列ID
     */
    public long getSequenceId() {
        IdWorker worker = (IdWorker) HaitContext.getBean("dao.idworker").getInstance();
        // Joins SERVER_MARK and the worker's next id as text and parses the result, so mark "1"
        // and id 42 give 142; the parse throws if the joined text is not a valid long.
        return Long.parseLong(HaitContext.SERVER_MARK + worker.nextId());
    }

    /**
     * 返回带前缀的序列ID
     *
     * @param prefix 前缀
     * @return String 序列ID
     */
    public String getSequenceId(String prefix) {
        if (prefix == null) {
            prefix = "";
        }
        // A null prefix counts as empty and the prefix is upper-cased, so "ord" with id 142 gives
        // "ORD142".
        return prefix.toUpperCase() + getSequenceId();
    }

    /**
     * 获取系统参数
     */
    public static String getSystemParam(String name) {
        Map sysParamMap = (Map) HaitContext.getBean("dao.cache.sysParams").getInstance();
        if (sysParamMap == null) {
            return null;
        }
        // Values are returned through toString; a missing map or key gives null.
        return sysParamMap.get(name) != null ? sysParamMap.get(name).toString() : null;
    }

    /**
     * 通过编码获取数据字典信息
     */
    public static List getDict(String code) {
        Map dictMap = (Map) HaitContext.getBean("dao.cache.dicts").getInstance();
        // Lists are read from the "dictToListByCode" entry of the cached dictionary map, keyed by
        // code.
        Map dictToList = (Map) dictMap.get("dictToListByCode");
        if (dictToList != null && dictToList.get(code) != null) {
            return (List) dictToList.get(code);
        }
        return null;
    }

    /**
     * 根据编码及系统字典值获取系统字典名称
     *
     * @param code 编码
     * @param val  系统字典值
     * @return 系统字典名称
     */
    public static String getDict(String code, Object val) {
        if (val == null || val.toString().length() == 0) {
            return null;
        }
        List<Map> dictList = getDict(code);
        if (dictList == null || dictList.size() == 0) {
            return null;
        }
        String name = null;
        for (Map dict : dictList) {
            // Matches on string form, so a numeric 1 matches item_val "1"; the first match wins
            // and no match returns null.
            if (val.toString().equals(dict.get("item_val").toString())) {
                name = dict.get("item_name").toString();
                break;
            }
        }
        return name;
    }

    /**
     * 针对排除直接返回DaoResult结果的情况,按hex传入的out参数删除多余无用字段
     */
    private void removeExtraField(Hex hex, DaoResult daoResult) {
        // Only the key set is used, holding the declared output names.
        Map needField = new HashMap();
        for (int i = 0; i != hex.getOutList().size(); i++) {//把解析后的hex中所有定义的返回字段值封装到集合
            Map out = hex.getOutList().get(i);
            needField.put(out.get("name"), out.get("name"));
        }
        List<String> deleteField = new ArrayList<String>();
        // Columns to drop are taken from the first row only and then removed from every row; with
        // outputs a and b and a first row a, b, c, column c goes from all rows, while a key found
        // only in later rows stays.
        Map itemMap = (Map) daoResult.getItems().get(0);
        for (Object key : itemMap.keySet()) {
            if (!needField.containsKey(key)) {
                deleteField.add(key.toString());
            }
        }
        for (int i = 0; i != daoResult.getItems().size(); i++) {
            Map item = (Map) daoResult.getItems().get(i);
            for (String deleteKey : deleteField) {
                item.remove(deleteKey);
            }
        }
    }
}
