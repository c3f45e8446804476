package kd.eafc.base.operateplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.eafc.common.constant.fm.FpyBehaviorLogConstant;
import kd.eafc.common.constant.syset.EafcArcOrgConstant;
import kd.eafc.common.helper.SerialHelper;
import kd.eafc.common.service.BehaviorSaveService;
import kd.eafc.common.service.impl.CustomArcMetaGenImpl;
import kd.eafc.common.util.EafcUtil;
import kd.eafc.common.util.QueryUtil;
import kd.eafc.common.util.archive.ArchiveUtil;

public class InvoiceOpPlugin extends AbstractOperationServicePlugIn {
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e)
	{
		super.onPreparePropertys(e);
		EafcUtil.addFields(e, billEntityType);
		// Loads eafc_business.eafc_billid along with the other fields for every operation of this
		// bill.
		e.getFieldKeys().add("eafc_business.eafc_billid");
	}
	
	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e)
	{
		super.beginOperationTransaction(e);
		
		String optKey = e.getOperationKey();
		DynamicObject[] dataEntities = e.getDataEntities();
		if ("save".equals(optKey))
		{
			// Runs only for save, before the bill is written, so values set here are stored with
			// it.
			saveUpdateBill(dataEntities);
		}
	}
	
	/**
	 * 保存更新单据对象.
	 * 
	 */
	private void saveUpdateBill(DynamicObject[] dataEntities)
	{
	    // 补充各字段数据
	    for (DynamicObject billObj : dataEntities)
	    {
            // Fills eafc_business, eafc_book_type and eafc_arcorg before the org lookup below
            // reads eafc_arcorg.id.
            QueryUtil.fullDynamicObjectOrId("eafc_business_type",
                    billObj, "eafc_business");
            QueryUtil.fullDynamicObjectOrId("eafc_book_type",
                    billObj, "eafc_book_type");
            QueryUtil.fullDynamicObjectOrId("eafc_arc_org",
                    billObj, "eafc_arcorg");
	    }
		OperateOption option = this.getOption();
		//操作类型
		String method = option.getVariableValue("EAFC_OP_METHOD", "");
		//归档操作不进行重新赋值
		if(!"METHOD_ARCHIVING".equals(method)){
			//查询关联档案组织，以获得组织类型和档案组织
			List<Long> arcOrgIdList = Arrays.stream(dataEntities).filter(item -> item.getDynamicObject("eafc_arcorg") != null)
					.map(item -> item.getLong("eafc_arcorg.id")).collect(Collectors.toList());
			Map<Object, DynamicObject> arcOrgMap = QueryUtil.loadToMap(new QFilter("id", "in", arcOrgIdList).toArray(), "eafc_arc_org", "id,eafc_general_org,eafc_type");
			
			// Bills without an archive org, or whose org is not found in the map, keep their
			// current eafc_general_org.
			Arrays.stream(dataEntities).filter(item -> item.getDynamicObject("eafc_arcorg") != null)
			.forEach(item -> {
				final DynamicObject tmpObj = arcOrgMap.get(item.getLong("eafc_arcorg.id"));
				if(tmpObj != null) {
					String type = tmpObj.getString("eafc_type");
					//组织类型为档案组织时，将更新档案组织为该组织，否则为该组织的档案组织
					if(EafcArcOrgConstant.Type.VAR_2.getValue().equals(type)) {
						item.set("eafc_general_org", tmpObj);
					}else {
						item.set("eafc_general_org", tmpObj.getDynamicObject("eafc_general_org"));
					}
				}
				
			});
		}
		
		// 生成业务数据
		CustomArcMetaGenImpl impl = new CustomArcMetaGenImpl();
		for (DynamicObject billObj : dataEntities)
		{
			ArchiveUtil.updateBizData(impl, billObj);
		}
	}
	
	@Override
	public void endOperationTransaction(EndOperationTransactionArgs e)
	{
		super.endOperationTransaction(e);
		String optKey = e.getOperationKey();
		if ("save".equals(optKey))
		{
			// 更新业务对象流水号和文件名称
			CustomArcMetaGenImpl impl = new CustomArcMetaGenImpl();
			DynamicObject [] dataEntities = e.getDataEntities();
			
			for (DynamicObject billObj : dataEntities)
			{
				// Runs only for save, once per bill, after the numbers and names were set in
				// beginOperationTransaction.
				impl.saveFileNum(billObj);
				impl.saveFileName(billObj);
			}
			
			// 保存历史日志
			BehaviorSaveService.saveBehavior(dataEntities,FpyBehaviorLogConstant.Behavior.VAR_1.getValue());
		}
	}
	
	@Override
	public void afterExecuteOperationTransaction(AfterOperationArgs e)
	{
		super.afterExecuteOperationTransaction(e);
		String optKey = e.getOperationKey();
		DynamicObject[] dataEntities = e.getDataEntities();
		if ("delete".equals(optKey))
		{
			// 处理删除
			afterDelete(dataEntities);
			
		}else if ("save".equals(optKey))
		{
			//操作类型
			OperateOption option = this.getOption();
			option.getVariableValue("EAFC_OP_METHOD", "");
		
			DynamicObject[] entities = e.getDataEntities();
			if (entities == null || entities.length == 0)
				return;
		}
	}
	/**
	 * 删除发票后，更新档案文件的移交方式并删除发票流水号
	 * 
	 * @param dataEntities
	 */
	private void afterDelete(DynamicObject[] dataEntities)
	{
		// Only the invoice id list is filled. The other four lists passed to updateVoucherFileWay
		// are empty.
		List<Long> invoiceIds = new ArrayList<>();
		Arrays.stream(dataEntities).forEach(dynamicObject -> {
			long id = dynamicObject.getLong("id");
			invoiceIds.add(id);
		});
		ArchiveUtil.updateVoucherFileWay(new ArrayList<>(),
				new ArrayList<>(),
				new ArrayList<>(),
				invoiceIds,
				new ArrayList<>());
        // Removes the serial numbers stored under eafc_invoice for exactly the deleted ids.
        SerialHelper serialHelper = new SerialHelper(null);
        serialHelper.delSerial("eafc_invoice", invoiceIds);
	}
}
