/*
 * Holds string constants that name the fields of an invoice record, from system fields such as
 * creator and audit time to the invoice header and tax-handling fields. The class has no methods
 * or state; other code reads these keys instead of repeating the literals. Each value is a
 * compile-time constant, so Java copies it into every class that uses it, and a changed value only
 * takes effect in those classes once they are recompiled.
 */
package kd.eafc.base.common.constant;

/**
 * @description SAAS表字段
 */
public class EafcInvoice {


    /*系统字段*/
    public final static String ID = "id";

    /**
     * Key of the bill number; the system keys join words with no separator, so a lookup must use
     * "billno" exactly, not "bill_no" as the underscored invoice keys below might suggest.
     */
    public final static String BILLNO = "billno";

    /**
     * Key of the bill status; the stored value is lower case even though the constant name is
     * upper case, so callers must pass the value, not the constant's name.
     */
    public final static String BILLSTATUS="billstatus";
    //创建人
    public final static String CREATOR = "creator";
    //修改人
    public final static String MODIFIER = "modifier";
    //审核人
    public final static String AUDITOR = "auditor";
    //审核时间
    public final static String AUDITDATE="auditdate";
    //修改时间
    public final static String MODIFYTIME="modifytime";
    //创建时间
    public final static String CREATETIME="createtime";


    /**
     * Key of the serial number; the invoice keys from here on use lower snake case, with an
     * underscore between words.
     */
    public final static String SERIAL_NO ="serial_no";

    /**
     * Key of the invoice code, a separate key from the invoice number below rather than one
     * combined value.
     */
    public final static String INVOICE_CODE ="invoice_code";

    /**
     * Key of the invoice number, which goes with the invoice code key above.
     */
    public final static String INVOICE_NO ="invoice_no";

    /**
     * Key of the invoice date; the constant only names the field and does not fix its storage type
     * or format.
     */
    public final static String  INVOICE_DATE ="invoice_date";

    //发票状态
    public final static String INVOICE_STATUS ="invoice_status";

    /**
     * Key of the invoice amount; the three amount keys here are separate fields, and nothing in
     * this class ties their values to one another.
     */
    public final static String INVOICE_AMOUNT ="invoice_amount";

    /**
     * Key of the total tax amount, the second of the three separate amount keys.
     */
    public final static String TOTAL_TAX_AMOUNT ="total_tax_amount";

    /**
     * Key of the total amount, the last of the three amount keys.
     */
    public final static String TOTAL_AMOUNT ="total_amount";

    /**
     * Key of the seller's name, spelled "saler" in both the constant and its value, so lookups
     * must use that spelling.
     */
    public final static String  SALER_NAME="saler_name";

    /**
     * Key of the seller's tax number, which goes with the seller name key above.
     */
    public final static String  SALER_TAX_NO ="saler_tax_no";

    /**
     * Key of the buyer's name, the buyer-side counterpart of the seller name key.
     */
    public final static String BUYER_NAME ="buyer_name";

    /**
     * Key of the buyer's tax number, which goes with the buyer name key above.
     */
    public final static String BUYER_TAX_NO ="buyer_tax_no";

    //以下字段工作台专属字段
    public final static String AUTHENTICATE_FLAG ="authenticate_flag";
    /**
     * 认证时间
     */
    public final static String AUTHENTICATE_TIME ="authenticate_time";
    /**
     * 勾选时间
     */
    public final static String SELECT_TIME ="select_time";
    /**
     * 税款所属期
     */
    public final static String TAX_PERIOD ="tax_period";
    /**
     * 有效抵扣金额
     */
    public final static String EFFECTIVE_TAX_AMOUNT ="effective_tax_amount";
    /**
     * 已提取抵扣用途
     */
    public final static String DEDUCTION_PURPOSE ="deduction_purpose";

    /**
     * 运输抵扣标识
     */
    public final static String TRANSPORT_DEDUCTION ="transport_deduction";
    /**
     * 抵扣标志
     */
    public final static String DEDUCTION_FLAG ="deduction_flag";
    /**
     * 处理状态
     */
    public final static String MANAGE_STATUS = "manage_status";

    /**
     * 查验状态
     */
    public final static String CHECK_STATUS = "check_status";

    /**
     * 查验时间
     */
    public final static String CHECK_TIME = "check_time";

    /**
     * 查验结果
     */
    public final static String CHECK_RESULT = "check_result";

    /**
     * 查验次数
     */
    public final static String CHECK_TIMES = "check_times";

    /**
     * 费用化处理状态
     */
    public final static String EXPENSE_STATUS = "expense_status";
    /**
     * 费用类型ID
     */
    public final static String EXPENSE_NUM = "expense_num";
    /**
     * 接口返回凭证号
     */
    public final static String VOUCH_NO ="vouch_no";

    /**
     * 待取消勾选标识
     */

    public static final String ORIGINAL_STATE = "original_state";

    /**
     * 待取消勾选时间
     */

    public static final String ORIGINAL_TIME = "original_time";

    /**
     * 租户编号
     */
    public static final String TENANT_NO = "tenant_no";

    /**
     * 全电发票Resource
     */
    public static final String RESOURCE = "resource";

    /**
     * 发票类型/发票种类
     */
    public static final String INVOICE_INFO = "invoice_info";

    /**
     * Key of the invoice type; a separate key from INVOICE_INFO above, whose comment covers type
     * and kind, and from INVOICE_TYPE_ID further down, which is listed among the web-only ID keys.
     */
    public static final String INVOICE_TYPE = "invoice_type";

    /**
     * 开票纳税人名称
     */
    public static final String TAX_ORG = "tax_org";

    /**
     * 我方主体
     */
    public static final String ORG = "org";

    /**
     * 主要商品名称
     */
    public static final String MAIN_GOODS_NAME = "main_goods_name";

    /**
     * 签章标识
     */
    public static final String COMPANY_SEAL = "company_seal";

    /**
     * 始发地
     */
    public static final String SOURCE_AREA = "source_area";

    /**
     * 目的地
     */
    public static final String DEST_AREA = "dest_area";

    /**
     * 备注
     */
    public static final String REMARK = "remark";

    /**
     * 预设抵扣用途
     */
    public static final String PRESET_DEDUCTION_PURPOSE = "preset_deduction_purpose";

    /**
     * 收票人
     */
    public static final String RECEIVER = "receiver";

    /**
     * 项目
     */
    public static final String PROJECT = "project";

    /**
     * 取消勾选类别
     */
    public static final String CANCEL_SELECT_TYPE = "cancel_select_type";

    /**
     * 不可抵扣原因
     */
    public static final String NOT_DEDUCTIBLE_TYPE = "not_deductible_type";

    /**
     * 国际标识预留字段
     */
    public static final String INTERNATIONAL_FLAG = "international_flag";

    /**
     * 审核结果
     */
    public static final String AUDIT_RESULT = "audit_result";

    /* 仅网页可用 */

    /**
     * 制单人Id
     */
    public static final String CREATOR_ID = "creator_id";

    /**
     * 修改人ID
     */
    public static final String MODIFIER_ID = "modifier_id";

    /**
     * 审核人ID
     */
    public static final String AUDITOR_ID = "auditor_id";

    /**
     * 发票种类ID
     */
    public static final String INVOICE_TYPE_ID = "invoice_type_id";

    /**
     * 开票人纳税人ID
     */
    public static final String TAX_ORG_ID = "tax_org_id";

    /**
     * 我方主体ID
     */
    public static final String ORG_ID = "org_id";

    /**
     * 收票人ID
     */
    public static final String RECEIVER_ID = "receiver_id";

    /**
     * 项目ID
     */
    public static final String PROJECT_ID = "project_id";

 }
