/*
 * Runs a stored procedure named by a hex over a pooled connection and packs its output parameters
 * and first result set into one DaoResult. The call string gets one placeholder per hex parameter.
 * Each position is either registered as an output or bound as a string input, in list order. The
 * connection, statement and result set are closed in the finally block whether the call succeeds
 * or fails.
 */
package com.altalix.framework.data.dao.proc;

import com.altalix.framework.core.context.HaitContext;
import com.altalix.framework.core.util.StringUtil;
import com.altalix.framework.data.bean.DaoResult;
import com.altalix.framework.data.bean.Hex;
import com.altalix.framework.data.context.DataContext;
import com.altalix.framework.data.dao.help.ParamHelper;
import com.altalix.framework.data.database.DefaultDataBase;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Calls a stored procedure described by a hex. A failure is logged and returned as an error result.
 */
public class ProcExecution extends DefaultDataBase {

	public DaoResult execute(Hex hex, Map param) {
		Connection conn = null;
		try {
			String source = (String) hex.getProperty().get("source");
			conn = super.getConnection(source);
		} catch (Exception e) {
			// A connection failure returns before the statement is built, with the same error code
			// that execution failures use.
			return new DaoResult(-10200009L, HaitContext.getMessageByCode(-10200009L, e.getMessage()));
		}
		CallableStatement stmt = null;
		ResultSet rs = null;
		DaoResult daoResult = new DaoResult();

		// Without an "operate" property, the name falls back to a fixed prefix plus the hex id.
		String proName = hex.getProperty().get("operate") != null ? hex.getProperty().get("operate").toString() : "hait_pro_" + hex.getId();
		StringBuffer callable = new StringBuffer();
		callable.append("{call " + proName + "(");

		// Every parameter, input or output, takes a position: three parameters give "{call
		// name(?,?,?)}".
		for (int i = 0; i < hex.getParamList().size(); i++) {
			callable.append("?,");
		}

		// 去除多余的逗号
		callable = StringUtil.deleteLastComma(callable);

		callable.append(")}");

		try {
			stmt = conn.prepareCall(callable.toString());

			Map<String, String> outParamMap = new HashMap<String, String>();

			for (int i = 0; i < hex.getParamList().size(); i++) {
				Map hexParam = hex.getParamList().get(i);

				if ("true".equals(hexParam.get("register_out"))) {
					// Output types other than int and varchar are registered as INTEGER.
					int outType = Types.INTEGER;
					String outTypeSet = (String) hexParam.get("type");
					if ("int".equals(outTypeSet)) {
						outType = Types.INTEGER;
					} else if ("varchar".equals(outTypeSet)) {
						outType = Types.VARCHAR;
					}
					stmt.registerOutParameter(i + 1, outType);
					// The map first holds the 1-based position as text; after execution each entry
					// is overwritten with the value returned there.
					outParamMap.put(hexParam.get("name").toString(), (i + 1) + "");
				} else {
					String columnValue = ParamHelper.getBoundValue(hexParam, hex, param);
					stmt.setString(i + 1, columnValue);
				}
			}

			stmt.execute();

			for (String outParamName : outParamMap.keySet()) {
				int outParamIndex = Integer.parseInt(outParamMap.get(outParamName).toString());
				String outParamValue = stmt.getString(outParamIndex);
				outParamMap.put(outParamName, outParamValue);
			}

			rs = stmt.getResultSet();

			daoResult.setFlag(1L);
			daoResult.setMessage("\u5b58\u50a8\u8fc7\u7a0b\u6267\u884c\u5b8c\u6210");
			daoResult.setItems(new ArrayList<>());

			// Output values, when there are any, form the first item, ahead of the result rows.
			if (outParamMap.size() > 0) {
				daoResult.getItems().add(outParamMap);
			}

			if (rs != null) {
				daoResult.getItems().addAll(parseResultToList(rs));
			}

		} catch (Exception e) {
			HaitContext.getLogger().error(DataContext.TAG_NAME, "\u6267\u884c\u5b58\u50a8\u8fc7\u7a0b\u53d1\u751f\u5f02\u5e38\uff1a" + e);
			daoResult = new DaoResult(-10200009L, HaitContext.getMessageByCode(-10200009L, e.getMessage()));
		} finally {
			close(conn, stmt, rs);
		}

		return daoResult;
	}
}
