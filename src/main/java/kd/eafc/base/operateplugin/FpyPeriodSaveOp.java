/*
 * Checks and rebuilds the period records of a period outline when it is saved. Before validation,
 * fpy_periodyear1 is filled from fpy_periodyear when it is empty. The validator then compares each
 * stored outline's entry rows with the fpy_period rows already saved for it, and blocks a year
 * change or a row removal that would drop a referenced period. After the transaction body, the
 * periods of the outline and its type are deleted and rebuilt from the entry rows under ids from
 * getPkId, so the validator and the rebuild derive ids the same way.
 */
package kd.eafc.base.operateplugin;

import java.sql.ResultSet;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.basedataref.BaseDataRefenceKey;
import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.eafc.common.enums.FpyGenerateTypeEnum;

/**
 * <h1> 期间表保存校验
 *
 */
public class FpyPeriodSaveOp extends AbstractOperationServicePlugIn {
	private static final String PERIODOUTLINE = "periodoutline";

	//期间主键组合系数
	public static final Long TYPE_PERIOD_L = 100000000L;
	/**
	 * Each factor is four decimal places above the next, so the year fills four digits and the
	 * lowest four digits hold the period number times ten plus the adjust flag.
	 */
	public static final Long YEAR_PERIOD_L = 10000L;
	public static final Long NUM_PERIOD_L = 10L;

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		super.onAddValidators(e);
		e.addValidator(new AbstractValidator() {
			@Override
			public void setDataEntities(ExtendedDataEntity[] dataEntities) {
				super.setDataEntities(dataEntities);
				Arrays.stream(dataEntities).map(ExtendedDataEntity::getDataEntity).forEach(
					entity -> fillPeriodYear1(entity));
			}
			@Override
			public void validate() {
				Map<Object, String> periodsMapDB = new HashMap<>();
				List<Object> periodIds = new ArrayList<>();
				for (ExtendedDataEntity dataEntity : dataEntities) {
					DynamicObject dyo = dataEntity.getDataEntity();
					// Only outlines already stored in the database are checked, because a new
					// outline has no saved periods that could be referenced.
					if(dyo.getDataEntityState().getFromDatabase()){

						Object pkvalue = dyo.getPkValue(); // 期间方案的id
						// 当前的会计年度
						int periodYear = dyo.getInt("fpy_periodyear");
						// Ends up holding the year of the last stored period read. It stays 0 when
						// the outline has no stored periods, and in that case the id set is empty,
						// so no error can be raised.
						int periodYearDB = 0; //数据库中期间方案的年度
						// 清空已存的期间
						periodsMapDB.clear();
						// 期间明细中获取期间pk
						DynamicObjectCollection entry = dyo.getDynamicObjectCollection("fpy_period_entry");
						// The map and the list are shared by the loop and cleared for each
						// outline, so one outline's ids never mix with another's.
						periodIds.clear();
						long typeId = dyo.getLong("group_id");
						for (DynamicObject row : entry) {
							// Ids are built with the same getPkId call that
							// endOperationTransaction uses, so each row yields the id its rebuilt
							// period will carry.
							long pkid = getPkId(typeId, periodYear, Integer.parseInt(row.get("fpy_periodnumber").toString()), row.getBoolean("fpy_isadjustperiod"));
							periodIds.add(pkid);
						}
						// 从数据库中获取已经保存期间
						try (DataSet periodsDB = QueryServiceHelper.queryDataSet(this.getClass().getName(), "fpy_period",
							"id,fpy_periodyear,fpy_name",
							new QFilter("fpy_periodoutline", "=", Long.parseLong(String.valueOf(pkvalue))).toArray(), "id")) {
							while (periodsDB.hasNext()) {
								Row row = periodsDB.next();

								periodYearDB = row.getInteger("fpy_periodyear");
								periodsMapDB.put(row.getLong("id"),row.getString("fpy_name"));
							}
						}
						Set<Object> periodIdsDB =  periodsMapDB.keySet();
						// With a changed year, every stored period is replaced by ids for the new
						// year, so a reference to any one of them blocks the save.
						if(periodYearDB != periodYear){//判断年份是否改变
							//修改年度后，判断期间是否被引用，如果被引用，报错
							String refResult = isReferenced(new ArrayList<>(periodIdsDB),"fpy_period");
							if (!refResult.isEmpty()) {
								addMessage(dataEntity,
									String.format(ResManager.loadKDString("%1$s年期间已被%2$s引用，无法修改会计年度", "FpyPeriodSaveOp_0",
											"eafc-base-operateplugin", new Object[0]),
										periodYearDB, refResult),
									ErrorLevel.Error);
							}
						}else{//年份没改变
							for (Map.Entry<Object, String> periodsEntry : periodsMapDB.entrySet()) {
								Object periodIdDB = periodsEntry.getKey();
								String value = periodsEntry.getValue();
								// Same year: only stored periods whose id no longer appears among
								// the entry rows are checked, one at a time, so the message can
								// name the period being removed.
								if(!periodIds.contains(periodIdDB)){//保存的分录中没包括这个期间
									//数据库中的期间已不在分录中时，判断该期间是否被引用，如果被引用，报错
									List<Object> oneList = new ArrayList<>();
									oneList.add(periodIdDB);
									String refResult = isReferenced(oneList,"fpy_period");
									if (!refResult.isEmpty()) {
										addMessage(dataEntity,
											String.format(ResManager.loadKDString("无法从期间明细分录中删除%1$s期，%2$s已被%3$s引用", "FpyPeriodSaveOp_2",
													"eafc-base-operateplugin", new Object[0]),
												value,value,refResult),
											ErrorLevel.Error);
									}
								}
							}
						}
					}
				}
			}
		});
	}

	/**
	 * Copies only when fpy_periodyear1 is 0 and fpy_periodyear is not, so a fpy_periodyear1 that
	 * is already set is never overwritten.
	 */
	private void fillPeriodYear1(DynamicObject dataEntity) {
		int periodYear1 = dataEntity.getInt("fpy_periodyear1");
		int periodYear = dataEntity.getInt("fpy_periodyear");
		if (periodYear1 == 0 && periodYear != 0) {
			dataEntity.set("fpy_periodyear1", periodYear);
		}
	}

	@Override
	public void endOperationTransaction(EndOperationTransactionArgs e) {
		super.endOperationTransaction(e);

		// Each entry row becomes a new fpy_period object whose primary key is set directly, so the
		// rebuilt periods keep the ids the validator compared against.
		for (DynamicObject dyo : e.getDataEntities()) {

			DynamicObject periodType = dyo.getDynamicObject("group");
			// 当前的会计年度
			int year = dyo.getInt("fpy_periodyear");
			DynamicObjectCollection entry = dyo.getDynamicObjectCollection("fpy_period_entry");
			List<DynamicObject> dataEntities = new ArrayList<>(entry.size());
			MainEntityType periodEntityType = EntityMetadataCache.getDataEntityType("fpy_period");
			// The cast expects the period type's key to be a Long. That key also supplies the top
			// digits of every period id.
			long typeId = (Long) periodType.getPkValue();

			int numbersize = FpyGenerateTypeEnum.CUSTOMIZED.getNumber().equals(periodType.getString("fpy_generatetype")) && (entry.size() >= 100) ? 1000 : 100;//特殊的会计期间类型，期间数量会超过100个
			for (int i = 0; i < entry.size(); i++) {
				DynamicObject dynaObj = new DynamicObject(periodEntityType);
				// fpy_periodnumber is read through toString and parsed, so the stored value must
				// print as a plain integer.
				int periodNum = Integer.parseInt(entry.get(i).get("fpy_periodnumber").toString());
				boolean isAdjustPeriod = (Boolean)entry.get(i).get("fpy_isadjustperiod");
				long pk = getPkId(typeId, year, periodNum, isAdjustPeriod);

				periodEntityType.getPrimaryKey().setValue(dynaObj, pk);
				dynaObj.set("fpy_periodoutline", dyo.getPkValue());
				dynaObj.set("fpy_periodtype", periodType);
				dynaObj.set("fpy_periodyear", year);
				dynaObj.set("fpy_name", entry.get(i).get("fpy_periodname"));
				// Numbers below 10 are zero-padded and get no suffix, even for an adjust period,
				// e.g. 2024-05. Others read 2024-12, or 2024-12T for an adjust period.
				dynaObj.set("fpy_number", year + "-" + ((periodNum < 10 ? "0" + periodNum :
					isAdjustPeriod ? periodNum + "T" : periodNum)));
				dynaObj.set("fpy_begindate", entry.get(i).get("fpy_begindate"));
				dynaObj.set("fpy_enddate", entry.get(i).get("fpy_enddate"));
				dynaObj.set("fpy_periodnumber", entry.get(i).get("fpy_periodnumber"));
				dynaObj.set("fpy_periodquarter", entry.get(i).get("fpy_periodquarter"));
				dynaObj.set("fpy_isadjustperiod",isAdjustPeriod);
				dataEntities.add(dynaObj);
			}
			// The periods of this outline and type are deleted, then the rebuilt ones, if any, are
			// saved under the same deterministic ids.
			QFilter qperiodtype = new QFilter("fpy_periodtype", "=", periodType.get("id"));
			QFilter qperiodoutline = new QFilter("fpy_periodoutline", "=", dyo.getPkValue());
			DeleteServiceHelper.delete("fpy_period",new QFilter[] {qperiodoutline,qperiodtype});//按照期间类型和方案删除
			if (!dataEntities.isEmpty()) {
				SaveServiceHelper.save(dataEntities.toArray(new DynamicObject[0]));
			}
		}
	}

	//组合生成主键值
	private long getPkId(long typeId, int year, int periodNum, boolean isAdjust){
		// Example: typeId 3, year 2024 and period 12 give 300000000 + 20240000 + 120 = 320240120.
		// The same period as an adjust period gives 320240121.
		long pk = typeId * TYPE_PERIOD_L + year * YEAR_PERIOD_L + periodNum * NUM_PERIOD_L;
		if(isAdjust){
			pk+=1;
		}
		return pk;
	}

	/**
	 * 判断数据是否被其它单据引用
	 *
	 * @param ids
	 * @param entitykey
	 * @return 引用方的显示名称，未被引用时为空字符串
	 */
	private String isReferenced(List<Object> ids,String entitykey) {
		// An empty id list returns no reference without touching the database.
		if(ids.isEmpty())
		{
			return "";
		}
		// The cast requires entitykey to name a base-data entity type.
		final BasedataEntityType baseEntityType = (BasedataEntityType) EntityMetadataCache.getDataEntityType(entitykey);
		List<BaseDataRefenceKey> reflist = new ArrayList<>();
		List<String> bdEntityNumbers = new ArrayList<>();//被引用的基础资料编码
		bdEntityNumbers.add(entitykey);
		reflist.addAll(loadObjectTypeRefs(baseEntityType, bdEntityNumbers));
		Map<String, Set<String>> tableFieldMap = new HashMap<>(reflist.size());
		Map<String, String> tableKeyMap = new HashMap<>(reflist.size());
		// Flex-property references are skipped. Columns are grouped per referencing table, and
		// each table keeps the entity key of the last row read for it.
		for (BaseDataRefenceKey refencekey : reflist) {
			if (!refencekey.isRefFlexProperty()) {
				final String reftable = refencekey.getRefTable();
				final String refCol = refencekey.getRefCol();
				final String refEntityKey = refencekey.getRefEntityKey();
				Set<String> set = tableFieldMap.get(reftable);
				if (set == null) {
					set = new HashSet<>();
				}
				set.add(refCol);
				tableFieldMap.put(reftable,set);
				tableKeyMap.put(reftable,refEntityKey);
			}
		}
		// 拼接id
		Set<Object> idSets = new HashSet<>();
		idSets.addAll(ids);
		// The set drops duplicate ids before they are quoted into literal SQL text.
		String idString = getSqlBySet(idSets);
		// Tables are tried in HashMap order, and the first one with a matching row supplies the
		// returned name. With several referencing tables, which name appears is not fixed.
		for(Map.Entry<String, String> entry:tableKeyMap.entrySet())
		{
			// If a table's lookup throws, the check fails with its message.
			try {
				String tableNum = entry.getKey();
				String entityNum = entry.getValue();
				MainEntityType dt=null;
				dt = MetadataServiceHelper.getDataEntityType(entityNum);
				String dbRouteKey = dt.getDBRouteKey();
				String pkfield = dt.getPrimaryKey().getAlias();
				Set<String> fieldSet = tableFieldMap.get(tableNum);
				String sql = rebuildSql(String.format("select %s from %s where ", pkfield,tableNum), idString,fieldSet);
				String name = getRefName(dbRouteKey, sql, dt);
				if (name == null) {
					continue;
				}
				return name;
			}catch (Exception ex) {
				throw new KDBizException(ex.getMessage());
			}
		}
		return "";
	}

	// 加载数据对象类型引用信息t_meta_objecttyperef
	private static List<BaseDataRefenceKey> loadObjectTypeRefs(final BasedataEntityType baseEntityType, final List<String> refBDTypeNames) {
		// Builds one "?" placeholder and one VARCHAR parameter per type name. If the query fails,
		// the check fails with its message.
		final List<String> strParams = new ArrayList<>(refBDTypeNames.size());
		final SqlParameter[] selectParams = new SqlParameter[refBDTypeNames.size()];
		for (int i = 0; i < refBDTypeNames.size(); i++) {
			selectParams[i] = new SqlParameter("FRefObjectTypeId" + i, Types.VARCHAR, refBDTypeNames.get(i));
			strParams.add("?");
		}
		// With the single entity key that isReferenced passes, the clause reads in (?).
		final String sql = String
			.format("select FObjectTypeId, FTableName, FFieldName from t_meta_objecttyperef where FRefObjectTypeId in (%s) ", StringUtils.join(strParams.toArray(), ","));
		try {
			return DB.query(DBRoute.meta, sql, selectParams, new ResultSetHandler<List<BaseDataRefenceKey>>() {
				@Override
				public List<BaseDataRefenceKey> handle(final ResultSet rs) throws Exception {
					final List<BaseDataRefenceKey> refs = new ArrayList<>(50);
					while (rs.next()) {
						// Each metadata row becomes a key holding the referencing entity, its
						// table and its column, all tied to the referenced base-data type.
						final BaseDataRefenceKey ref = BaseDataRefenceKey.create(baseEntityType, null);
						ref.setRefEntityKey(rs.getString("FObjectTypeId"));
						ref.setRefTable(rs.getString("FTableName"));
						ref.setRefCol(rs.getString("FFieldName"));
						refs.add(ref);
					}
					return refs;
				}
			});
		} catch (final Exception ex) {
			throw new KDBizException(ex.getMessage());
		}
	}
	/**
	 * 获取根据set拼接的字符串.
	 *
	 * @param set
	 *
	 * @return
	 */
	public static String getSqlBySet(Set<Object> set) {
		// Joins the ids as comma-separated single-quoted literals, e.g. ids 5 and 7 give '5','7'.
		// An empty set gives an empty string.
		StringBuilder s = new StringBuilder();
		for (Object id : set) {
			if (s.length() != 0) {
				s.append(',');
			}
			s.append('\'');
			s.append(id);
			s.append('\'');

		}
		return s.toString();
	}

	private static String rebuildSql(String head, String ids, Set<String> fieldSet) {
		// Adds one in-clause per column, joined by or. For example, head select fid from t where,
		// columns a and b, and ids '5' give select fid from t where a in ('5') or b in ('5').
		StringBuilder sb = new StringBuilder(head);
		StringBuilder sb1 = new StringBuilder();
		for (String field : fieldSet) {
			if (sb1.length() != 0) {
				sb1.append(" or ");
			}
			sb1.append(String.format("%s in (%s)", field,ids));
		}
		return sb.append(sb1).toString();
	}
	private static String getRefName(String dbRouteKey, String sql, MainEntityType dt) {
		// Only whether any row comes back matters. The dataset is closed in finally whether or not
		// a row was found.
		DataSet dataset = DB.queryDataSet("fi.bd.PeriodUtil", DBRoute.of(dbRouteKey), sql);
		try{
			if (dataset.hasNext()) {
				return dt.getDisplayName().getLocaleValue();
			}
		}finally {
			if (dataset != null)
				dataset.close();
		}
		return null;
	}
}
