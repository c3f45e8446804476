/*
 * Edits an institution together with its eafc_allocate_org entry, the list of archive
 * organizations assigned to it. registerListener hooks this plugin into the F7 picker of
 * eafc_arcorg, where beforeF7Select hides organizations already listed in the entry and, for users
 * without all-organization permission, limits the choice to organizations they are permitted for.
 * beforeDoOperation cancels row deletion when the focused row is marked eafc_main_org.
 * afterCreateNewData sets the form status to ADDNEW after a new record is created, and several
 * other overrides only call their superclass.
 */
package kd.eafc.base.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class InstitutionFormPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Control arcOrgControl = this.getView().getControl("eafc_arcorg");
        // The instanceof test also rejects a missing control, so the listener is only attached
        // when the field is a base-data picker.
        if (arcOrgControl != null && arcOrgControl instanceof BasedataEdit) {
            //实际执行了beforeF7Select(BeforeF7SelectEvent evt)
            ((BasedataEdit) arcOrgControl).addBeforeF7SelectListener(this);
        }
    }

    /**
     * 数据绑定屏幕后
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        //do nothing

    }

    /**
     * 新增一条数据后执行
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        // Marks the form as adding new data once the new record has been created.
        this.getView().getFormShowParameter().setStatus(OperationStatus.ADDNEW);
    }

    /**
     * 属性发生修改之前
     */
    @Override
    public void beforePropertyChanged(PropertyChangedArgs e) {
        super.beforePropertyChanged(e);
        String name = e.getProperty().getName();

    }

    /**
     * 所有操作执行前
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        // The focused row of the allocation entry is read before the operation key is checked, but
        // it is used only for deleteentry.
        int currentRowIndex = this.getModel().getEntryCurrentRowIndex("eafc_allocate_org");

        if ("deleteentry".equals(operateKey)) {
            //初始化的全宗不允许删除
            boolean initFlag = (boolean) this.getModel().getValue("eafc_main_org", currentRowIndex);
            if (initFlag) {
                this.getView().showTipNotification("初始化的全宗不允许删除");
                // Cancelling stops the whole deleteentry operation, so no row is removed.
                args.setCancel(true);
            }
        }

    }

    /**
     * 属性的值发生修改之后
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();

    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        // The cast holds because this listener is registered only on the eafc_arcorg base-data
        // control.
        BasedataEdit source = (BasedataEdit) evt.getSource();
        String key = source.getKey();
        // 按条件过滤,已经分配给所属机构的全宗不显示
        if ("eafc_arcorg".equals(key)) {
            // 已经分配的全宗
            DynamicObjectCollection allocateOrgs = this.getModel().getEntryEntity("eafc_allocate_org");

            RequestContext ctx = RequestContext.get();
            Long userId = ctx.getCurrUserId();
            FormShowParameter showParameter = this.getView().getFormShowParameter();
            String appId = showParameter.getAppId();
            // 根据当前用户获取实体eafc_arc_org上有权限的全部组织
            HasPermOrgResult permOrgResult = PermissionServiceHelper.getAllPermOrgs(userId, "bos_org", appId, "eafc_arc_org", "47150e89000000ac");

            if (allocateOrgs != null && allocateOrgs.isEmpty() == false) {
                List<Long> allocatedOrgIds = new ArrayList<>(allocateOrgs.size());
                for (DynamicObject allocateOrg : allocateOrgs) {
                    // Rows without a chosen organization are skipped, so half-filled rows neither
                    // break the loop nor enter the exclusion list.
                    if (allocateOrg == null || allocateOrg.getDynamicObject("eafc_arcorg") == null) {
                        continue;
                    }
                    allocatedOrgIds.add(allocateOrg.getDynamicObject("eafc_arcorg").getLong("id"));
                }

                // The not-in filter is added only when at least one organization id was collected,
                // for example one id when one row of three has an organization.
                if (allocateOrgs != null && allocatedOrgIds.isEmpty() == false) {
                    //已经分配的不再显示
                    evt.addCustomQFilter(new QFilter("id", "not in", allocatedOrgIds));
                }
            }

            //用户不是全局权限，只显示有权限组织
            if (permOrgResult.hasAllOrgPerm() == false) {
                List<Long> hasPermOrgs = permOrgResult.getHasPermOrgs();//有权限组织
                //动态字段的编码格式：基础资料(实体编码)*物理字段编码（.主数据名称编码.属性编码）
                evt.addCustomQFilter(new QFilter("eafc_orgfield.id", "in", hasPermOrgs));
            }
        }

    }


}
