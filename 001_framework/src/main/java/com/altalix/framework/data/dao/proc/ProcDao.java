/*
 * Data-access entry for stored procedures that passes each hex and parameter map unchanged to the
 * injected ProcExecution; setProcExecution must run before doHex is called.
 */
package com.altalix.framework.data.dao.proc;

import com.altalix.framework.data.bean.DaoResult;
import com.altalix.framework.data.bean.Hex;
import com.altalix.framework.data.dao.IDao;

import java.util.Map;

public class ProcDao implements IDao {

	private ProcExecution procExecution;

	@Override
	public DaoResult doHex(Hex hex, Map param) {
		return procExecution.execute(hex, param);
	}

	public void setProcExecution(ProcExecution procExecution) {
		this.procExecution = procExecution;
	}
}
