/*
 * Manages a tree of archive categories on a saved bill: toolbar add and delete act on the tree
 * entry eafc_treeentryentity, and the entry_edit and entry_view operations open the selected row.
 * Add, edit and view each open eafc_category_edit as a modal form with the same close-callback
 * key, and closedCallBack refreshes the view when that form returns data. Delete runs in its own
 * transaction. It checks that the bill is saved, that the row is a custom third-level category
 * with no collected data, and that its number is not system-preset. It then deletes the edit
 * record, the business-type record and the tree row, in that order.
 */
package kd.eafc.base.formplugin;

import java.util.EventObject;
import java.util.List;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.LoadDataEventArgs;
import kd.bos.exception.KDException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.id.ID;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.eafc.common.constant.collect.EafcCollectConstant;
import kd.eafc.common.util.QueryUtil;

import org.apache.commons.lang.StringUtils;

public class CategoryManagerBasePlugin extends AbstractBasePlugIn{
	/**
	 * Tags every modal opened from this form so closedCallBack can tell returns from
	 * eafc_category_edit apart from other callbacks.
	 */
	private static final String CATEGORY_EDIT_CLOSE_BACK_KEY = "CATEGORY_EDIT_CLOSE_BACK_KEY";
	
	@Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
    }
	
	@Override
    public void loadData(LoadDataEventArgs e) {
        super.loadData(e);
    }
	
	@Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
    }
	
	@Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
    }

    @Override
    public void registerListener(EventObject e) {
        // Without this registration itemClick would not receive the add and delete items of this
        // toolbar.
        super.registerListener(e);
        // 分类树工具栏(新增、删除)
        addItemClickListeners("eafc_advcontoolbarap");
    }

	/**
	 * 按钮点击事件
	 * 
	 * @param evt
	 */
    @SuppressWarnings("unchecked")
	@Override
    public void itemClick(ItemClickEvent evt) {
    	super.itemClick(evt);
		String itemKey = evt.getItemKey();
	   // 删除
		if ("eafc_bar_delete".equals(itemKey)) {
			// The deletes run in a new transaction, so if either service delete throws,
			// markRollback undoes both.
			try (TXHandle tx = TX.requiresNew()) {
				try {
					int selectRow = this.getModel().getEntryCurrentRowIndex("eafc_treeentryentity");
					IDataModel dataModel = getModel();
					DynamicObject dataEntity = dataModel.getDataEntity();
					// 单据的ID
					Long pkId = dataEntity.getLong("id");
					// An id of 0 means the bill has never been saved, so none of its rows exist as
					// records yet.
					if (pkId == 0) {
						this.getView().showTipNotification("请先保存原单!!");
						return;
					}
					// With no current row the index is -1, and the transaction closes without any
					// change.
					if (selectRow >= 0){
						DynamicObject selectedDyObj = this.getModel().getEntryRowEntity("eafc_treeentryentity", selectRow);
						long entryId = selectedDyObj.getLong("id");
						String categoryType = selectedDyObj.getString("eafc_category_type");
						// First-level rows (archive type) and second-level rows (category) are
						// refused; only rows of another type go on.
						if ("eafc_category".equals(categoryType) || "eafc_archive_type".equals(categoryType)) {
							this.getView().showTipNotification("仅能删除自定义的三级分类!!");
							return;
						}
						// A row whose category reference is empty has id 0 and cannot be matched
						// to a business-type record.
						long categoryId = selectedDyObj.getLong("eafc_category.id");
						if(categoryId == 0) {
							this.getView().showTipNotification("仅能删除自定义的三级分类!!");
							return;
						}
						// The business-type record supplies its number, used for the preset check
						// and the data filter, and the form id of the collection table that holds
						// its data.
						DynamicObject businessDyObj = QueryUtil.getDynamicObjectOrId("eafc_business_type",categoryId);
						String busNum = businessDyObj.getString("number");
						String billFormId = businessDyObj.getString("eafc_billid");
						if(EafcCollectConstant.isSysBusinessNum(busNum)) {
							this.getView().showTipNotification("不能删除系统预置的三级分类!!");
							return;
						}
						//判断归集表是否存在数据
						try {
							// If the form id has no metadata or the query fails with KDException,
							// the error is only printed and the delete goes ahead without the data
							// check.
							MetadataServiceHelper.getDataEntityType(billFormId);
							QFilter qFilter = new QFilter("eafc_business.number", "=",busNum);
							// At most 1000 keys are fetched, but a single match is enough to block
							// the delete.
							List<Object> objects = QueryServiceHelper.queryPrimaryKeys(billFormId,qFilter.toArray(),null,1000);
							if(!objects.isEmpty()) {
								this.getView().showTipNotification("自定义分类存在数据 不能删除!!");
								return;
							}
						} catch (KDException e1) {
							e1.printStackTrace();
						}
						// The not-in clause repeats the preset-number check inside the delete
						// filter, so a preset business type is never removed by this call.
						QFilter qFilterDelBusType = new QFilter("id", QCP.equals,categoryId).and("number", "not in", EafcCollectConstant.getSysBusinessNum());
						QFilter qFilterDelEdit = new QFilter("id", QCP.equals,entryId);
						// The tree row is removed from the model only after both service deletes
						// return; if either throws, control jumps to the catch and the row stays.
						DeleteServiceHelper.delete("eafc_category_edit", qFilterDelEdit.toArray());
						DeleteServiceHelper.delete("eafc_business_type", qFilterDelBusType.toArray());
						dataModel.deleteEntryRow("eafc_treeentryentity", selectRow);
					}
				} catch (Exception e1) {
					// Rollback covers anything thrown in the block, and the exception text is
					// shown to the user.
					tx.markRollback();
					this.getView().showErrorNotification(e1.getMessage());
				}
			}
		}
		// 新增
		else if ("eafc_bar_add".equals(itemKey)){
			BillShowParameter fsp = new BillShowParameter();
			fsp.setFormId("eafc_category_edit");
			int selectRow = this.getModel().getEntryCurrentRowIndex("eafc_treeentryentity");
			// Adding needs a selected row, and the check below also requires it to be a
			// second-level node (type eafc_category).
			if (selectRow < 0) {
				this.getView().showTipNotification("请选择二级分类的节点添加三级分类");
				return;
			}
			DynamicObject selectedDyObj = this.getModel().getEntryRowEntity("eafc_treeentryentity", selectRow);
			Long entryId = (Long) selectedDyObj.getPkValue();
			long billId = this.getModel().getDataEntity().getLong("id");
			if (!"eafc_category".equals(selectedDyObj.getString("eafc_category_type"))) {
				this.getView().showTipNotification("请选择二级分类的节点添加三级分类");
				return;
			}
			String categoryId = selectedDyObj.getString("eafc_category.id");
			// These parameters give the edit form the parent category, the fact that it was opened
			// from this manager, and the bill and row it belongs to.
			fsp.setCustomParam("parentCateTypeId", categoryId);
			fsp.setCustomParam("isManagerAdd", Boolean.TRUE.toString());
			fsp.setCustomParam("parentBillId", billId);
			fsp.setCustomParam("parentEntryId", entryId);
			fsp.setStatus(OperationStatus.ADDNEW);
			// The modal reports back through CATEGORY_EDIT_CLOSE_BACK_KEY, and closedCallBack then
			// refreshes the tree.
			fsp.setCloseCallBack(new CloseCallBack(this,CATEGORY_EDIT_CLOSE_BACK_KEY));
			fsp.getOpenStyle().setShowType(ShowType.Modal);
			this.getView().showForm(fsp);
	        }
		
    }


    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // Turning off the data-change check lets the form close without asking about unsaved
        // changes in the tree.
        e.setCheckDataChange(false);

    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String optKey = formOperate.getOperateKey();
		TreeEntryGrid treeEntryGrid = (TreeEntryGrid) this.getView().getControl("eafc_treeentryentity");
		// 修改分类信息（编辑）
		if ("entry_edit".equals(optKey)) {
			int selectRow = this.getModel().getEntryCurrentRowIndex("eafc_treeentryentity");
			IDataModel dataModel = getModel();
			DynamicObject dataEntity = dataModel.getDataEntity();
			// 单据的ID
			Long pkId = dataEntity.getLong("id");
			if (pkId == 0) {
				this.getView().showTipNotification("请先保存原单!!");
				return;
			}
			if (selectRow < 0) {
				return;
			}
			DynamicObject selectedDyObj = this.getModel().getEntryRowEntity("eafc_treeentryentity", selectRow);
			Long entryId = (Long) selectedDyObj.getPkValue();
			long categoryId = selectedDyObj.getLong("eafc_category.id");
			String categoryType = selectedDyObj.getString("eafc_category_type");
			String field = "";
			String parentCateType = "";
			String parentCateTypeId = "";
			// Picks the parent of the row: a category row's parent is its archive type, read from
			// eafc_archivetype.id, and a business-type row's parent is its category, read from
			// eafc_category.id. Any other type leaves field blank, so both parent parameters are
			// sent empty.
			if ("eafc_category".equals(categoryType)){
				parentCateType = "eafc_archive_type";
				field = "eafc_archivetype.id";
			}else if ("eafc_business_type".equals(categoryType)){
				parentCateType = "eafc_category";
				field = "eafc_category.id";
			}

			if(StringUtils.isNotBlank(field)) {
				// The row type is also the entity name, so the row's own record is queried by id
				// for its parent reference. For a business-type row with category id 5, this reads
				// eafc_category.id from eafc_business_type where id = 5.
				DynamicObjectCollection query = QueryServiceHelper.query(categoryType, field, new QFilter("id", QCP.equals, categoryId).toArray());
				if(!query.isEmpty()){
					parentCateTypeId = query.get(0).getString(field);
				}
			}
			BillShowParameter fsp = new BillShowParameter();
			fsp.setFormId("eafc_category_edit");
			// Edit opens the existing eafc_category_edit record whose key is this row's entry id.
			fsp.setPkId(entryId);
			fsp.setCloseCallBack(new CloseCallBack(this,CATEGORY_EDIT_CLOSE_BACK_KEY));
			fsp.setCustomParam("parentCateTypeId",parentCateTypeId);
			fsp.setCustomParam("parentCateType",parentCateType);
			fsp.getOpenStyle().setShowType(ShowType.Modal);
			this.getView().showForm(fsp);

		}
		// 查看
		else if ("entry_view".equals(optKey)) {
			int selectRow = this.getModel().getEntryCurrentRowIndex("eafc_treeentryentity");
			IDataModel dataModel = getModel();
			DynamicObject dataEntity = dataModel.getDataEntity();
			// 单据的ID
			Long pkId = dataEntity.getLong("id");
			if (pkId == 0) {
				this.getView().showTipNotification("请先保存原单!!");
				return;
			}
			if (selectRow < 0) {
				return;
			}
			DynamicObject selectedDyObj = this.getModel().getEntryRowEntity("eafc_treeentryentity", selectRow);
			Long entryId = (Long) selectedDyObj.getPkValue();
			BillShowParameter fsp = new BillShowParameter();
			fsp.setFormId("eafc_category_edit");
			fsp.setPkId(entryId);
			// View opens the same record read-only and passes isLook to the edit form.
			fsp.setBillStatus(BillOperationStatus.VIEW);
			fsp.setCustomParam("isLook",true);
			fsp.setCloseCallBack(new CloseCallBack(this,CATEGORY_EDIT_CLOSE_BACK_KEY));
			fsp.getOpenStyle().setShowType(ShowType.Modal);
			this.getView().showForm(fsp);

		}
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        if (afterDoOperationEventArgs.getOperationResult() != null
                && !afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            return;
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
		IDataModel dataModel = getModel();
		DynamicObject dataEntity = dataModel.getDataEntity();
		Object billId = dataEntity.getPkValue();
    }

	/**
	 * 填充分录行
	 * @param dynamicObject
	 * @param parentId
	 * @param categoryObj
	 * @param categoryCode
	 * @param level
	 */
	private void putValueToEntry(DynamicObject dynamicObject, Long parentId, Object categoryObj,
								 String categoryCode, String level) {
		DynamicObject category = (DynamicObject)categoryObj;
		if(parentId > 0 ) {
			dynamicObject.set("pid", parentId) ;
		}
		long pkValue = ID.genLongId();
		dynamicObject.set("id", pkValue) ;
		dynamicObject.set("eafc_category_type", category.getDynamicObjectType().getName());
		dynamicObject.set("eafc_category", category);
		dynamicObject.set("eafc_category_code", categoryCode) ;
		dynamicObject.set("eafc_category_level", level) ;
		// 保管期限
		dynamicObject.set("eafc_storage_period", "2");
		// 是否为主管部门
		dynamicObject.set("eafc_is_manager","2");
		// 管理维度
		dynamicObject.set("eafc_manager_dime","1");
		// 启用状态
		dynamicObject.set("eafc_usestatus","1");
		dynamicObject.set("eafc_catalogue","1");
		dynamicObject.set("eafc_createtime_str","系统预置");
	}


	@Override
	public void closedCallBack(ClosedCallBackEvent evt) {
		super.closedCallBack(evt);
		String actionId = evt.getActionId();
		// The tree is refreshed only when the modal returned data; closing it without a result
		// leaves the view unchanged.
		if(CATEGORY_EDIT_CLOSE_BACK_KEY.equals(actionId)){
			List<Object> returnData = (List<Object>) evt.getReturnData();
			if(returnData != null){
				this.getView().invokeOperation("refresh");
			}
		}
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
    }
}
