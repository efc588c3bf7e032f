/*
 * Narrows the person list to rows whose number is not '0', whose enable flag is '1' and whose
 * entry rows are not part-time jobs. When new data is created, it also adds a t_sec_user_e row
 * with audit status 'A' for every t_sec_user id that has no such row yet.
 */
package kd.bd.assistant.formplugin.er.daily;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;

/**
 * <p>
 * 说明：过滤人员列表，并为缺少 t_sec_user_e 记录的用户补充数据
 * 
 */
public class ErCorpUserSubaccountListPlugin extends AbstractListPlugin {
	@Override
	public void setFilter(SetFilterEvent e) {
		QFilter qFilter = QFilter.of("number != '0' and enable = '1' and entryentity.ispartjob =?", '0');
		e.getQFilters().add(qFilter);
	}

	public void afterCreateNewData(EventObject e) {
		// Each id is wrapped in its own one-element array so that it can be bound to the single
		// placeholder of the batch insert below.
		List<Object[]> idList = DB.query(DBRoute.base, "select fid from t_sec_user where fid not in (select fid from t_sec_user_e)",
				new ResultSetHandler<List<Object[]>>() {

					@Override
					public List<Object[]> handle(ResultSet rs) throws Exception {
						List<Object[]> list = new ArrayList<>(2);
						while (rs.next()) {
							list.add(new Object[] { rs.getLong("fid") });
						}
						return list;
					}
				});
		// Returning early when nothing is missing means an empty batch is never sent.
		if (idList == null || idList.isEmpty()) {
			return;
		}
		String insertSql = "insert into t_sec_user_e (fid, fauditstatus) values (?, 'A')";
		DB.executeBatch(DBRoute.base, insertSql, idList);
	}
}
