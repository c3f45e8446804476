/*
 * Maintains a period-type record in a popup edit form and keeps its "times" drop-down consistent
 * with its adjustment type. Before any operation on a new record, beforeDoOperation assigns the
 * primary key itself by finding the first free number in the run 1, 2, 3 of existing ids.
 * afterBindData and propertyChanged both rebuild the fpy_times combo items from fpy_adjusttype;
 * only propertyChanged also resets the selected times value. After a successful save,
 * afterDoOperation notifies the parent view and closes this one.
 */
package kd.eafc.base.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.IOperationResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.eafc.common.enums.FpyAdjustTypeEnum;

public class FpyPeriodTypeEdit extends AbstractFormPlugin {
	/**
	 * Passed as the resource project to every loadKDString call here, so all captions and messages
	 * resolve from the same resource set.
	 */
	private static final String SYSTEM_TYPE = "eafc-base-formplugin";

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		// Applies only while the form was opened for a new record, but to every operation in that
		// state, so the key is recomputed each time an operation runs.
		if (OperationStatus.ADDNEW.equals(this.getView().getFormShowParameter().getStatus())) {
			DynamicObject value = getModel().getDataEntity();
			ISimpleProperty primaryKey = value.getDynamicObjectType().getPrimaryKey();
			// Null filters read every fpy_period_type row, and ordering by id makes the ids
			// ascending, which the gap search below depends on.
			DynamicObjectCollection coll = QueryServiceHelper.query("fpy_period_type", "id", (QFilter[]) null, "id");
			// 取第一个未被占用的连续主键
			long index = 0;
			// Walks the sorted ids while they match 1, 2, 3 in turn; for ids 1, 2, 4 the loop
			// stops at 4 with index 2, so the key becomes 3; for ids 2, 3 it stops at once and the
			// key is 1; with no rows the key is 1.
			for (int i = 0; i < coll.size(); i++) {
				DynamicObject t = coll.get(i);
				long id = t.getLong("id");
				if (index + 1 != id) {
					break;
				}
				++index;
			}
			// Writes the key straight onto the data entity through the primary key property,
			// before the operation itself runs.
			primaryKey.setValue(value, index + 1);
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {

		// Only a successful save notifies and closes; on failure the form stays open with the
		// entered data.
		if ("save".equals(afterDoOperationEventArgs.getOperateKey())) {
			IOperationResult result = afterDoOperationEventArgs.getOperationResult();
			if (!result.isSuccess()) {
				return;
			}
			// The message goes to the parent view because this view is closed on the next line and
			// could not show it.
			this.getView().getParentView().showSuccessNotification(ResManager.loadKDString("保存成功。",
					"FpyPeriodTypeEdit_3", SYSTEM_TYPE, new Object[0]));
			this.getView().close();
		}
	}

	@Override
	public void afterBindData(EventObject e) {
		IDataModel model = this.getModel();
		// When the adjustment type is empty nothing below runs, so neither the times options nor
		// the generation-type lock are touched.
		String adjusttype = (String) model.getValue("fpy_adjusttype");
		if (adjusttype != null) {
			// 调整类型不为“全年”时
			if (!adjusttype.equals(FpyAdjustTypeEnum.YEAR.getNumber())) {
				// Any type other than year or quarter keeps the combo items defined on the form.
				if (adjusttype.equals(FpyAdjustTypeEnum.QUARTER.getNumber())) {
					// 调整次数为2季、4季，对应值1、2
					List<ComboItem> list = new ArrayList<>(2);
					ComboEdit com = (ComboEdit) this.getControl("fpy_times");
					ComboItem citem = new ComboItem();
					LocaleString caption = new LocaleString(
							ResManager.loadKDString("2季", "FpyPeriodTypeEdit_0", SYSTEM_TYPE, new Object[0]));
					citem.setCaption(caption);
					citem.setValue("1");
					list.add(citem);
					ComboItem citem1 = new ComboItem();
					LocaleString caption1 = new LocaleString(
							ResManager.loadKDString("4季", "FpyPeriodTypeEdit_1", SYSTEM_TYPE, new Object[0]));
					citem1.setCaption(caption1);
					citem1.setValue("2");
					list.add(citem1);
					com.setComboItems(list);
				}
			} else {
				// 调整次数类型为1-3
				List<ComboItem> list = new ArrayList<>(4);
				ComboEdit com = (ComboEdit) this.getControl("fpy_times");
				ComboItem citem;
				// The loop runs for i = 1, 2, 3, giving three options whose caption and value are
				// the same digit.
				for (int i = 1; i < 4; i++) {
					citem = new ComboItem();
					LocaleString caption = new LocaleString(String.valueOf(i));
					citem.setCaption(caption);
					citem.setValue(String.valueOf(i));
					list.add(citem);
				}

				com.setComboItems(list);
			}
			// A period type that already has periods in fpy_period gets its generation type
			// locked, so generated periods and their type cannot diverge.
			Long periodTypeId = model.getDataEntity().getLong("id");
			QFilter[] filter = new QFilter("fpy_periodtype", "=", periodTypeId).toArray();
			if (QueryServiceHelper.exists("fpy_period", filter)) {
				this.getView().setEnable(false, new String[] { "fpy_generatetype" });
			}

		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		IDataModel model = this.getModel();
		String propName = e.getProperty().getName();
		if ("fpy_adjusttype".equals(propName)) {
			String type = (String) model.getValue(propName);

			// The none type offers one option with value "0" and selects it, so the field never
			// holds a count left over from a previous type.
			if (FpyAdjustTypeEnum.NULL.getNumber().equals(type)) {
				List<ComboItem> list = new ArrayList<>();
				ComboEdit com = (ComboEdit) this.getControl("fpy_times");
				ComboItem citem = new ComboItem();
				LocaleString caption = new LocaleString(
						ResManager.loadKDString("无", "FpyPeriodTypeEdit_2", SYSTEM_TYPE, new Object[0]));
				citem.setCaption(caption);
				citem.setValue("0");
				list.add(citem);
				com.setComboItems(list);
				this.getModel().setValue("fpy_times", "0");
			} else if (FpyAdjustTypeEnum.YEAR.getNumber().equals(type)) {
				// 调整类型为全年时，次数类型为1-3
				List<ComboItem> list = new ArrayList<>(4);
				ComboEdit com = (ComboEdit) this.getControl("fpy_times");
				ComboItem citem;
				for (int i = 1; i < 4; i++) {
					citem = new ComboItem();
					LocaleString caption = new LocaleString(String.valueOf(i));
					citem.setCaption(caption);
					citem.setValue(String.valueOf(i));
					list.add(citem);
				}

				com.setComboItems(list);

				// Switching to year selects "1", the first of the three options just built.
				this.getModel().setValue("fpy_times", "1");
			} else if (FpyAdjustTypeEnum.QUARTER.getNumber().equals(type)) {
				// 调整类型为季度时，次数为2季、4季
				List<ComboItem> list = new ArrayList<>(2);
				ComboEdit com = (ComboEdit) this.getControl("fpy_times");
				ComboItem citem = new ComboItem();
				LocaleString caption = new LocaleString(
						ResManager.loadKDString("2季", "FpyPeriodTypeEdit_0", SYSTEM_TYPE, new Object[0]));
				citem.setCaption(caption);
				citem.setValue("1");
				list.add(citem);
				ComboItem citem1 = new ComboItem();
				LocaleString caption1 = new LocaleString(
						ResManager.loadKDString("4季", "FpyPeriodTypeEdit_1", SYSTEM_TYPE, new Object[0]));
				citem1.setCaption(caption1);
				citem1.setValue("2");
				list.add(citem1);
				com.setComboItems(list);
				// Switching to quarter selects "1", which is the 2-quarter option.
				this.getModel().setValue("fpy_times", "1");
			}

		}

	}
}
