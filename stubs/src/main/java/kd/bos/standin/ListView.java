// Stands in for the platform: a list of an entity, with its list plug-ins, its selected rows, and the
// tree beside it. Its own toolbar items reach its list plug-ins; "delete" deletes the selected
// records through the delete operation, "new" opens the entity's form for a new record in the group
// the tree has selected.
package kd.bos.standin;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.IListView;

public class ListView extends FormView implements IListView {
    private final ListSelectedRowCollection selection = new ListSelectedRowCollection();

    private ListView(FormShowParameter parameter) {
        super(parameter, null, MetadataLoader.get(parameter.getFormId()).getListPlugins());
    }

    /** Opens the list of the entity. */
    public static ListView open(String entity) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(entity);
        ListView view = new ListView(parameter);
        view.plugins.forEach(AbstractFormPlugin::initialize);
        EventObject e = new EventObject(view);
        view.plugins.forEach(p -> p.registerListener(e));
        view.bind();
        return view;
    }

    /** Selects the rows of those records. */
    public void select(Object... pks) {
        for (Object pk : pks) {
            selection.add(new ListSelectedRow(pk));
        }
    }

    @Override
    public ListSelectedRowCollection getSelectedRows() {
        return selection;
    }

    @Override
    public void clearSelection() {
        selection.clear();
    }

    @Override
    protected List<? extends ItemClickListener> defaultItemListeners() {
        return plugins;
    }

    @Override
    protected OperationResult runOperation(String key) {
        if ("delete".equals(key)) {
            DynamicObject[] records = Orm.load(type, java.util.Arrays.asList(selection.getPrimaryKeyValues()));
            return Operations.execute(key, type.getName(), records, OperateOption.create());
        }
        if ("new".equals(key)) {
            BillShowParameter parameter = new BillShowParameter();
            parameter.setFormId(type.getName());
            parameter.setStatus(OperationStatus.ADDNEW);
            TreeView tree = getControl("treeview");
            if (tree != null && !tree.getTreeState().getSelectedNodes().isEmpty() && type.getProperty("group") != null) {
                Map<String, Object> node = tree.getTreeState().getSelectedNodes().get(0);
                parameter.getPresetValues().put("group", node.get("id"));
            }
            showForm(parameter);
            return new OperationResult();
        }
        return super.runOperation(key);
    }
}
