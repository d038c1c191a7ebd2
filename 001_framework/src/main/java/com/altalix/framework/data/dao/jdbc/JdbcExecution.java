/*
 * Runs insert, update, delete and query statements described by a Hex. Each method picks a
 * SqlBuilder from the injected map by operation key, builds the SQL text and its ordered bound
 * values, and hands both to the inherited database helpers. When a method that takes a Connection
 * gets null, doBySource opens a connection from the Hex's configured source, calls the same method
 * again with it, and closes it afterwards. Failures are caught and returned as a DaoResult with
 * flag -10200009 and a looked-up message instead of being thrown, so callers must check the flag.
 * setSqlBuilderType must be called before any method.
 */
package com.altalix.framework.data.dao.jdbc;

import com.altalix.framework.core.context.HaitContext;
import com.altalix.framework.data.bean.DaoResult;
import com.altalix.framework.data.bean.Hex;
import com.altalix.framework.data.context.DataContext;
import com.altalix.framework.data.dao.IDao;
import com.altalix.framework.data.dao.jdbc.builder.SqlBuilder;
import com.altalix.framework.data.database.DefaultDataBase;

import java.sql.Connection;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

public class JdbcExecution extends DefaultDataBase {
   
    /**
     * Maps operation keys to builders. insert and delete use the fixed keys "insert" and "delete",
     * the other methods use the caller's operate string, and list also looks up operate +
     * "_count". A key with no entry gives a null builder, and the exception that follows is
     * reported through the failure flag.
     */
    private Map<String, SqlBuilder> sqlBuilderType;

    public DaoResult insert(Hex hex, Map param, Connection conn) {
        if (conn == null) {
            // The call made with the opened connection takes the non-null branch, so the statement
            // runs once and doBySource closes the connection.
            return doBySource(hex, sourceConn -> insert(hex, param, sourceConn));
        }
        DaoResult daoResult = new DaoResult();
        // These defaults remain if building or running fails: the flag becomes the error code and
        // the length stays -1.
        int flag = -1;
        String message = "";
        int effectCount = -1;
        try {
            SqlBuilder sqlBuilder = sqlBuilderType.get("insert");
            String sql = sqlBuilder.builder(hex, param);
            List<String> data = sqlBuilder.getParams(hex, param);
            HaitContext.getLogger().info(DataContext.TAG_NAME, "执行insert语句:" + sql);
            // The bound values go in as an array in the order the builder wrote its ? markers.
            effectCount = super.update(sql, data.toArray(new String[data.size()]), conn);
            // Zero affected rows counts as a failed insert, while update and delete accept zero.
            if (effectCount <= 0) {
                throw new Exception("insert fail");
            }
            flag = 1;
            message = "success";
        } catch (Exception e) {
            flag = -10200009;
            message = HaitContext.getMessageByCode(-10200009L, e.getMessage());
            HaitContext.getLogger().error(DataContext.TAG_NAME, "执行insert方法发生异常：" + e);
        }
        daoResult.setFlag(flag);
        daoResult.setMessage(message);
        daoResult.setLength(effectCount);
        return daoResult;
    }

    public DaoResult update(Hex hex, Map param, String operate, Connection conn) {
        if (conn == null) {
            return doBySource(hex, sourceConn -> update(hex, param, operate, sourceConn));
        }
        DaoResult daoResult = new DaoResult();
        int flag = -1;
        String message = "";
        int effectCount = -1;
        try {
            SqlBuilder sqlBuilder = sqlBuilderType.get(operate);
            String sql = sqlBuilder.builder(hex, param);
            List<String> data = sqlBuilder.getParams(hex, param);
            HaitContext.getLogger().info(DataContext.TAG_NAME, "执行update语句:" + sql);
            effectCount = super.update(sql, data.toArray(new String[data.size()]), conn);
            // Only a negative count is a failure, so an update that matches no rows still reports
            // success with length 0.
            if (effectCount < 0) {
                throw new Exception("update fail");
            }
            flag = 1;
            message = "success";
        } catch (Exception e) {
            flag = -10200009;
            message = HaitContext.getMessageByCode(-10200009L, e.getMessage());
            HaitContext.getLogger().error(DataContext.TAG_NAME, "执行update方法发生异常：" + e);
        }
        daoResult.setFlag(flag);
        daoResult.setMessage(message);
        daoResult.setLength(effectCount);
        return daoResult;
    }

    public DaoResult delete(Hex hex, Map param) {
        // Always goes through doBySource, whose callback passes a non-null connection to the
        // three-argument delete.
        return doBySource(hex, conn -> delete(hex, param, conn));
    }

    /**
     * 没有传入连接时，按hex配置的数据源取得连接执行，执行后关闭
     */
    private DaoResult doBySource(Hex hex, Function<Connection, DaoResult> execution) {
        Connection conn = null;
        try {
            // The source name is read from the Hex property map. If no connection can be obtained,
            // an error result is returned and the callback never runs.
            String source = (String) hex.getProperty().get("source");
            conn = super.getConnection(source);
        } catch (Exception e) {
            return new DaoResult(-10200009L, HaitContext.getMessageByCode(-10200009L, e.getMessage()));
        }
        DaoResult daoResult = execution.apply(conn);
        // Closes the connection opened above once the callback has produced its result.
        super.close(conn, null, null);
        return daoResult;
    }

    public DaoResult delete(Hex hex, Map param, Connection conn) {
        if (conn == null) {
            // A null connection is sent to the two-argument delete, which opens one from the
            // source and calls back here with it.
            return delete(hex, param);
        }
        DaoResult daoResult = new DaoResult();
        int flag = -1;
        String message = "";
        int effectCount = -1;
        try {
            SqlBuilder sqlBuilder = sqlBuilderType.get("delete");
            String sql = sqlBuilder.builder(hex, param);
            List<String> data = sqlBuilder.getParams(hex, param);
            HaitContext.getLogger().info(DataContext.TAG_NAME, "执行delete语句:" + sql);
            effectCount = super.update(sql, data.toArray(new String[data.size()]), conn);
            if (effectCount < 0) {
                throw new Exception("update fail");
            }
            flag = 1;
            message = "success";
        } catch (Exception e) {
            flag = -10200009;
            message = HaitContext.getMessageByCode(-10200009L, e.getMessage());
            HaitContext.getLogger().error(DataContext.TAG_NAME, "执行删除方法发生异常：" + e);
        }
        daoResult.setFlag(flag);
        daoResult.setMessage(message);
        daoResult.setLength(effectCount);
        return daoResult;
    }

    public DaoResult list(Hex hex, Map param, String operate, Connection conn) {
        if (conn == null) {
            return doBySource(hex, sourceConn -> list(hex, param, operate, sourceConn));
        }
        DaoResult daoResult = new DaoResult();
        try {
            // The rows are fetched before the count. A count builder such as
            // ConfigureQueryCountSqlBuilder removes START and LIMIT from the shared param map, so
            // reversing the order would drop paging from the list query. For example, operate
            // "query" reads with "query" and counts with "query_count".
            List items = getListByHex(hex, param, operate, conn);
            long total = getCountByHex(hex, param, operate + "_count", conn);
            daoResult.setFlag(1L);
            daoResult.setMessage("success");
            daoResult.setItems(items);
            // length is the size of this page, while total is the count over all matching rows.
            daoResult.setLength(items.size());
            daoResult.setTotal(total);
        } catch (Exception e) {
            daoResult.setFlag(-10200009L);
            daoResult.setMessage(HaitContext.getMessageByCode(-10200009L, e.getMessage()));
        }
        return daoResult;
    }

    public DaoResult all(Hex hex, Map param, String operate, Connection conn) {
        if (conn == null) {
            return doBySource(hex, sourceConn -> all(hex, param, operate, sourceConn));
        }
        DaoResult daoResult = new DaoResult();
        // Removing START and LIMIT makes SqlBuilder.limit skip paging, so every matching row is
        // returned. This also changes the caller's map.
        param.remove(IDao.START);
        param.remove(IDao.LIMIT);
        try {
            List items = getListByHex(hex, param, operate, conn);
            daoResult.setFlag(1L);
            daoResult.setMessage("success");
            daoResult.setItems(items);
            daoResult.setLength(items.size());
            // total equals the row count because no paging was applied.
            daoResult.setTotal(items.size());
        } catch (Exception e) {
            daoResult.setFlag(-10200009L);
            daoResult.setMessage(HaitContext.getMessageByCode(-10200009L, e.getMessage()));
        }
        return daoResult;
    }

    /**
     * Builds the SQL and its ordered values with the builder for operate and runs them as a
     * row-list query on the given connection.
     */
    private List getListByHex(Hex hex, Map param, String operate, Connection conn) throws Exception {
        SqlBuilder sqlBuilder = sqlBuilderType.get(operate);
        String sql = sqlBuilder.builder(hex, param);
        List<String> data = sqlBuilder.getParams(hex, param);
        HaitContext.getLogger().info(DataContext.TAG_NAME, sql);
        return queryForList(sql, data.toArray(new String[data.size()]), conn);
    }

    private long getCountByHex(Hex hex, Map param, String operate, Connection conn) throws Exception {
        SqlBuilder sqlBuilder = sqlBuilderType.get(operate);
        String sql = sqlBuilder.builder(hex, param);
        List<String> data = sqlBuilder.getParams(hex, param);
        HaitContext.getLogger().info(DataContext.TAG_NAME, sql);
        // The result of queryForInt is widened to long for DaoResult's total.
        return queryForInt(sql, data.toArray(new String[data.size()]), conn);
    }

    public void setSqlBuilderType(Map<String, SqlBuilder> sqlBuilderType) {
        this.sqlBuilderType = sqlBuilderType;
    }

}
