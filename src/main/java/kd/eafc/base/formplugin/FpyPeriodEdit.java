/*
 * Drives a bill form that edits one fiscal-year outline for a period type (the "group" field)
 * together with its fpy_period_entry rows of accounting periods. When a record is created, or when
 * the year, date range or period count changes, genPeriodDate sets the year's begin and end dates
 * against neighbouring saved outlines, and generatePeriod rebuilds the rows from getPeriodList,
 * which spreads the non-adjust periods over that range and places adjust periods among them.
 * Toolbar clicks run in two steps: beforeItemClick validates and may cancel, and it also inserts
 * or deletes the row itself. itemClick then fills the inserted row or changes fpy_period.
 * Save-type clicks run checkData, which checks the rows, the year's link to neighbouring years in
 * the database, and whether period names are unique.
 */
package kd.eafc.base.formplugin;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.lang.Lang;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.StringUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.inte.InteServiceHelper;
import kd.eafc.base.operateplugin.FpyPeriodSaveOp;
import kd.eafc.common.enums.FpyAdjustTypeEnum;
import kd.eafc.common.enums.FpyGenerateTypeEnum;

public class FpyPeriodEdit extends AbstractBillPlugIn implements ClickListener {
    /**
     * Resource project key passed to every ResManager.loadKDString call, so all tip texts here are
     * looked up under one project.
     */
    private static final String SYSTEM_TYPE = "eafc-base-formplugin";

    @Override
    public void initialize() {
        // Both toolbars are registered so that beforeItemClick and itemClick below receive their
        // item keys, including the adjust-period buttons.
        addItemClickListeners("toolbarap", "fpy_advcontoolbarap");

    }

    /**
     * Runs before the click is handled, and may cancel it. For the insert and delete buttons, the
     * row is added or removed here and itemClick finishes the work afterwards. The model values
     * read at the top (rows and fpy_period) are taken before any branch changes them, so size is
     * the row count at click time.
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        String itemkey = evt.getItemKey();
        IDataModel model = getModel();
        DynamicObjectCollection entrys = model.getEntryEntity("fpy_period_entry");
        int period = (Integer) model.getValue("fpy_period");
        int size = entrys.size();
        // Keys are lower-cased with a fixed locale so that matching does not depend on the user's
        // locale, for example the Turkish dotless i.
        switch (itemkey.toLowerCase(Locale.ENGLISH)) {
            case "submit":
            case "saveandaddnew":
            case "save_btn":
                // Validation only cancels the click. The sync below still runs after checkData, so
                // a count mismatch cancels this click but leaves fpy_period equal to the row count
                // for the next attempt.
                if (!checkData()) {
                    evt.setCancel(true);
                }
                // Sets fpy_period inside beginInit/endInit so the fpy_period branch of
                // propertyChanged does not run and regenerate the rows; updateView then shows the
                // new value.
                if (!entrys.isEmpty() && entrys.size() != period) {
                    model.beginInit();
                    model.setValue("fpy_period", entrys.size());
                    model.endInit();
                    this.getView().updateView("fpy_period");
                }
                break;
            case "fpy_generateperiod_btn":
                // Rejects the click early with a tip. generatePeriod in itemClick runs
                // checkBeforeGen again before it builds rows.
                if (!checkBeforeGen(model, period)) {
                    evt.setCancel(Boolean.TRUE);
                }
                break;
            case "fpy_insertadjust":
                // Both adjust-row buttons need generated rows, because they read and change the
                // selected entry row.
                if (size == 0) {
                    evt.setCancel(true);
                    this.getView().showTipNotification(
                            ResManager.loadKDString("请先生成调整期。", "FpyPeriodEdit_0", SYSTEM_TYPE));
                    return;
                }
                // checkCanInsert decides from the selected row and its neighbours whether one more
                // adjust period may follow it.
                boolean r = checkCanInsert(model);
                if (!r) {
                    evt.setCancel(true);
                    this.getView()
                            .showTipNotification(
                                    ResManager.loadKDString(
                                            "只有选中每季季末或者最后一期才能增加调整期，且每季季末只能增加一个调整期，"
                                                    + "而期末调整期最多增加三个。",
                                            "PeriodEdit_1", SYSTEM_TYPE));
                    return;
                }

                // The new row goes directly after the selected one and becomes the current row.
                // itemClick reads the current row index to fill it, using the originally selected
                // row (now index) as its source.
                if (!model.getEntryEntity("fpy_period_entry").isEmpty()) {
                    int index = model.getEntryCurrentRowIndex("fpy_period_entry");
                    model.insertEntryRow("fpy_period_entry", index + 1);
                    model.setEntryCurrentRowIndex("fpy_period_entry", index + 1);
                }
                break;
            case "fpy_deleteadjust":
                if (size == 0) {
                    evt.setCancel(true);
                    this.getView().showTipNotification(
                            ResManager.loadKDString("请先生成调整期。", "FpyPeriodEdit_0", SYSTEM_TYPE));
                    return;
                }

                // Returns -1 when no row is selected, which is rejected below before any row is
                // read.
                int index = model.getEntryCurrentRowIndex("fpy_period_entry");

                if (index == -1) {
                    evt.setCancel(true);
                    this.getView().showTipNotification(
                            ResManager.loadKDString("请先选中行。", "FpyPeriodEdit_2", SYSTEM_TYPE));
                    return;
                }

                // Only adjust rows can be deleted. Among consecutive adjust rows, only the last
                // one can be deleted, so the numbering of the others stays intact.
                boolean isAdjust = checkIsAdjust(model, index);
                if (!isAdjust) {
                    evt.setCancel(true);
                    this.getView().showTipNotification(ResManager.loadKDString("只能删除调整期分录。",
                            "FpyPeriodEdit_3", SYSTEM_TYPE));
                    return;
                }
                boolean isLastAdjust = checkIsLastAdjust(model, index);
                if (!isLastAdjust) {
                    evt.setCancel(true);
                    this.getView()
                            .showTipNotification(ResManager.loadKDString("最后一期之后的调整期只能删除最后的调整期。",
                                    "FpyPeriodEdit_23", SYSTEM_TYPE));
                    return;
                }
                if (!model.getEntryEntity("fpy_period_entry").isEmpty()) {
                    // The row is removed here, and itemClick then lowers fpy_period by one so the
                    // header count follows the row count.
                    model.deleteEntryRow("fpy_period_entry", index);
                }
                break;
            default:
                break;
        }
    }

    /**
     * 检查是否可以生成期间
     */
    private boolean checkBeforeGen(IDataModel model, int period) {
        // The adjust count is fpy_times of the period type, doubled for the quarterly adjust type.
        // Example: times 2 and quarterly gives truetimes 4. fpy_period must then exceed 4 and,
        // being quarterly, leave at least 4 non-adjust periods, so it must be at least 8. It also
        // may not exceed the year's days plus 4.
        DynamicObject group = (DynamicObject) model.getValue("group");
        int times = group.getInt("fpy_times");
        String adjusttype = (String) model.getValue("fpy_adjusttype");
        int truetimes =
                FpyAdjustTypeEnum.QUARTER.getNumber().equals(adjusttype) ? times * 2 : times;
        if (period <= truetimes) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("会计期间数必须多于默认调整期数。", "FpyPeriodEdit_5", SYSTEM_TYPE));
            return Boolean.FALSE;
        }
        if ((period - truetimes) < truetimes
                && FpyAdjustTypeEnum.QUARTER.getNumber().equals(adjusttype)) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("当调整期策略为按季调整时，非调整期数应该大于默认调整次数。",
                            "FpyPeriodEdit_6", SYSTEM_TYPE));
            return Boolean.FALSE;
        }

        Date outlineBeginDate = (Date) model.getDataEntity().get("fpy_outlinebegindate");
        Date outlineEndDate = (Date) model.getDataEntity().get("fpy_outlineenddate");
        // Counts calendar days inclusive. With begin at 00:00:00 on Jan 1 and end at 23:59:59 on
        // Dec 31 of a 365-day year, the difference divides down to 364, and the +1 gives 365.
        int totaldays = (int) ((outlineEndDate.getTime() - outlineBeginDate.getTime()) / 86400000L)
                + 1;
        // A true result means there are more non-adjust periods than days, so some period would be
        // shorter than one day.
        if (checkPerPeiordDate(period, totaldays, truetimes)) {
            this.getView().showTipNotification(ResManager.loadKDString(
                    "一个会计期间至少为一天，会计期间数不得多于当年天数和默认调整期数之和。",
                    "FpyPeriodEdit_7", SYSTEM_TYPE));
            return Boolean.FALSE;
        }
        return Boolean.TRUE;
    }


    /**
     * 检查当前选中行之后是否可以增加一个调整期
     */
    private boolean checkCanInsert(IDataModel model) {
        // An insertion point is allowed in two cases. The first is a non-adjust row that is not
        // the last row and is the final row of its quarter, meaning the next row has a different
        // fpy_periodquarter. The second is the last row, provided the three rows ending at it are
        // not all adjust periods; this caps trailing adjust periods at three. A last row at index
        // 0 or 1 is always allowed.
        DynamicObjectCollection entrys = model.getEntryEntity("fpy_period_entry");
        int size = entrys.size();
        DynamicObjectCollection lastThreeEntitys;
        int index = model.getEntryCurrentRowIndex("fpy_period_entry");
        if (index == -1) {
            return false;
        }
        // For an interior row, a following row in the same quarter means the selection is
        // mid-quarter. Reject that, and reject a row that is already an adjust period, since each
        // quarter end takes one adjust period only.
        if (index < size - 1) {
            DynamicObject curEntry = entrys.get(index);
            int curperiodquarter = curEntry.getInt("fpy_periodquarter");
            boolean curIsAdjust = curEntry.getBoolean("fpy_isadjustperiod");
            DynamicObject nextEntry = entrys.get(index + 1);
            int nextperiodquarter = nextEntry.getInt("fpy_periodquarter");
            if (curperiodquarter == nextperiodquarter) {
                return false;
            } else if (curIsAdjust) {
                return false;
            }
        } else if (index > 1) {
            // Collects the selected last row and the two rows before it; all three being adjust
            // means the cap is already reached.
            lastThreeEntitys = new DynamicObjectCollection();
            lastThreeEntitys.add(entrys.get(index));
            lastThreeEntitys.add(entrys.get(index - 1));
            lastThreeEntitys.add(entrys.get(index - 2));
            if (lastThreeEntitys.get(0).getBoolean("fpy_isadjustperiod")
                    && lastThreeEntitys.get(1).getBoolean("fpy_isadjustperiod")
                    && lastThreeEntitys.get(2).getBoolean("fpy_isadjustperiod")) {
                return false;
            }
        }
        return true;
    }

    /**
     * 检查当前行是否为调整期
     */
    private boolean checkIsAdjust(IDataModel model, int index) {
        DynamicObject curEntry = model.getEntryEntity("fpy_period_entry").get(index);
        return curEntry.getBoolean("fpy_isadjustperiod");
    }

    /**
     * 检查当前行是否为最后一个调整期
     */
    private boolean checkIsLastAdjust(IDataModel model, int index) {
        DynamicObjectCollection entryEntitys = model.getEntryEntity("fpy_period_entry");
        int lastIndex = entryEntitys.size() - 1;
        // True when the row is the last one or the next row is not an adjust period. That is, the
        // row ends a run of consecutive adjust rows.
        return index == lastIndex
                || !entryEntitys.get(index + 1).getBoolean("fpy_isadjustperiod");
    }

    /**
     * Runs after beforeItemClick has not cancelled. By then any row insertion or deletion has
     * already happened.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        String itemkey = evt.getItemKey();
        IDataModel model = getModel();
        switch (itemkey.toLowerCase(Locale.ENGLISH)) {
            case "fpy_generateperiod_btn":
                generatePeriod();
                break;
            case "fpy_insertadjust":
                // This is the row inserted in beforeItemClick, which was made current there.
                int row = model.getEntryCurrentRowIndex("fpy_period_entry");
                setAdjustPeriodEntry(model, row);
                break;
            case "fpy_deleteadjust":
                // beforeItemClick already removed the row; fpy_period drops by one without firing
                // the fpy_period handler, and the view is refreshed by hand.
                model.beginInit();
                resetPeriod(model, -1);
                model.endInit();
                this.getView().updateView("fpy_period");
                break;
            default:
                break;
        }
    }

    /**
     * Fills a freshly inserted adjust row from the row before it. The row is the current row
     * index, which beforeItemClick set to the selection plus one, so row - 1 is the selected row.
     * The adjust row sits on the same day as the end of that row and keeps its quarter.
     */
    private void setAdjustPeriodEntry(IDataModel model, int row) {
        int size = model.getEntryEntity("fpy_period_entry").size();
        DynamicObject periousEntry =
                model.getEntryEntity("fpy_period_entry").get(row - 1);
        int year = Integer.parseInt(String.valueOf(model.getValue("fpy_periodyear1")));
        if (periousEntry != null) {
            model.beginInit();
            // When the new row is the last one (size == row + 1), it gets the next number after
            // the previous row. Example: previous number 12 gives 13, shown plain. Otherwise it
            // reuses the previous number and shows it as "12(调整)", so later rows keep their
            // numbers.
            model.setValue("fpy_periodnumber",
                    size == row + 1 ? (periousEntry.getInt("fpy_periodnumber") + 1)
                            : periousEntry.get("fpy_periodnumber"),
                    row);
            model.setValue("fpy_periodnumber2",
                    size == row + 1 ? (periousEntry.getInt("fpy_periodnumber") + 1)
                            : String.format(
                                    ResManager.loadKDString("%s(调整)", "FpyPeriodEdit_8",
                                            SYSTEM_TYPE),
                                    periousEntry.get("fpy_periodnumber")),
                    row);
            // The begin date is the previous row's end day at 00:00:00, and the end date is copied
            // unchanged, so the adjust period covers that single day.
            model.setValue("fpy_begindate",
                    getFormatBeginDate(periousEntry.getDate("fpy_enddate"))
                            .getTime(),
                    row);
            model.setValue("fpy_enddate",
                    periousEntry.get("fpy_enddate"), row);
            // The name is built from the number just written, read back through the entry's
            // current row, and is always marked as an adjust period.
            model.setValue(
                    "fpy_periodname", getPeriodName(year,
                            (int) model.getValue("fpy_periodnumber"), true,
                            (String) model.getValue("fpy_generatetype")),
                    row);
            // Runs inside the same init block, so fpy_period grows by one without triggering
            // regeneration.
            resetPeriod(model, 1);
            model.endInit();
            this.getView().updateView("fpy_period");
            this.getView().updateView("fpy_periodnumber", row);
            this.getView().updateView("fpy_periodnumber2", row);
            this.getView().updateView("fpy_periodname", row);
            this.getView().updateView("fpy_begindate", row);
            this.getView().updateView("fpy_enddate", row);
            // These two values are set after endInit, so they go through the normal change
            // handling. propertyChanged has no branch for these fields.
            model.setValue("fpy_periodquarter",
                    periousEntry.get("fpy_periodquarter"), row);
            model.setValue("fpy_isadjustperiod", "1", row);
        }
    }

    private void resetPeriod(IDataModel model, int count) {
        // Adds count to fpy_period (1 after insert, -1 after delete). Callers wrap it in
        // beginInit/endInit.
        int period = (int) model.getValue("fpy_period");
        model.setValue("fpy_period", period + count);
    }

    private DynamicObject getPeriod(long id) {
        // Reads the generate type, adjust type and times of a period type by its id. queryOne
        // returns one matching row.
        String selectFiled = String.join(",", "fpy_generatetype", "fpy_adjusttype", "fpy_times");
        return QueryServiceHelper.queryOne("fpy_period_type", selectFiled,
                new QFilter("id", "=", id).toArray());
    }

    /**
     * times arrives as an Object from the model or a query, so it is converted through its string
     * form before doubling.
     */
    private void setPeriod(Object generateType, Object adjustType, Object times) {
        IDataModel model = getModel();
        // The weekly generate type starts from 52 non-adjust periods and every other type from 12.
        // The quarterly adjust type doubles times. Example: weekly, quarterly, 2 gives 52 + 4 = 56.
        int basenum = FpyGenerateTypeEnum.WEEK.getNumber().equals(generateType) ? 52 : 12;
        int truetimes = FpyAdjustTypeEnum.QUARTER.getNumber().equals(adjustType)
                ? Integer.parseInt(String.valueOf(times)) * 2
                : Integer.parseInt(String.valueOf(times));
        model.setValue("fpy_period", basenum + truetimes);
    }

    @Override
    public void afterLoadData(EventObject e) {
        IDataModel model = getModel();
        // The primary key of a saved outline is read as a long. The year combo gets the full 1950
        // to 2049 range before the rows are rebuilt.
        long outlineId = (long) model.getDataEntity().getPkValue();

        // 初始化数据 设置成编辑保存后的状态
        model.setValue("fpy_periodyear1",
                model.getValue("fpy_periodyear"));
        setYearComs(1950, 2049);
        Map<Object, DynamicObject> coll = getPeriodListByOutlineId(outlineId);
        // The entry rows are rebuilt from the saved fpy_period records of this outline, so the
        // grid shows what is in the database rather than what the model held.
        model.deleteEntryData("fpy_period_entry");
        for (Map.Entry<Object, DynamicObject> entry : coll.entrySet()) {
            DynamicObject obj = entry.getValue();
            int rowIndex = model.createNewEntryRow("fpy_period_entry");
            boolean isadjustperiod = obj.getBoolean("fpy_isadjustperiod");
            long periodnumber = obj.getLong("fpy_periodnumber");

            model.setValue("fpy_periodid", obj.get("id"), rowIndex);
            model.setValue("fpy_periodnumber", periodnumber, rowIndex);
            // Saved adjust rows outside quarter 4 are shown as "N(调整)". Quarter-4 adjust rows and
            // non-adjust rows show the plain number, which matches generatePeriod's display rule
            // for the non-yearly adjust types.
            model.setValue("fpy_periodnumber2",
                    isadjustperiod && obj.getInt("fpy_periodquarter") != 4 ? String
                            .format(ResManager.loadKDString("%s(调整)", "FpyPeriodEdit_8",
                                    SYSTEM_TYPE), periodnumber)
                            : periodnumber,
                    rowIndex);
            model.setValue("fpy_periodname", obj.get("fpy_name"),
                    rowIndex);
            model.setValue("fpy_begindate", obj.get("fpy_begindate"),
                    rowIndex);
            model.setValue("fpy_enddate", obj.get("fpy_enddate"),
                    rowIndex);
            model.setValue("fpy_periodquarter",
                    obj.get("fpy_periodquarter"), rowIndex);
            model.setValue("fpy_isadjustperiod",
                    obj.get("fpy_isadjustperiod"), rowIndex);
        }

    }

    /**
     * 一天至少是一个会计期间，检查非调整期数是否超过总天数
     */
    private boolean checkPerPeiordDate(int period, int totaldays, int times) {
        // Example: 16 periods with 4 adjust periods leaves 12 non-adjust periods, which is allowed
        // for any year of at least 12 days.
        return period - times > totaldays;
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Only the first change in the change set is read. For entry fields, rowIndex is the
        // changed row; for header fields it is not used.
        ChangeData changeData = e.getChangeSet()[0];
        DynamicObject obj = changeData.getDataEntity();
        IDataModel model = getModel();
        IFormView view = getView();
        String proName = e.getProperty().getName();
        int rowIndex = changeData.getRowIndex();
        Object newValue = changeData.getNewValue();
        String generatetype = (String) model.getValue("fpy_generatetype");
        switch (proName) {
            case "fpy_period":
                Date outlineBeginDate = (Date) model.getDataEntity().get("fpy_outlinebegindate");
                Date outlineEndDate = (Date) model.getDataEntity().get("fpy_outlineenddate");
                int totaldays =
                        (int) ((outlineEndDate.getTime() - outlineBeginDate.getTime()) / 86400000L)
                                + 1;
                String adjusttype = (String) model.getValue("fpy_adjusttype");
                DynamicObject group = (DynamicObject) model.getValue("group");
                int times = group.getInt("fpy_times");
                int truetimes =
                        FpyAdjustTypeEnum.QUARTER.getNumber().equals(adjusttype) ? times * 2
                                : times;
                // A period count above the day limit is clamped to days plus adjust count, inside
                // init so this branch does not run again. Example: 365 days with 4 adjust periods
                // clamps to 369. A count within the limit regenerates all rows.
                if (checkPerPeiordDate((int) changeData.getNewValue(), totaldays, truetimes)) {
                    model.beginInit();
                    model.setValue("fpy_period", totaldays + truetimes);
                    model.endInit();
                    view.showTipNotification(
                            ResManager.loadKDString(
                                    "一个会计期间至少为一天，会计期间数不得多于当年天数和默认调整期数之和。",
                                    "FpyPeriodEdit_7", SYSTEM_TYPE));
                    view.updateView("fpy_period");
                } else {
                    generatePeriod();
                }
                // The first row is selected after either path so that later insert and delete
                // clicks have a current row.
                model.setEntryCurrentRowIndex("fpy_period_entry", 0);
                break;

            case "group":
                // Choosing a period type moves the year combo to the next year after that type's
                // latest saved outline. getYear also narrows the combo items, and this change in
                // turn runs the fpy_periodyear1 branch.
                DynamicObject periodtype = (DynamicObject) obj.get("group");
                if (periodtype != null) {
                    long periodtype_id = (Long) periodtype.get("id");
                    int periodyear = getYear(periodtype_id);
                    model.setValue("fpy_periodyear1", String.valueOf(periodyear));
                }
                break;
            case "fpy_periodyear1":
                // Copies the combo year into the stored year, recomputes the year's date range for
                // that year, and rebuilds the rows if a year is set.
                model.setValue("fpy_periodyear",
                        model.getValue("fpy_periodyear1"));
                genPeriodDate(model, obj.getInt("fpy_periodyear"));
                if (newValue != null) {
                    generatePeriod();
                }
                break;
            case "fpy_outlinebegindate":
                // Natural-month types keep their current end date. Other types derive the end date
                // from the new begin date, then regenerate.
                if (!FpyGenerateTypeEnum.NATURE_MONTH.getNumber().equals(generatetype)) {
                    setEndDate(model);
                }
                if (newValue != null) {
                    generatePeriod();
                }
                break;
            case "fpy_outlinebegindate1":
                // fpy_outlinebegindate1 mirrors the real begin date; editing it writes through,
                // which runs the branch above.
                model.setValue("fpy_outlinebegindate",
                        model.getValue("fpy_outlinebegindate1"));
                break;
            case "fpy_outlineenddate":
                if (newValue != null) {
                    generatePeriod();
                }
                break;
            case "fpy_enddate":
                // 若用户选择天数自定义则重置提交明细日期
                if (FpyGenerateTypeEnum.CUSTOMIZED.getNumber().equals(generatetype)) {
                    // Only the customized type lets users edit row dates, and any edit is carried
                    // over to neighbouring rows so the periods stay contiguous.
                    resetPeriodEntry(rowIndex, newValue, proName, model);
                }
                break;
            case "fpy_begindate":
                // 若用户选择天数自定义则重置提交明细日期
                if (FpyGenerateTypeEnum.CUSTOMIZED.getNumber().equals(generatetype)) {
                    resetPeriodEntry(rowIndex, newValue, proName, model);
                }
                break;
            case "fpy_generatetype":
                // 若用户选择天数自定义则可编辑会计期间数
                if (FpyGenerateTypeEnum.CUSTOMIZED.getNumber().equals(generatetype)) {
                    // Turning on the customized type copies the begin date into its mirror field
                    // and unlocks the period count for manual entry.
                    this.getModel().setValue("fpy_outlinebegindate1",
                            this.getModel().getValue("fpy_outlinebegindate"));
                    this.getView().setEnable(Boolean.TRUE, new String[]{"fpy_period"});
                }
                break;
            case "fpy_periodname":
                break;
            default:
                break;
        }
    }

    /**
     * 根据分录行号返回分录id 会计期间分录ID取值规则 期间类型ID*100000000 + 年度*10000 + 期间编号*10 + 1(调整期，非调整期补零)
     */
    private long getPeriodEntryIdByIndex(int rowIndex, IDataModel model) {
        // Builds a period id from the period type id, the year and the row's period number, each
        // multiplied by a constant from FpyPeriodSaveOp. An adjust row adds 1, so an adjust row
        // and the non-adjust row with the same number get different ids.
        DynamicObject period = model.getEntryEntity("fpy_period_entry").get(rowIndex);
        DynamicObject periodType = (DynamicObject) model.getValue("group");
        long typeId = periodType.getLong("id");
        int year = Integer.parseInt(String.valueOf(model.getValue("fpy_periodyear1")));
        int periodNum = period.getInt("fpy_periodnumber");
        boolean isAdjustPeriod = period.getBoolean("fpy_isadjustperiod");
        long pk = typeId * FpyPeriodSaveOp.TYPE_PERIOD_L + year * FpyPeriodSaveOp.YEAR_PERIOD_L
                + periodNum * FpyPeriodSaveOp.NUM_PERIOD_L;
        if (isAdjustPeriod) {
            pk = pk + 1;
        }
        return pk;
    }

    @SuppressWarnings("deprecation")
    private void resetPeriodEntry(int rowIndex, Object newValue, String key, IDataModel model) {
        // Carries a user's date edit on a customized-type row over to its neighbours. Adjust rows
        // are kept to a single day, and the nearest non-adjust row on each side is moved so it
        // touches the edited date. c holds the edited date and is the reference day for every
        // neighbour change.
        DynamicObjectCollection entry = model.getEntryEntity("fpy_period_entry");
        Calendar c = Calendar.getInstance();
        IFormView view = this.getView();
        // newValue must be a Date. The edit handlers call this only for the two date fields.
        c.setTime((Date) newValue);
        Integer[] dateParams = null;
        switch (key) {
            case "fpy_enddate":
                // 当前分录为调整期的需调整上一个非调整期的结束时间
                DynamicObject curPeriod = entry.get(rowIndex);
                // End dates are normalised to 23:59:59 of the chosen day before being written
                // back.
                dateParams = new Integer[]{23, 59, 59};
                Date newDate = setDate((Date) newValue, dateParams);
                model.setValue("fpy_enddate", newDate, rowIndex);
                boolean curisAdjust = curPeriod.getBoolean("fpy_isadjustperiod");
                // 上期结束时间和本期起始时间同时调整为一天的日期
                if (curisAdjust) {
                    // An edited adjust row becomes a one-day period: its begin is moved to the
                    // start of the same day.
                    model.beginInit();
                    model.setValue("fpy_begindate",
                            getFormatBeginDate(c.getTime()).getTime(), rowIndex);
                    model.endInit();

                    // Walks backwards: earlier adjust rows collapse onto the same day, and the
                    // first non-adjust row found gets that day as its end. The walk then stops.
                    for (int i = rowIndex - 1; i >= 0 && i < entry.size(); i--) {
                        DynamicObject period = entry.get(i);
                        boolean isAdjust = period.getBoolean("fpy_isadjustperiod");
                        if (!isAdjust) {
                            model.beginInit();
                            model.setValue("fpy_enddate",
                                    getFormatEndDate(c.getTime()).getTime(), i);
                            model.endInit();
                            view.updateView("fpy_enddate", i);
                            break;
                        } else {
                            Date adjustDate = getFormatEndDate(c.getTime()).getTime();
                            model.beginInit();
                            model.setValue("fpy_begindate",
                                    adjustDate, i);
                            model.setValue("fpy_enddate", adjustDate, i);
                            model.endInit();
                            view.updateView("fpy_begindate", i);
                            view.updateView("fpy_enddate", i);
                        }
                    }
                }

                // Walks forwards: adjust rows take the edited day, and the first non-adjust row
                // starts one day later; the method then returns. Example: an end of Mar 31 on row
                // 3 with row 4 an adjust period gives row 4 Mar 31 and row 5 a begin date of Apr
                // 1.
                for (int i = rowIndex + 1; i < entry.size(); i++) {
                    DynamicObject period = entry.get(i);
                    boolean isAdjust = period.getBoolean("fpy_isadjustperiod");
                    if (!isAdjust) {
                        // c moves only here, right before returning, so every adjust row passed on
                        // the way shares the edited day.
                        c.add(Calendar.DATE, 1);

                        model.beginInit();
                        model.setValue("fpy_begindate",
                                getFormatBeginDate(c.getTime()).getTime(), i);
                        model.endInit();
                        view.updateView("fpy_begindate", i);
                        return;
                    } else {
                        // 调整期的起始时间和结束时间同步
                        model.beginInit();
                        model.setValue("fpy_begindate",
                                getFormatBeginDate(c.getTime()).getTime(), i);
                        model.setValue("fpy_enddate",
                                getFormatEndDate(c.getTime()).getTime(), i);
                        model.endInit();
                        view.updateView("fpy_begindate", i);
                        view.updateView("fpy_enddate", i);
                    }
                }
                break;
            case "fpy_begindate":
                // 调整期调整时需要同步结束时间和起始时间 非调整期的起始时间调整了需要联动调整上期结束时间
                dateParams = new Integer[]{0, 0, 0};
                // Begin dates are normalised to 00:00:00. setDate changes the given Date object
                // itself and returns it.
                Date newBeginDate = setDate((Date) newValue, dateParams);
                DynamicObject curPeriod2 = entry.get(rowIndex);
                model.setValue("fpy_begindate", newBeginDate, rowIndex);
                boolean curisAdjust2 = curPeriod2.getBoolean("fpy_isadjustperiod");
                // 上期结束时间和本期起始时间同时调整为一天的日期
                if (curisAdjust2) {
                    // An adjust row's end moves to the edited day. The neighbours on both sides
                    // are then aligned as in the end-date case above.
                    model.beginInit();
                    model.setValue("fpy_enddate", getFormatEndDate(c.getTime()).getTime(), rowIndex);
                    model.endInit();
                    view.updateView("fpy_enddate", rowIndex);
                    // Earlier adjust rows take the edited day, and the nearest earlier non-adjust
                    // row ends on it.
                    for (int i = rowIndex - 1; i >= 0 && i < entry.size(); i--) {
                        DynamicObject period = entry.get(i);
                        boolean isAdjust = period.getBoolean("fpy_isadjustperiod");
                        if (isAdjust) {
                            Date adjustDate = getFormatEndDate(c.getTime()).getTime();
                            model.beginInit();
                            model.setValue("fpy_begindate", adjustDate, i);
                            model.setValue("fpy_enddate", adjustDate, i);
                            model.endInit();
                            view.updateView("fpy_begindate", i);
                            view.updateView("fpy_enddate", i);
                            continue;
                        } else {
                            model.beginInit();
                            model.setValue("fpy_enddate",
                                    getFormatEndDate(c.getTime()).getTime(), i);
                            model.endInit();
                            view.updateView("fpy_enddate", i);
                            break;
                        }
                    }

                    // Later adjust rows take the edited day, and the next non-adjust row begins
                    // one day after it.
                    for (int i = rowIndex + 1; i < entry.size(); i++) {
                        DynamicObject period = entry.get(i);
                        boolean isAdjust = period.getBoolean("fpy_isadjustperiod");
                        if (!isAdjust) {
                            c.add(Calendar.DATE, 1);

                            model.beginInit();
                            model.setValue("fpy_begindate",
                                    getFormatBeginDate(c.getTime()).getTime(), i);
                            model.endInit();
                            view.updateView("fpy_begindate", i);
                            return;
                        } else {
                            Date adjustDate = getFormatEndDate(c.getTime()).getTime();
                            model.beginInit();
                            model.setValue("fpy_begindate", adjustDate, i);
                            model.setValue("fpy_enddate", adjustDate, i);
                            model.endInit();
                            view.updateView("fpy_begindate", i);
                            view.updateView("fpy_enddate", i);
                        }
                    }


                } else {
                    // 非调整期
                    c.add(Calendar.DATE, -1);
                    // For a non-adjust row, the previous day is the boundary. Adjust rows just
                    // before take that day, and the nearest earlier non-adjust row ends on it.
                    // Example: row 5 begins Apr 1, so adjust row 4 becomes Mar 31 and row 3 ends
                    // Mar 31.
                    for (int i = rowIndex - 1; i >= 0 && i < entry.size(); i--) {
                        DynamicObject period = entry.get(i);
                        boolean isAdjust = period.getBoolean("fpy_isadjustperiod");
                        if (!isAdjust) {
                            model.beginInit();
                            model.setValue("fpy_enddate",
                                    getFormatEndDate(c.getTime()).getTime(), i);
                            model.endInit();
                            view.updateView("fpy_enddate", i);
                            return;
                        } else {
                            Date adjustDate = getFormatEndDate(c.getTime()).getTime();
                            model.beginInit();
                            model.setValue("fpy_begindate", adjustDate, i);
                            model.setValue("fpy_enddate", adjustDate, i);
                            model.endInit();
                            view.updateView("fpy_begindate", i);
                            view.updateView("fpy_enddate", i);
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Uses the deprecated Date setters, so the time is set in the default time zone on the object
     * passed in.
     */
    private Date setDate(Date newValue, Integer[] dateParams) {
        newValue.setHours(dateParams[0]);
        newValue.setMinutes(dateParams[1]);
        newValue.setSeconds(dateParams[2]);
        return newValue;
    }

    /**
     * 更新结束时间
     */
    private void setEndDate(IDataModel model) {
        // Derives the year end from the begin date. If the begin date is the last day of its
        // month, the end is the day before the last day of the same month a year later; for
        // example Jan 31 gives Jan 30 of the next year. Otherwise it is 12 months on, minus one
        // day; for example Jan 1 gives Dec 31.
        Date beginDate = (Date) model.getValue("fpy_outlinebegindate");
        if (null != beginDate) {
            Calendar c = Calendar.getInstance();
            c.setTime(beginDate);

            if (c.getActualMaximum(Calendar.DATE) == c.get(Calendar.DATE)) {
                c.add(Calendar.MONTH, 12);
                c.set(Calendar.DAY_OF_MONTH, c.getActualMaximum(Calendar.DATE) - 1);
            } else {
                c.add(Calendar.MONTH, 12);
                c.add(Calendar.DATE, -1);
            }
            model.setValue("fpy_outlineenddate",
                    getFormatEndDate(c.getTime()).getTime());
        }
    }



    @Override
    public void afterCreateNewData(EventObject e) {
        // Sets up a new outline. It picks the year, copies the period type's settings onto the
        // form, sets the period count, computes the date range unless in edit status, and then
        // generates the rows.
        super.afterCreateNewData(e);
        IDataModel model = getModel();
        DynamicObject periodtype = (DynamicObject) model.getValue("group");

        int periodyear = Calendar.getInstance().get(Calendar.YEAR);
        if (periodtype != null) {
            long periodtype_id = periodtype.getLong("id");
            // In add-new status the year is the next year after the type's latest saved outline.
            // In other statuses the year already in the combo is kept.
            if (OperationStatus.ADDNEW.equals(this.getView().getFormShowParameter().getStatus())) {
                periodyear = getYear(periodtype_id);
            } else {
                periodyear = Integer.parseInt(String.valueOf(model.getValue("fpy_periodyear1")));
            }
            model.setValue("fpy_periodyear1", String.valueOf(periodyear));
            // getPeriod expects a matching period type; its generate type, adjust type and times
            // are copied to the header fields, and setPeriod derives fpy_period from them.
            DynamicObject periodType = getPeriod(periodtype_id);
            Object generateType = periodType.get("fpy_generatetype");
            Object adjustType = periodType.get("fpy_adjusttype");
            Object times = periodType.get("fpy_times");

            model.setValue("fpy_generatetype", generateType);
            model.setValue("fpy_adjusttype", adjustType);
            model.setValue("fpy_times", times);
            setPeriod(generateType, adjustType, times);
        } else {
            model.setValue("fpy_periodyear1", String.valueOf(periodyear));
        }
        model.setValue("fpy_periodyear", periodyear);
        // In edit status the stored date range is kept as is; otherwise it is recomputed for the
        // chosen year.
        if (!OperationStatus.EDIT.equals(this.getView().getFormShowParameter().getStatus())) {
            genPeriodDate(model, periodyear);
        }
        generatePeriod();

    }

    @SuppressWarnings("unchecked")
    private void setDateFormat() {
        // Applies the current user's date format to both begin-date controls by sending control
        // metadata of the form {"item": {"df": format}}, then refreshes them.
        IFormView view = this.getView();
        Long userID = Long.parseLong((RequestContext.get().getUserId()));
        String format = InteServiceHelper.getDateFormat(userID);
        Map<String, Object> editor = new HashMap<>();
        Map<String, Object> item = new HashMap<>();
        editor.put("df", format);
        item.put("item", editor);
        view.updateControlMetadata("fpy_outlinebegindate", item);
        view.updateControlMetadata("fpy_outlinebegindate1", item);
        view.updateView("fpy_outlinebegindate");
        view.updateView("fpy_outlinebegindate1");
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        // lockField runs first so the year combo and locked date fields reflect neighbouring years
        // before the enable rules below are applied.
        lockField();

        IDataModel model = getModel();
        String generatetype = (String) model.getValue("fpy_generatetype");
        // 若用户选择天数自定义则可编辑会计期间数
        if (FpyGenerateTypeEnum.CUSTOMIZED.getNumber().equals(generatetype)) {
            this.getModel().setValue("fpy_outlinebegindate1",
                    this.getModel().getValue("fpy_outlinebegindate"));
            this.getView().setEnable(Boolean.TRUE, new String[]{"fpy_period"});
        } else {
            this.getView().setEnable(Boolean.FALSE, new String[]{"fpy_period"});
            // With row index -1, the three entry columns are locked on all rows, so non-customized
            // types cannot edit generated dates or quarters.
            this.getView().setEnable(Boolean.FALSE, -1, new String[]{"fpy_begindate", "fpy_enddate", "fpy_periodquarter"});
        }
        setDateFormat();

    }

    private void lockField() {
        // Restricts editing when other years exist for the same period type. If any earlier year
        // exists, the begin date is fixed and the year combo offers only the year before the
        // earliest saved year and the current year. If the next year exists, the year and both
        // ends of the range are locked.
        IFormView view = this.getView();
        IDataModel model = view.getModel();
        int periodyear = Integer.parseInt(String.valueOf(model.getValue("fpy_periodyear1")));
        DynamicObject group = (DynamicObject) model.getValue("group");
        if (group != null) {
            QFilter qgroup = new QFilter("group", "=", group.getLong("id"));
            // Finds saved outlines of the same type for years before the current one. Only the
            // earliest of them, first in ascending order, is used below.
            QFilter qperiodyear = new QFilter("fpy_periodyear", "<", periodyear);
            String selectFiled = String.join(",", "id", "fpy_periodyear");
            DynamicObjectCollection lastPeriods = QueryServiceHelper.query(
                    "fpy_periodoutline_tree", selectFiled, new QFilter[]{qgroup, qperiodyear},
                    "fpy_periodyear asc");
            if (!lastPeriods.isEmpty()) {
                view.setEnable(Boolean.FALSE,
                        new String[]{"fpy_outlinebegindate",
                                "fpy_outlinebegindate1"});
                List<ComboItem> comboitemList = new ArrayList<>();
                ComboEdit com = (ComboEdit) this.getControl("fpy_periodyear1");
                ComboItem lastitem = new ComboItem();
                LocaleString lcaption = new LocaleString(
                        String.valueOf((lastPeriods.get(0).getInt("fpy_periodyear")
                                - 1)));
                lastitem.setCaption(lcaption);
                lastitem.setValue(String.valueOf(String.valueOf((lastPeriods.get(0)
                        .getInt("fpy_periodyear") - 1))));
                comboitemList.add(lastitem);
                ComboItem nextitem = new ComboItem();
                LocaleString ncaption = new LocaleString(String.valueOf(periodyear));
                nextitem.setCaption(ncaption);
                nextitem.setValue(String.valueOf(String.valueOf(periodyear)));
                comboitemList.add(nextitem);
                com.setComboItems(comboitemList);
            }
            // The next year's outline, if any, makes this year's range fixed, because its end must
            // meet that year's begin.
            qperiodyear = new QFilter("fpy_periodyear", "=", periodyear + 1);
            String selectField = String.join(",", "id", "fpy_outlinebegindate", "fpy_outlineenddate");
            DynamicObject nextPeriod = QueryServiceHelper.queryOne("fpy_periodoutline_tree",
                    selectField, new QFilter[] {qgroup, qperiodyear});

            if (nextPeriod != null) {
                view.setEnable(Boolean.FALSE,
                        new String[]{"fpy_periodyear1",
                                "fpy_outlinebegindate",
                                "fpy_outlinebegindate1",
                                "fpy_outlineenddate"});
            }
            // Outside add-new status, an existing next year also narrows the combo to this year
            // alone.
            if (!OperationStatus.ADDNEW.equals(view.getFormShowParameter().getStatus())) {
                DynamicObjectCollection entry = model.getEntryEntity("fpy_period_entry");
                Object[] periodids = new Object[entry.size()];
                for (int i = 0; i < entry.size(); i++) {
                    periodids[i] = entry.get(i).get("fpy_periodid");
                }
                if (nextPeriod != null) {
                    setYearComs(periodyear, periodyear);
                }
            }
        }
    }

    /**
     * 生成会计年度
     */
    private void genPeriodDate(IDataModel model, int year) {
        // Computes the year's begin and end dates and writes them inside one init block, so no
        // change handler runs until the view refresh at the end. Saved outlines of the
        // neighbouring years then take precedence over the computed dates.
        Calendar c = Calendar.getInstance();
        Date begin = (Date) model.getValue("fpy_outlinebegindate");
        model.beginInit();
        if (begin == null) {
            // Without a begin date the year starts on Jan 1 of the given year; Calendar months are
            // zero-based, so 0 is January.
            c.set(year, 0, 1);
            begin = getFormatBeginDate(c.getTime()).getTime();
            model.setValue("fpy_outlinebegindate", begin);
            model.setValue("fpy_outlinebegindate1", begin);
        } else {
            c.setTime(begin);
            int fixday = 0;
            // 非闰年的2月29日退回一天
            if (year % 4 != 0 && c.get(Calendar.MONTH) == 1 && c.get(Calendar.DAY_OF_MONTH) == 29) {
                fixday = -1;
            }
            // With fixday -1, a Feb 29 begin date moved into a non-leap year rolls over to Mar 1
            // and then steps back to Feb 28.
            c.set(Calendar.YEAR, year);
            c.add(Calendar.DATE, fixday);
            begin = getFormatBeginDate(c.getTime()).getTime();
            model.setValue("fpy_outlinebegindate", begin);
            model.setValue("fpy_outlinebegindate1", begin);
        }
        // Same end rule as setEndDate: a begin date on the last day of a month ends one day before
        // that month's last day a year later; otherwise the end is 12 months on, minus one day.
        if (c.getActualMaximum(Calendar.DATE) == c.get(Calendar.DATE)) {
            c.add(Calendar.MONTH, 12);
            c.set(Calendar.DAY_OF_MONTH, c.getActualMaximum(Calendar.DATE) - 1);
        } else {
            c.add(Calendar.MONTH, 12);
            c.add(Calendar.DATE, -1);
        }
        Date endDate = getFormatEndDate(c.getTime()).getTime();
        model.setValue("fpy_outlineenddate", endDate);

        // 判断两边会计年度的日期是否相连
        DynamicObject periodtype = (DynamicObject) model.getValue("group");
        // Looks up saved outlines of the same type for the year before and the year after, sorted
        // ascending, so a previous year is handled before a next year.
        QFilter qtype = new QFilter("group", "=",
                Long.parseLong(String.valueOf(periodtype.getPkValue())));
        QFilter qyear = new QFilter("fpy_periodyear", "=", year - 1)
                .or(new QFilter("fpy_periodyear", "=", year + 1));
        String selectFiled = String.join(",", "id", "fpy_periodyear",
                "fpy_outlinebegindate", "fpy_outlineenddate");
        DynamicObjectCollection periodoutlines = QueryServiceHelper.query(
                "fpy_periodoutline_tree", selectFiled, new QFilter[]{qtype, qyear},
                "fpy_periodyear asc");
        if (!periodoutlines.isEmpty()) {
            for (DynamicObject outline : periodoutlines) {
                int periodyear = outline.getInt("fpy_periodyear");
                // A saved previous year fixes this year's begin date at the day after that year's
                // end. The end date follows by setEndDate's rule, and the begin fields are locked.
                if (year - 1 == periodyear) {
                    Date outlineenddate = outline.getDate("fpy_outlineenddate");
                    c.setTime(outlineenddate);
                    c.add(Calendar.DATE, 1);
                    Date thisBegin = getFormatBeginDate(c.getTime()).getTime();
                    model.setValue("fpy_outlinebegindate", thisBegin);
                    model.setValue("fpy_outlinebegindate1", thisBegin);
                    setEndDate(model);
                    this.getView().setEnable(Boolean.FALSE,
                            new String[]{"fpy_outlinebegindate",
                                    "fpy_outlinebegindate1"});
                    // 若用户选择天数自定义则可编辑会计期间结束日期
                    if (FpyGenerateTypeEnum.CUSTOMIZED.getNumber()
                            .equals(periodtype.getString("fpy_generatetype"))) {
                        this.getView().setEnable(Boolean.TRUE,
                                new String[]{"fpy_outlineenddate"});
                    }
                } else {
                    // A saved next year fixes this year's end date at the day before that year's
                    // begin date, and sets the begin date one year before that date. When both
                    // neighbours exist, this branch runs last and its values win.
                    Date outlinebegindate = outline.getDate("fpy_outlinebegindate");
                    c.setTime(outlinebegindate);
                    c.add(Calendar.DATE, -1);
                    Date thisEnd = getFormatEndDate(c.getTime()).getTime();
                    model.setValue("fpy_outlineenddate", thisEnd);

                    c.setTime(outlinebegindate);
                    c.add(Calendar.YEAR, -1);
                    Date thisBegin = getFormatEndDate(c.getTime()).getTime();
                    model.setValue("fpy_outlinebegindate", thisBegin);
                    model.setValue("fpy_outlinebegindate1", thisBegin);
                    this.getView().setEnable(Boolean.FALSE,
                            new String[]{"fpy_outlineenddate"});
                    // For the customized generate type, the begin fields are re-enabled even though
                    // the next year exists.
                    if (FpyGenerateTypeEnum.CUSTOMIZED.getNumber()
                            .equals(periodtype.getString("fpy_generatetype"))) {
                        this.getView().setEnable(Boolean.TRUE,
                                new String[]{"fpy_outlinebegindate",
                                        "fpy_outlinebegindate1"});
                    }
                }
            }
        }
        // The init block ends here, and the three range fields are refreshed by hand because no
        // change events were sent.
        model.endInit();
        this.getView().updateView("fpy_outlineenddate");
        this.getView().updateView("fpy_outlinebegindate1");
        this.getView().updateView("fpy_outlinebegindate");

    }

    private String getPeriodName(int year, int periodNum, boolean isAdjustPeriod,
            String generatetype) {
        // The period number is zero-padded to three digits for the customized type and to two
        // digits otherwise; for example 7 becomes "007" or "07". For zh_CN the default pattern
        // yields a name such as 2024年7期(调整), and other languages use the second pattern with the
        // padded number.
        String pnumber = FpyGenerateTypeEnum.CUSTOMIZED.getNumber().equals(generatetype)
                ? String.valueOf(1000 + periodNum).substring(1)
                : String.valueOf(1000 + periodNum).substring(2);
        String adjustStr = isAdjustPeriod
                ? ResManager.loadKDString("(调整)", "FpyPeriodEdit_25", SYSTEM_TYPE)
                : "";
        String znFormat = ResManager.loadKDString("%1$d年%2$s期%3$s", "FpyPeriodEdit_28", SYSTEM_TYPE);
        String usFormat = ResManager.loadKDString("期 %1$s 年 %2$d %3$s", "FpyPeriodEdit_29",
                SYSTEM_TYPE);
        Lang lang = RequestContext.get().getLang();
        return Lang.zh_CN.equals(lang)
                ? String.format(znFormat, year, periodNum, adjustStr)
                : String.format(usFormat, pnumber,
                year, adjustStr);
    }

    /**
     * 自动生成期间信息
     */
    private void generatePeriod() {
        IDataModel model = getModel();
        // Regeneration does nothing unless checkBeforeGen passes, and that check shows its own tip
        // when it fails.
        if (checkBeforeGen(model, (int) model.getValue("fpy_period"))) {
            IFormView view = getView();
            String generatetype = (String) model.getValue("fpy_generatetype");
            String _year = String.valueOf(model.getValue("fpy_periodyear1"));
            // The year comes from the combo as a string and must not be blank before it is parsed.
            if (StringUtils.isEmpty(_year.trim())) {
                view.showTipNotification(
                        ResManager.loadKDString("请输入会计年度。", "FpyPeriodEdit_12", SYSTEM_TYPE));
            } else {
                int periodyear = Integer.parseInt(_year);
                String adjusttype = (String) model.getValue("fpy_adjusttype");
                DynamicObject periodtype = (DynamicObject) model.getValue("group");
                Object times = periodtype.get("fpy_times");

                // 非自定义的生成方式需重新设置会计期间数
                if (!FpyGenerateTypeEnum.CUSTOMIZED.getNumber().equals(generatetype)) {
                    // Non-customized types always reset fpy_period from the type's settings, which
                    // overrides any count typed into the field.
                    setPeriod(generatetype, adjusttype, times);
                }
                List<Map<String, Object>> list = getPeriodList(generatetype, periodyear);
                if (list != null) {
                    Map<String, Object> map = null;
                    // 先删除所有行
                    model.deleteEntryData("fpy_period_entry");
                    // The old rows are removed before the init block. The new rows are then
                    // created in one batch and filled by index, so row i matches list entry i.
                    model.beginInit();
                    model.batchCreateNewEntryRow("fpy_period_entry", list.size());
                    for (int i = 0; i < list.size(); i++) {
                        map = list.get(i);
                        String isadjust = map.get("fpy_isadjustperiod").toString();
                        String periodnumber = map.get("fpy_periodnumber").toString();
                        model.setValue("fpy_periodnumber", periodnumber, i);
                        // The display number is plain for non-adjust rows, for the yearly adjust type
                        // and for quarter 4. Otherwise it is "N(调整)".
                        String periodNumber2 = ("0".equals(isadjust)
                                || FpyAdjustTypeEnum.YEAR.getNumber().equals(adjusttype)
                                || "4".equals(String.valueOf(map.get("quarter")))) ? periodnumber
                                : String.format(
                                        ResManager.loadKDString("%s(调整)", "FpyPeriodEdit_8",
                                                SYSTEM_TYPE),
                                        periodnumber);
                        model.setValue("fpy_periodnumber2", periodNumber2, i);
                        model.setValue("fpy_periodname",
                                getPeriodName(periodyear, Integer.parseInt(periodnumber),
                                        "1".equals(isadjust), generatetype),
                                i);
                        model.setValue("fpy_begindate",
                                (Date) map.get("fpy_begindate"), i);
                        model.setValue("fpy_enddate",
                                (Date) map.get("fpy_enddate"), i);
                        model.setValue("fpy_periodquarter",
                                map.get("quarter").toString(), i);
                        model.setValue("fpy_isadjustperiod", isadjust, i);
                    }
                    model.endInit();
                    view.updateView("fpy_period");
                    view.updateView("fpy_period_entry");
                }
            }
        }
    }

    private List<Map<String, Object>> getPeriodList(String generatetype, int periodyear) {
        List<Map<String, Object>> list = new ArrayList<>();
        Calendar c = Calendar.getInstance();
        Map<String, Object> map = null;
        IDataModel model = getModel();
        String adjusttype = (String) model.getValue("fpy_adjusttype");
        int period = (int) model.getValue("fpy_period");
        Date outlineBeginDate = (Date) model.getDataEntity().get("fpy_outlinebegindate");
        Date outlineEndDate = (Date) model.getDataEntity().get("fpy_outlineenddate");// 年度结束日期
        c.setTime(outlineBeginDate);
        Date endDate = getFormatEndDate(new Date()).getTime();
        int endday = 0;
        String isAdjustPeriod = "0";

        DynamicObject group = (DynamicObject) model.getValue("group");
        int times = group.getInt("fpy_times");// 默认调整期数

        int truetimes = FpyAdjustTypeEnum.QUARTER.getNumber().equals(adjusttype) ? times * 2 : times;
        // Holds the 1-based positions, within all fpy_period rows, that become adjust periods. The
        // yearly adjust type puts them at the end. Other types space them evenly, and the last one
        // is always at the final position. Example: quarterly with times 2 and 16 periods gives
        // positions 4, 8, 12 and 16; yearly with 2 adjust periods and 14 periods gives positions
        // 13 and 14.
        List<Integer> adjustPeriodNums = new ArrayList<>(truetimes);
        for (int i = 1; i <= truetimes; i++) {

            int index = FpyAdjustTypeEnum.YEAR.getNumber().equals(adjusttype)
                    ? (period - truetimes + i) // 按年调整时调整期出现在最后
                    : (period / truetimes) * i;
            if (i == truetimes) {
                index = period;
            }
            adjustPeriodNums.add(index);
        }

        int totaldays = (int) ((outlineEndDate.getTime() - outlineBeginDate.getTime()) / 86400000L)
                + 1;
        // Each non-adjust period of the month, week-free and customized kinds spans this many
        // days, using integer division; the last period absorbs the remainder. Example: 365 days
        // over 12 periods gives 30 days each.
        int dayOfPerPeriod = totaldays / (period - truetimes);
        int periodindex = 1;
        // 当前季度、已生成的非调整期数和非调整期总数
        int indexOfQuarter = 0;
        int indexOfUnAdjustPeriod = 0;
        int countOfUnAdjustPeriod = period - truetimes;
        for (int i = 0; i < period; i++) {
            // 当前期为调整期
            if (adjustPeriodNums.contains(i + 1)) {
                // An adjust row copies the end date of the previous non-adjust row as both its
                // begin and end. endDate starts as the end of the current day and is replaced by
                // each non-adjust row's end.
                isAdjustPeriod = "1";
                // Before quarter 4, an adjust row reuses the previous number instead of taking a
                // new one. Example: rows 1 to 3 are numbered 1, 2, 3, the adjust row at position 4
                // is also 3, and the next row is 4. In quarter 4 the final adjust row takes the
                // next number, such as 13.
                if (indexOfQuarter != 4 && adjustPeriodNums.indexOf(i + 1) + 1 < countOfUnAdjustPeriod) {
                    periodindex--;
                }
                map = convertToMap(periodindex++, endDate, endDate, indexOfQuarter, isAdjustPeriod);
                list.add(map);
            } else {
                indexOfUnAdjustPeriod++;
                isAdjustPeriod = "0";
                // The week kind takes 7-day periods, and the month and customized kinds take
                // equal-length periods. Any other generate type falls through to calendar-month
                // stepping.
                if (FpyGenerateTypeEnum.MONTH.getNumber().equals(generatetype)
                        || FpyGenerateTypeEnum.WEEK.getNumber().equals(generatetype)
                        || FpyGenerateTypeEnum.CUSTOMIZED.getNumber().equals(generatetype)) {
                    if (FpyGenerateTypeEnum.WEEK.getNumber().equals(generatetype)) {
                        c.add(Calendar.DATE, 6);
                    } else {
                        // 按区间总天数平均计算末日期
                        c.add(Calendar.DATE, dayOfPerPeriod - 1);
                    }
                    endDate = c.getTime();
                } else {
                    // Calendar-month stepping ends each period the day before the same day of the
                    // next month. Example: Jan 15 ends Feb 14, and Jan 1 gives day 0, which the
                    // lenient Calendar rolls back to Jan 31. A begin date on a month's last day
                    // ends on the day before the next month's last day.
                    int curDate = c.get(Calendar.DATE);
                    int lastdayofcurmonth = c.getActualMaximum(Calendar.DATE);
                    c.add(Calendar.MONTH, 1);
                    int lastdayofnextmonth = c.getActualMaximum(Calendar.DATE);
                    if (curDate == lastdayofcurmonth) {
                        endday = lastdayofnextmonth - 1;
                    } else if (curDate > lastdayofnextmonth) {
                        endday = lastdayofnextmonth;
                    } else {
                        endday = curDate - 1;
                    }
                    c.set(Calendar.DATE, endday);
                    endDate = c.getTime();
                }
                // 已生成的非调整期数超过当前季度的上限时进入下一季度
                if (indexOfUnAdjustPeriod > (countOfUnAdjustPeriod / 4) * indexOfQuarter
                        && ++indexOfQuarter > 4) {
                    // 季度最大为4
                    indexOfQuarter = 4;
                }
                // The last non-adjust period always ends exactly on the year's end date, whatever
                // the step rule produced.
                if (indexOfUnAdjustPeriod == period - truetimes) {
                    endDate = outlineEndDate;
                }
                // outlineBeginDate is reused as the running begin date of the next non-adjust
                // period and is advanced to the day after each end.
                map = convertToMap(periodindex++, outlineBeginDate, endDate, indexOfQuarter,
                        isAdjustPeriod);
                list.add(map);
                c.add(Calendar.DATE, 1);
                outlineBeginDate = c.getTime();
            }
        }
        return list;
    }

    private Map<String, Object> convertToMap(int i, Date beginDate, Date endDate, int quarter,
            String isAdjustPeriod) {
        Map<String, Object> map = new HashMap<String, Object>();
        // Packs one generated row for generatePeriod; begin and end are normalised to the start
        // and end of their days.
        Calendar todayStart = getFormatBeginDate(beginDate);
        Calendar todayEnd = getFormatEndDate(endDate);
        map.put("fpy_periodnumber", i);
        map.put("fpy_begindate", todayStart.getTime());
        map.put("fpy_enddate", todayEnd.getTime());
        map.put("quarter", quarter);
        map.put("fpy_isadjustperiod", isAdjustPeriod);
        return map;
    }

    /**
     * 获取一天的开始时间
     */
    private Calendar getFormatBeginDate(Date beginDate) {
        // Returns a new Calendar at 00:00:00.000 of the given date's day in the default time zone.
        Calendar todayStart = Calendar.getInstance();
        todayStart.setTime(beginDate);
        todayStart.set(Calendar.HOUR_OF_DAY, 0);
        todayStart.set(Calendar.MINUTE, 0);
        todayStart.set(Calendar.SECOND, 0);
        todayStart.set(Calendar.MILLISECOND, 0);
        return todayStart;
    }

    private Calendar getFormatEndDate(Date endDate) {
        // Returns a new Calendar at 23:59:59.000 of the given date's day. Range checks elsewhere
        // compare dates only, so the missing milliseconds do not matter.
        Calendar todayEnd = Calendar.getInstance();
        todayEnd.setTime(endDate);
        todayEnd.set(Calendar.HOUR_OF_DAY, 23);
        todayEnd.set(Calendar.MINUTE, 59);
        todayEnd.set(Calendar.SECOND, 59);
        todayEnd.set(Calendar.MILLISECOND, 0);
        return todayEnd;
    }

    /**
     * 获取下一个年度
     */
    private int getYear(long periodTypeId) {
        // Returns one more than the latest saved year for the period type, or the current calendar
        // year if there is none. It also resets the year combo: a single item for the next year,
        // or the full 1950 to 2049 range.
        QFilter periodTypeF = new QFilter("group", "=", periodTypeId);
        DynamicObjectCollection period =
                QueryServiceHelper.query("fpy_periodoutline_tree", "fpy_periodyear",
                        new QFilter[]{periodTypeF},
                        "fpy_periodyear desc", 1);
        int periodYear = 0;
        if (period == null || period.isEmpty()) {
            periodYear = Calendar.getInstance().get(Calendar.YEAR);
            setYearComs(1950, 2049);
        } else {
            periodYear = period.get(0).getInt("fpy_periodyear") + 1;
            setYearComs(periodYear, periodYear);
        }
        return periodYear;
    }

    /**
     * 设置下拉框中的会计年度
     */
    private void setYearComs(long start, long end) {
        // Replaces the year combo items with each year from start to end inclusive, using the year
        // as both caption and value.
        List<ComboItem> list = new ArrayList<>();
        ComboEdit com = (ComboEdit) this.getControl("fpy_periodyear1");
        for (long i = start; i <= end; i++) {
            ComboItem citem = new ComboItem();
            LocaleString caption = new LocaleString(String.valueOf(i));
            citem.setCaption(caption);
            citem.setValue(String.valueOf(i));
            list.add(citem);
        }
        com.setComboItems(list);
    }

    /**
     * 根据周期大纲解析成周期列表
     */
    private Map<Object, DynamicObject> getPeriodListByOutlineId(long outlineId) {
        // Loads this outline's saved period records keyed by primary key, ordered by id.
        return BusinessDataServiceHelper.loadFromCache("fpy_period",
                "id,fpy_name,fpy_number,fpy_periodnumber,fpy_begindate,fpy_enddate,fpy_periodquarter,fpy_isadjustperiod",
                new QFilter[]{
                        new QFilter("fpy_periodoutline", "=", outlineId)},
                "id");
    }

    /**
     * 对会计期间进行校验，不通过直接终止
     */
    @SuppressWarnings({"unchecked", "deprecation"})
    private boolean checkData() {
        // Returns false at the first failed rule after showing its tip. Dates are compared as
        // yyyyMMdd integers, so only the day counts; for example Jan 5, 2024 becomes 20240105.
        SimpleDateFormat sdf1 = new SimpleDateFormat("yyyyMMdd");
        int periodcount;
        // 基本信息里的日期
        Calendar beginCal;
        Date firstEntryDate;
        int dayOfMonth;
        IFormView view = this.getView();
        IDataModel model = getModel();
        Date outlineBeginDate = (Date) model.getDataEntity().get("fpy_outlinebegindate");
        int outLineBeginDateIntVal = Integer.parseInt(sdf1.format(outlineBeginDate));

        Date outlineEndDate = (Date) model.getDataEntity().get("fpy_outlineenddate");
        int outlineEndDateIntVal = Integer.parseInt(sdf1.format(outlineEndDate));

        beginCal = Calendar.getInstance();
        beginCal.setTime(outlineBeginDate);

        int periodYear = getModel().getDataEntity().getInt("fpy_periodyear1");
        DynamicObjectCollection list = model.getEntryEntity("fpy_period_entry");

        // 数据是否为空
        if (list.isEmpty()) {
            view.showTipNotification(
                    ResManager.loadKDString("请先进行会计期间生成操作。", "FpyPeriodEdit_13", SYSTEM_TYPE));
            return false;
        }

        // 会计期间数校验，与期间明细分录数量进行比较。
        periodcount = (int) model.getValue("fpy_period");
        // Every row, adjust rows included, counts toward fpy_period.
        int entryCount = model.getEntryRowCount("fpy_period_entry");
        if (periodcount != entryCount) {
            view.showTipNotification(ResManager.loadKDString("会计期间数不等于期间明细分录数量。",
                    "FpyPeriodEdit_14", SYSTEM_TYPE));
            return false;
        }

        // 开始日期校验，第一个期间分录的开始日期与基本信息中的开始日期比较
        firstEntryDate = list.get(0).getDate("fpy_begindate");
        // The first row must begin on the same day as the outline.
        int firstEntryDateIntVal = Integer.parseInt(sdf1.format(firstEntryDate));
        if (firstEntryDateIntVal != outLineBeginDateIntVal) {
            view.showTipNotification(ResManager.loadKDString("会计期间明细里的开始日期和基本信息中的开始日期不一致。",
                    "FpyPeriodEdit_15", SYSTEM_TYPE));
            return false;
        }
        // Only the customized generate type may start on a day other than the 1st.
        dayOfMonth = beginCal.get(Calendar.DAY_OF_MONTH);
        String generatetype = (String) model.getValue("fpy_generatetype");
        if (dayOfMonth != 1 && !FpyGenerateTypeEnum.CUSTOMIZED.getNumber().equals(generatetype)) {
            view.showTipNotification(ResManager.loadKDString(
                    "只有当生成方式为自定义时，开始日期才可以定义到非1号日期", "FpyPeriodEdit_16", SYSTEM_TYPE));
            return false;
        }
        if (FpyGenerateTypeEnum.CUSTOMIZED.getNumber().equals(generatetype)) {
            /*
             * 1. 每一个期间明细里，开始日期不能大于结束日期。
             * 2. 调整期的开始日期等于结束日期，且等于上一个非调整期的结束日期。
             * 3. 最后一个非调整期的结束日期要和基本信息里面的结束日期相同。
             */
            DynamicObjectCollection periodentry = model.getEntryEntity("fpy_period_entry");
            // lastEndDate tracks the end of the latest non-adjust row. Adjust rows before the
            // first non-adjust row are only checked for begin not after end.
            Date lastEndDate = null;
            int lastEndDateIntVal = 0;
            for (int i = 0; i < periodentry.size(); i++) {
                DynamicObject period = periodentry.get(i);
                Date beginDate = period.getDate("fpy_begindate");
                Date endDate = period.getDate("fpy_enddate");
                String beginDateStr = sdf1.format(beginDate);
                String endDateStr = sdf1.format(endDate);
                int beginDateIntVal = Integer.parseInt(beginDateStr);
                int endDateIntVal = Integer.parseInt(endDateStr);
                boolean isAdjust = period.getBoolean("fpy_isadjustperiod");
                // 开始日期不能大于结束日期
                if (beginDateIntVal > endDateIntVal) {
                    view.showTipNotification(ResManager.loadKDString("每一期明细期间的开始日期不能大于结束日期。",
                            "FpyPeriodEdit_17", SYSTEM_TYPE));
                    return false;
                }
                // An adjust row must be a single day equal to the previous non-adjust row's end
                // day.
                if (lastEndDate != null) {
                    String lastEndDateStr = sdf1.format(lastEndDate);// 日期，年月日
                    lastEndDateIntVal = Integer.parseInt(lastEndDateStr);
                    if (isAdjust && (beginDateIntVal != endDateIntVal
                            || lastEndDateIntVal != beginDateIntVal)) {
                        view.showTipNotification(ResManager.loadKDString(
                                "每一期调整期的开始日期应该等于结束日期，且与上一个非调整的结束日期相同。",
                                "FpyPeriodEdit_18", SYSTEM_TYPE));
                        return false;
                    }
                }
                if (!isAdjust) {

                    lastEndDate = endDate;
                    String lastEndDateStr = sdf1.format(endDate);
                    lastEndDateIntVal = Integer.parseInt(lastEndDateStr);
                }
            }
            // lastEndDateIntVal holds the end of the last non-adjust row here; it stays 0 if there
            // are none, and then the check fails.
            if (lastEndDateIntVal != outlineEndDateIntVal) {
                view.showTipNotification(
                        ResManager.loadKDString("最后一期非调整期的结束日期与基本信息中的结束日期不一致。",
                                "FpyPeriodEdit_19", SYSTEM_TYPE));
                return false;
            }
        }
        // 数据之间连续性校验，本年度的结束日期要和下一年度的开始日期相连
        int maxYear, minYear;
        // Sentinels 0 and 3000 mean no other year was read. Otherwise the year must lie within one
        // year of the saved range; for example, saved years 2022 to 2024 allow only 2021 through
        // 2025.
        maxYear = 0;
        minYear = 3000;
        DynamicObject type = (DynamicObject) model.getValue("group");
        // Reads the other saved outlines of this period type straight from the database through
        // the eafc route, with the type id passed as a query parameter.
        SqlBuilder sqlbuilder = new SqlBuilder();
        sqlbuilder.append(
                " select fperiodyear,fbegindate from tk_fpy_periodoutline_tree where fgroupid = ?",
                new Object[]{type.getPkValue()});
        // Outside add-new status, the outline's own saved record is excluded so it is not compared
        // with itself.
        if (!OperationStatus.ADDNEW.equals(view.getFormShowParameter().getStatus())) {
            long id = (long) model.getValue("id");
            sqlbuilder.append(" and fid <> ?", new Object[]{Long.valueOf(id)});
        }
        DataSet periodoutline =
                DB.queryDataSet("eafc.base.FpyPeriodEdit", DBRoute.of("eafc"), sqlbuilder);
        try {
            while (periodoutline.hasNext()) {
                Row row = periodoutline.next();
                Date fbegindate = row.getDate("fbegindate");
                int year = row.getInteger("fperiodyear");
                maxYear = maxYear > year ? maxYear : year;
                minYear = minYear < year ? minYear : year;
                // Only a saved next year is checked for continuity: its begin day must be this
                // year's end day plus one.
                if (year == periodYear + 1) {
                    Calendar c = Calendar.getInstance();
                    c.setTime(outlineEndDate);
                    c.add(Calendar.DATE, 1);// 获取大纲结束时间加一天
                    // 取出结束日期加一天后的年月日
                    int curYear = c.get(Calendar.YEAR);
                    int curMonth = c.get(Calendar.MONTH);
                    int curDate = c.get(Calendar.DATE);
                    c.setTime(fbegindate);
                    // 取出下一年度开始日期的年月日
                    int nextYear = c.get(Calendar.YEAR);
                    int nextMonth = c.get(Calendar.MONTH);
                    int nextDate = c.get(Calendar.DATE);

                    if (!(curYear == nextYear) || !(curMonth == nextMonth)
                            || !(curDate == nextDate)) {
                        view.showTipNotification(ResManager.loadKDString(
                                "会计期间的结束日期应该与下一年度的开始日期保持连续。", "FpyPeriodEdit_20",
                                SYSTEM_TYPE));
                        return false;
                    }
                }
            }
            // 已有年度时，只允许紧挨着已有年度增加
            if (((minYear != 3000) && (maxYear != 0))
                    && (periodYear < minYear - 1 || periodYear > maxYear + 1)) {
                view.showTipNotification(ResManager.loadKDString("不允许跨年增加会计期间。",
                        "FpyPeriodEdit_21", SYSTEM_TYPE));
                return false;
            }
        } finally {
            // The data set is closed in finally, so every early return above still releases it.
            if (periodoutline != null) {
                periodoutline.close();
            }
        }
        // 期间名称不能为空 且不能重复
        for (DynamicObject period : list) {
            String periodName = period.getString("fpy_periodname");
            if (periodName == null || periodName.isEmpty()) {
                view.showTipNotification(
                        ResManager.loadKDString("期间名称不能为空。", "FpyPeriodEdit_24", SYSTEM_TYPE));
                return false;
            }
        }
        // Names must be unique within the rows and must not clash with other saved periods of the
        // same type.
        boolean isNameRepite = isNameRepite(model);
        if (isNameRepite) {
            view.showTipNotification(
                    ResManager.loadKDString("期间明细名称不唯一。", "FpyPeriodEdit_22", SYSTEM_TYPE));
            return false;
        }
        return true;
    }

    private boolean isNameRepite(IDataModel model) {
        // Returns true on the first name repeated within the rows. Otherwise it checks the saved
        // periods of the same type for any of these names, excluding this outline's own periods. A
        // new outline with no id excludes periods of the same year instead.
        DynamicObject type = (DynamicObject) model.getValue("group");
        int periodyear = Integer.parseInt(String.valueOf(model.getValue("fpy_periodyear1")));
        Set<String> nameSet = new HashSet<>();
        for (DynamicObject entry : model.getEntryEntity("fpy_period_entry")) {
            String name = entry.getString("fpy_periodname");
            if (nameSet.contains(name)) {
                return true;
            }
            nameSet.add(name);
        }
        Long id = (Long) model.getValue("id");
        QFilter qid;
        if (id == null || id == 0) {
            qid = new QFilter("fpy_periodyear", "!=", periodyear);
        } else {
            qid = new QFilter("fpy_periodoutline", "!=", id);
        }
        return QueryServiceHelper.exists("fpy_period",
                new QFilter[] {
                        new QFilter("fpy_periodtype", "=",
                                Long.parseLong(String.valueOf(type.getPkValue(
                                        )))),
                        qid, new QFilter("fpy_name", "in", nameSet)});
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        // Turns off the data-change check on close, so the form closes without asking about
        // unsaved edits.
        e.setCheckDataChange(false);
        super.beforeClosed(e);
    }

}
