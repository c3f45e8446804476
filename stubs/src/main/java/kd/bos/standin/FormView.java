// Stands in for the platform: a form's view. Opening a form creates its view and model and runs its
// form plug-ins in the platform's order (values set while a record is created or loaded raise no
// change events); the view keeps every message it showed and the visible and
// enabled state of its controls, for callers to read; click, answerConfirm, showF7 and close do what
// a user's click, answer, F7 picker and closing the window do.
package kd.bos.standin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.LoadDataEventArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.exception.KDException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.CloseCallBack;
import kd.bos.form.control.Control;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;

public class FormView implements IFormView {
    protected final FormShowParameter parameter;
    protected final MainEntityType type;
    protected final List<AbstractFormPlugin> plugins;
    protected final FormModel model;
    private final FormView parent;
    private final Map<String, Control> controls = new HashMap<>();
    private final Map<String, List<ItemClickListener>> itemListeners = new HashMap<>();
    private final Map<String, Boolean> visible = new HashMap<>();
    private final Map<String, Boolean> enabled = new HashMap<>();
    private final List<String> tips = new ArrayList<>();
    private final List<String> successes = new ArrayList<>();
    private final List<String> errors = new ArrayList<>();
    private final List<String> messages = new ArrayList<>();
    private final List<String> confirms = new ArrayList<>();
    private final List<FormView> children = new ArrayList<>();
    private ConfirmCallBackListener pendingConfirm;
    private Object returnData;
    private boolean closed;

    protected FormView(FormShowParameter parameter, FormView parent, List<String> pluginClasses) {
        this.parameter = parameter;
        this.type = MetadataLoader.get(parameter.getFormId());
        this.parent = parent;
        this.plugins = Plugins.create(pluginClasses, AbstractFormPlugin.class);
        this.model = new FormModel(type, plugins);
        if (parameter.getAppId() == null) {
            parameter.setAppId(type.getAppId());
        }
        plugins.forEach(p -> p.setView(this));
    }

    /** Opens the form as the platform does when a user opens it. */
    public static FormView open(FormShowParameter parameter) {
        return open(parameter, null);
    }

    static FormView open(FormShowParameter parameter, FormView parent) {
        FormView view = new FormView(parameter, parent, MetadataLoader.get(parameter.getFormId()).getFormPlugins());
        view.start();
        return view;
    }

    private void start() {
        PreOpenFormEventArgs pre = new PreOpenFormEventArgs(parameter);
        plugins.forEach(p -> p.preOpenForm(pre));
        plugins.forEach(AbstractFormPlugin::initialize);
        EventObject e = new EventObject(this);
        plugins.forEach(p -> p.registerListener(e));
        Object pk = parameter instanceof BillShowParameter ? ((BillShowParameter) parameter).getPkId() : null;
        if (parameter.getStatus() == null) {
            parameter.setStatus(pk == null ? OperationStatus.ADDNEW
                : ((BillShowParameter) parameter).getBillStatus() == BillOperationStatus.VIEW ? OperationStatus.VIEW
                : OperationStatus.EDIT);
        }
        if (pk != null && parameter.getStatus() != OperationStatus.ADDNEW) {
            model.load(pk);
            LoadDataEventArgs load = new LoadDataEventArgs(model);
            plugins.forEach(p -> p.loadData(load));
            model.beginInit();
            plugins.forEach(p -> p.afterLoadData(new EventObject(model)));
            model.endInit();
        } else {
            model.createNewData(parameter.getPresetValues());
            model.beginInit();
            plugins.forEach(p -> p.afterCreateNewData(new EventObject(model)));
            model.endInit();
        }
        bind();
    }

    protected void bind() {
        EventObject e = new EventObject(model);
        plugins.forEach(p -> p.beforeBindData(e));
        plugins.forEach(p -> p.afterBindData(e));
    }

    // ---- what a user does ----

    /** Clicks a toolbar item: beforeItemClick, then (not cancelled) itemClick and the item's operation. */
    public OperationResult click(String itemKey) {
        String toolbarKey = null;
        String operation = null;
        for (Map.Entry<String, Object> c : type.getControls().entrySet()) {
            if (c.getValue() instanceof List) {
                for (Object item : (List<?>) c.getValue()) {
                    String[] parts = item.toString().split(":");
                    if (parts[0].equals(itemKey)) {
                        toolbarKey = c.getKey();
                        operation = parts.length > 1 ? parts[1] : null;
                    }
                }
            }
        }
        if (toolbarKey == null) {
            throw new KDException("no toolbar item " + itemKey + " on " + type.getName());
        }
        Toolbar toolbar = getControl(toolbarKey);
        Set<ItemClickListener> listeners = Collections.newSetFromMap(new IdentityHashMap<>());
        listeners.addAll(toolbar.getItemClickListeners());
        listeners.addAll(itemListeners.getOrDefault(toolbarKey, Collections.emptyList()));
        listeners.addAll(itemListeners.getOrDefault(itemKey, Collections.emptyList()));
        listeners.addAll(defaultItemListeners());
        BeforeItemClickEvent before = new BeforeItemClickEvent(toolbar, itemKey, operation);
        listeners.forEach(l -> l.beforeItemClick(before));
        if (before.isCancel()) {
            return null;
        }
        ItemClickEvent click = new ItemClickEvent(toolbar, itemKey, operation);
        listeners.forEach(l -> l.itemClick(click));
        return operation == null ? null : invokeOperation(operation);
    }

    /** The listeners that hear every item click without registering (a list's own plug-ins). */
    protected List<? extends ItemClickListener> defaultItemListeners() {
        return Collections.emptyList();
    }

    public void addItemClickListeners(ItemClickListener listener, String... keys) {
        for (String key : keys) {
            itemListeners.computeIfAbsent(key, k -> new ArrayList<>()).add(listener);
        }
    }

    /** Answers the open confirm box. */
    public void answerConfirm(MessageBoxResult result) {
        ConfirmCallBackListener listener = pendingConfirm;
        if (listener == null) {
            throw new KDException("no confirm box is open");
        }
        pendingConfirm = null;
        listener.getPlugin().confirmCallBack(new MessageBoxClosedEvent(this, listener.getCallBackId(), result));
    }

    /** Opens the F7 picker of a base-data field and returns the records it lists. */
    public List<DynamicObject> showF7(String fieldKey) {
        BasedataEdit edit = getControl(fieldKey);
        BeforeF7SelectEvent event = new BeforeF7SelectEvent(edit);
        for (BeforeF7SelectListener l : edit.getBeforeF7SelectListeners()) {
            l.beforeF7Select(event);
        }
        String entity = ((BasedataProp) findProperty(type, fieldKey)).getBaseEntityId();
        List<Object> ids = Orm.queryIds(entity, event.getCustomQFilters().toArray(new QFilter[0]), "id", -1);
        return Arrays.asList(Orm.load(MetadataLoader.get(entity), ids));
    }

    // ---- IFormView ----

    @SuppressWarnings("unchecked")
    @Override
    public <T extends Control> T getControl(String key) {
        Control control = controls.get(key);
        if (control == null) {
            control = createControl(key);
            if (control != null) {
                controls.put(key, control);
            }
        }
        return (T) control;
    }

    protected Control createControl(String key) {
        Object kind = type.getControls().get(key);
        if (kind instanceof List) {
            return new Toolbar(key, this);
        }
        if ("treeview".equals(kind)) {
            return new TreeView(key, this);
        }
        if ("treeentrygrid".equals(kind)) {
            return new TreeEntryGrid(key, this);
        }
        if ("billlist".equals(kind) && this instanceof ListView) {
            return new BillList(key, (ListView) this);
        }
        if (kind != null) {
            return new Control(key, this);
        }
        DynamicProperty p = findProperty(type, key);
        if (p instanceof ComboProp) {
            return new ComboEdit(key, this);
        }
        if (p instanceof BasedataProp) {
            return new BasedataEdit(key, this);
        }
        return p == null ? null : new Control(key, this);
    }

    private static DynamicProperty findProperty(DynamicObjectType t, String key) {
        if (t.getProperty(key) != null) {
            return t.getProperty(key);
        }
        for (IDataEntityProperty p : t.getProperties()) {
            if (p instanceof EntryProp) {
                DynamicProperty found = findProperty(((EntryProp) p).getDynamicCollectionItemPropertyType(), key);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return parameter;
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    public FormView getParentView() {
        return parent;
    }

    @Override
    public void showTipNotification(String message) {
        tips.add(message);
    }

    @Override
    public void showSuccessNotification(String message) {
        successes.add(message);
    }

    @Override
    public void showErrorNotification(String message) {
        errors.add(message);
    }

    @Override
    public void showMessage(String message) {
        messages.add(message);
    }

    @Override
    public void showMessage(String message, String detail, MessageTypes type) {
        // The message type is ignored, and the detail is joined to the message with a line break
        // into one entry of getMessages(). On the platform, the type sets how the box looks and
        // the detail is shown apart from the message.
        messages.add(detail == null ? message : message + "\n" + detail);
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener) {
        confirms.add(message);
        pendingConfirm = listener;
    }

    @Override
    public void showForm(FormShowParameter child) {
        // The child form opens at once, and its plug-ins' open events all run before showForm
        // returns. On the platform, the child opens only after the current request has gone back
        // to the client.
        children.add(open(child, this));
    }

    @Override
    public void setVisible(Boolean value, String... keys) {
        for (String key : keys) {
            visible.put(key, value);
        }
    }

    @Override
    public void setEnable(Boolean value, String... keys) {
        for (String key : keys) {
            enabled.put(key, value);
        }
    }

    @Override
    public void setEnable(Boolean value, int row, String... keys) {
        // The row is ignored, so the keys' enabled state changes for the whole field. On the
        // platform, this overload locks or unlocks the fields only on that entry row.
        setEnable(value, keys);
    }

    @Override
    public void updateView(String key) {
        // nothing is drawn
    }

    @Override
    public void updateView(String key, int row) {
        // nothing is drawn
    }

    @Override
    public void updateControlMetadata(String key, Map<String, Object> metadata) {
        // nothing is drawn
    }

    @Override
    public void close() {
        BeforeClosedEvent event = new BeforeClosedEvent(this);
        plugins.forEach(p -> p.beforeClosed(event));
        // The form is marked closed whatever the plug-ins did with the before-closed event. On the
        // platform, a plug-in can cancel closing through that event.
        closed = true;
        CloseCallBack callBack = parameter.getCloseCallBack();
        if (parent != null && callBack != null) {
            callBack.getPlugin().closedCallBack(new ClosedCallBackEvent(parent, callBack.getActionId(), returnData));
        }
    }

    @Override
    public void returnDataToParent(Object data) {
        returnData = data;
    }

    /** Runs a form operation: beforeDoOperation (cancellable), the operation, afterDoOperation. */
    @Override
    public OperationResult invokeOperation(String operationKey) {
        FormOperate operate = new FormOperate(operationKey);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate);
        plugins.forEach(p -> p.beforeDoOperation(before));
        if (before.isCancel()) {
            return null;
        }
        OperationResult result = runOperation(operationKey);
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(operate, operationKey, result);
        plugins.forEach(p -> p.afterDoOperation(after));
        return result;
    }

    protected OperationResult runOperation(String key) {
        DynamicObject data = model.getDataEntity();
        switch (key) {
            case "save":
                OperationResult saved = Operations.execute(key, type.getName(), new DynamicObject[] {data},
                    OperateOption.create());
                if (saved.isSuccess()) {
                    parameter.setStatus(OperationStatus.EDIT);
                }
                return saved;
            case "refresh":
                if (Values.toLong(data.getPkValue()) != 0) {
                    model.load(data.getPkValue());
                    plugins.forEach(p -> p.afterLoadData(new EventObject(model)));
                    bind();
                }
                return new OperationResult();
            case "deleteentry":
                for (IDataEntityProperty p : type.getProperties()) {
                    int row = p instanceof EntryProp ? model.getEntryCurrentRowIndex(p.getName()) : -1;
                    if (row >= 0) {
                        model.deleteEntryRow(p.getName(), row);
                        break;
                    }
                }
                return new OperationResult();
            case "close":
                close();
                return new OperationResult();
            default:
                if (type.getOperations().containsKey(key)) {
                    return Operations.execute(key, type.getName(), new DynamicObject[] {data}, OperateOption.create());
                }
                return new OperationResult();
        }
    }

    // ---- what the view showed, for callers to read ----

    public List<String> getTips() {
        return tips;
    }

    public List<String> getSuccesses() {
        return successes;
    }

    public List<String> getErrors() {
        return errors;
    }

    public List<String> getMessages() {
        return messages;
    }

    public List<String> getConfirms() {
        return confirms;
    }

    public boolean isVisible(String key) {
        return visible.getOrDefault(key, true);
    }

    public boolean isEnabled(String key) {
        return enabled.getOrDefault(key, true);
    }

    /** The forms this view opened, in order. */
    public List<FormView> getChildren() {
        return children;
    }

    public boolean isClosed() {
        return closed;
    }

    public List<AbstractFormPlugin> getPlugins() {
        return plugins;
    }
}
