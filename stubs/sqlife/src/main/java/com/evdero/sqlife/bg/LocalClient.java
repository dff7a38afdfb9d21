/*
 * Keeps each connected worker under the session id that connect returns and routes calls to it. An
 * unknown id gives the SessionInvalid failure, and execute copies the session's auto-commit flag
 * onto the statement.
 */
package com.evdero.sqlife.bg;

// Stand-in for the host application's client: calls the workers in this process instead of the
// web back end.

import com.evdero.common.ResourceBundleHolder;
import com.evdero.common.dto.DbCfg;
import com.evdero.common.dto.DbData;
import com.evdero.common.dto.DbTableOrView;
import com.evdero.common.dto.SqlWrapper;
import com.evdero.common.response.Result;
import com.evdero.common.response.ResultGenerator;
import com.evdero.web.base.AbstractWorker;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class LocalClient extends AbstractClient {

  private final Map<String, AbstractWorker> workers = new ConcurrentHashMap<>();
  private final Set<String> autoCommit = ConcurrentHashMap.newKeySet();

  /** Connects a worker and keeps it under the new session id. */
  public Result<String> connect(AbstractWorker worker, DbCfg dbCfg) {

    Result<String> result = worker.connect(dbCfg);
    if (result.getCode() == 200) {
      workers.put(result.getData(), worker);
    }
    return result;
  }

  public AbstractWorker getWorker(String sessionId) {

    return workers.get(sessionId);
  }

  public Result<Void> disconnect(String sessionId) {

    AbstractWorker worker = workers.remove(sessionId);
    autoCommit.remove(sessionId);
    return worker == null ? invalid() : worker.disconnect(sessionId, true, null);
  }

  @Override
  public Result<DbData> execute(String sessionId, SqlWrapper sqlWrapper) {

    AbstractWorker worker = workers.get(sessionId);
    if (worker == null) {
      return invalid();
    }
    sqlWrapper.setAutoCommit(autoCommit.contains(sessionId));
    return worker.execute(sessionId, sqlWrapper);
  }

  @Override
  public Result<Void> commit(String sessionId) {

    AbstractWorker worker = workers.get(sessionId);
    return worker == null ? invalid() : worker.commit(sessionId);
  }

  @Override
  public Result<Void> rollback(String sessionId) {

    AbstractWorker worker = workers.get(sessionId);
    return worker == null ? invalid() : worker.rollback(sessionId);
  }

  @Override
  public void setAutoCommit(String sessionId, boolean on) {

    if (on) {
      autoCommit.add(sessionId);
    } else {
      autoCommit.remove(sessionId);
    }
  }

  @Override
  public Result<? extends DbTableOrView> getTableAndView(String sessionId, String schema, String table) {

    AbstractWorker worker = workers.get(sessionId);
    return worker == null ? invalid() : worker.getTableAndView(sessionId, schema, table);
  }

  private static <T> Result<T> invalid() {

    return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("SessionInvalid"));
  }
}
