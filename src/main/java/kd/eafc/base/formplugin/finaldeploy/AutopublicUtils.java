/*
 * Generates Java source text from a platform entity's runtime metadata. It produces either a
 * constants class of field keys, nested combo enums and joined property lists, or an annotated
 * entity class whose fields map properties to labels from an optional JSON table. A head method
 * loads the entity type into dt and writes the package, imports and class line. Field and enum
 * methods then read dt to walk the header and its entries, and a closing method appends the final
 * brace and returns the text. All of these append to the one buffer outputEntityConstantJavaFile,
 * so the head must run first and the closer last, as the two init methods order them.
 */
package kd.eafc.base.formplugin.finaldeploy;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.ais.util.PinYinUtil;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.servicehelper.devportal.BizCloudServiceHelp;
import kd.eafc.base.common.enuz.TypeEnum;
import kd.eafc.base.common.helper.OutMetaExcelHelper;
import kd.eafc.common.util.DateUtils;
import kd.eafc.common.util.EafcUtil;
import kd.eafc.common.util.StringUtil;

import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

import org.apache.commons.lang3.StringUtils;

/**
 * One instance serves one entity and accumulates one generated source in its buffer.
 */
class AutopublicUtils {
	
	/**
	 * Package name written into the generated package statement.
	 */
	private String classsrc;
	/**
	 * Base of the generated class name; only its first letter is upper-cased, so invoice yields
	 * InvoiceConstant or InvoiceEntity.
	 */
	private String infoname;
	private String entityid;
	private String author;
	/**
	 * When true, putColumnMeta loads entry column headers and entry constant comments use them. It
	 * is unboxed there, so it must not be null.
	 */
	private Boolean isDetailName;//列表的详细字段名称 = true
	/**
	 * Entity type loaded by either head method; every field and enum method reads it, so a head
	 * method must run before them.
	 */
	private DynamicObjectType dt;
	
	/**
	 * Column trees keyed by entry id, filled by putColumnMeta and read by getEntryDetailName;
	 * stays empty unless isDetailName is true.
	 */
	private Map<String, List<Map<String, Object>>> columnMetaMap = new HashMap<String, List<Map<String, Object>>>();
	/**
	 * Prefixes removed from the start of field keys; only the first one that matches is removed.
	 */
	private String[] deletebss = {"eafc_"};
	/**
	 * Put before each combo value to form the enum constant name, so value A becomes VAR_A.
	 */
	private String enumzDex = "VAR_";
	
	/**
	 * Label table whose elements are JSONObjects matched on their 中文标准标签 key. It is null with the
	 * six-argument constructor, which makes every lookup return the empty default.
	 */
	private JSONArray extObj;
	
	/**
	 * Field keys per entity name, already stripped of prefixes, used to detect keys that would
	 * clash after stripping.
	 */
	Map<String, List<String>> fieldKeysMap;
	
	StringBuffer outputEntityInfoJavaFile;
	StringBuffer outputEntityConstantJavaFile;
	/**
	 * type is not read. The lists from EafcUtil.getAllFieldKey are rewritten in place, so
	 * eafc_amount is stored as amount; the lists must therefore support set.
	 */
	public AutopublicUtils(String ftproot, String infoname, String entityid, Boolean isDetailName, String author, String type) {
		this.classsrc = ftproot;
		this.infoname = infoname;
		this.entityid = entityid;
		this.isDetailName = isDetailName;
		this.author = author;

		outputEntityInfoJavaFile = new StringBuffer();
		outputEntityConstantJavaFile = new StringBuffer();
		this.fieldKeysMap = EafcUtil.getAllFieldKey(entityid);
		fieldKeysMap.entrySet().forEach(item -> {
			List<String> values = item.getValue();
			for (int i = 0; i < values.size(); i++) {
				values.set(i, getDeleteGysbs(values.get(i)));
			}
		});
	}
	
	/**
	 * Same as the six-argument form, plus the label table used when generating the annotated
	 * entity class.
	 */
	public AutopublicUtils(String ftproot, String infoname, String entityid, Boolean isDetailName, String author, String type, JSONArray extObj) {
		this(ftproot, infoname, entityid, isDetailName, author, type);
		this.extObj = extObj;
	}
	
	
	/************ 生成业务对象 *************************************/
	
	
	public void initEntityConstantJavaFile() throws Exception {
			outPutEntityConstantJavaFileHead();
			outPutEntityConstantJavaFilefield();
			outPutEntityEnumsJavaFilefield();
			outPutEntityConstantJavaFile();
	}
	
	/**
	 * Builds the annotated entity class the same way, into the same buffer as the constants class,
	 * so calling both init methods on one instance puts both texts in one buffer.
	 */
	public void initEntityRelJavaFile() throws Exception {
			outPutEntityRelJavaFileHead();
			outPutEntityRelJavaFilefield();
			outPutEntityRelJavaFile();
	}
	
	public String outPutEntityRelJavaFileHead() throws BadHanyuPinyinOutputFormatCombination {

		dt = EntityMetadataCache.getDataEntityType(getEntityid());
		DynamicObject bizCloudInfo = null;
		AppInfo appInfo = null;
		// dt is cast to BillEntityType to reach the app id. If it is another type or any lookup
		// fails, the exception is printed and appInfo and bizCloudInfo stay null, which the header
		// shows as 空.
		try {
			appInfo = AppMetadataCache.getAppInfo(((BillEntityType) dt).getAppId());
			bizCloudInfo = BizCloudServiceHelp.getBizCloudByID(appInfo.getCloudId());
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
		StringBuffer sb = new StringBuffer();
		sb.append("package "+classsrc+";\n\n");
		
		sb.append("import kd.bos.dataentity.entity.DynamicObject;\n");
		sb.append("import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;\n");
		sb.append("import java.util.Date;\n");
		sb.append("import java.math.BigDecimal;\n");
		
		sb.append("import kd.bos.entity.EntityMetadataCache;\n");
		sb.append("import kd.bos.dataentity.entity.DynamicObjectCollection;\n\n");

		
		sb.append("import kd.eafc.aruse.model.annotation.DataEntity;\n");
		sb.append("import kd.eafc.aruse.model.annotation.DataEntityProperty;\n");
		sb.append("import kd.eafc.aruse.model.annotation.JsonDataProperty;\n");
		sb.append("import kd.eafc.aruse.common.enuz.TypeEnum;\n");
		  

		sb.append("/**\n");
		sb.append(" * Module           : "+ (bizCloudInfo == null ? "空 " : bizCloudInfo.getString("name")  ) 
				           +"--" + (appInfo == null ? " 空 " : appInfo.getName())  + "模块--" + dt.getDisplayName()+"单据\n");
		sb.append(" * Description      : 单据常量类\n");
		sb.append(" * Date             : "+format.format(new Date())+"\n");
		// With no author given, the current user's name is converted to pinyin for the @Author
		// line.
		sb.append(" * @Author           : "+(StringUtils.isBlank(author)  ? PinYinUtil.converterToSpell(RequestContext.get().getUserName()) : author)+"\n");
		sb.append(" * Version          : 1.0\n");
		sb.append("**/\n");
		sb.append("@DataEntity(\""+getEntityid()+"\")\n");
		sb.append("public class "+getOneUpperCase(infoname)+"Entity extends BaseInvEntity {\n\n");
		
		outputEntityConstantJavaFile.append(sb);
		return sb.toString();
	}
	
	/**
	 * Writes the FORMBILLID, DT and ID constants, adds TABLE_NAME only when the entity has a table
	 * alias, then adds one field per header property and per property of each first-level entry.
	 * Deeper entries add nothing, because their property type is null and extractedEntityRel
	 * returns on that.
	 */
	public String outPutEntityRelJavaFilefield() { 
		StringBuffer sb = new StringBuffer();

		String tableName = dt.getAlias();
		sb.append("	public final static String FORMBILLID = \""+getEntityid()+"\";\n");
		sb.append("	public final static DynamicObjectType DT = EntityMetadataCache.getDataEntityType(\""+getEntityid()+"\");\n");
		sb.append("	public final static String ID = \"id\";\n\n");
		
		if (StringUtils.isNotBlank(tableName)) {
			sb.append("	public final static String TABLE_NAME = \""+tableName+"\";\n\n");
		}
		
		DataEntityPropertyCollection propertys = dt.getProperties();
		for (int i = 0; i < propertys.size(); i++) {
			DynamicProperty property = (DynamicProperty) propertys.get(i);
			// A null property type marks a collection property; only entries are expanded, and the
			// name of anything else is just printed.
			if (property.getPropertyType() == null) {
				if (property instanceof EntryProp) {
					sb.append("	/**\n");
					sb.append("	* 分录"+property.getName()+"实体标识\n");
					sb.append("	**/\n");
					sb.append("	public final static String ENTRYENTITYID_"+property.getName().toUpperCase()+" = \""+property.getName()+"\";\n\n");
					
					EntryType entryDt = (EntryType) ((EntryProp) property).getDynamicCollectionItemPropertyType();
					DataEntityPropertyCollection entryPropertys = entryDt.getProperties();
					// Caches the entry's column headers when isDetailName is true.
					putColumnMeta(property.getName());
					
					for (int j = 0; j < entryPropertys.size(); j++) {
						DynamicProperty entryProperty = (DynamicProperty) entryPropertys.get(j);
						extractedEntityRel(sb, entryProperty);
					}
				}else {
					System.out.println(property.getName());
				}
			}else {
				extractedEntityRel(sb, property);
			}
		}
		
		outputEntityConstantJavaFile.append(sb);
		return sb.toString();

	}

	/**
	 * Adds one public field per property, typed by its simple class name and named by
	 * convertStringName of the stripped key, so eafc_bill_no becomes BillNo. The field is preceded
	 * by a Javadoc with the matched label and by the annotations from getSbZs; id, entityid and
	 * multilanguagetext produce nothing.
	 */
	private void extractedEntityRel(StringBuffer sb, DynamicProperty property) {
		if (property.getPropertyType() == null) {
			return;
		}
		//去除所有prefix的前缀
		String fieldName = property.getName();
		// Stripping is checked against the parent entity's keys, so a key whose stripped form
		// clashes keeps its prefix.
		fieldName = getAutoDeleteGysbs(property.getParent().getName(),fieldName);
		String convertFieldName = convertStringName(fieldName);
		
		LocaleString displayName = property.getDisplayName();
		
		
		//属性没有名称
		if (displayName == null) {
			return;
		}
		
		String localeValue = property.getDisplayName().getLocaleValue();
		
		// The lookup uses the display text; a field with no match gets an empty label line and
		// only @DataEntityProperty.
		JSONObject nameObj = getNameInExtObj(localeValue);
		
		Class<?> propertyType = property.getPropertyType();
		String simpleClassName = propertyType.getSimpleName();
		// Each branch below emits the same field line and differs only in the Javadoc type text.
		if ("id".equals(property.getName()) || "entityid".equals(property.getName()) || 
				"multilanguagetext".equals(property.getName())) {
			// 主键、实体标识与多语言字段不生成属性
		}else if (property.getDisplayName() == null  && (property.getName().indexOf("_id") > 0)) {
			// 无名称的 _id 字段不生成属性
		}else if (property.getName().indexOf("_tag") > 5) {
			// Reached when _tag sits past index 5, as at index 9 in eafc_name_tag.
			sb.append("	/**\n");
			sb.append("	* Type:"+property.getPropertyType().getName()+",Name:"+property.getDisplayName()+"\n");
			sb.append("	* json_中文标准标签:"+nameObj.getString("中文标准标签")+"\n");
			sb.append("	**/\n");
			getSbZs(sb, property, nameObj);
			sb.append("	public "+simpleClassName+" "+ convertFieldName + ";\n\n");
			
			if (StringUtils.isNotBlank(property.getAlias())) {
			
			}
		}else if (property.getPropertyType().equals(ILocaleString.class) || property.getPropertyType().equals(String.class)) {
			sb.append("	/**\n");
			sb.append("	* Type:String,Name:"+property.getDisplayName()+"\n");
			sb.append("	* json_中文标准标签:"+nameObj.getString("中文标准标签")+"\n");
			sb.append("	**/\n");
			getSbZs(sb, property, nameObj);
			sb.append("	public "+simpleClassName+" "+ convertFieldName + ";\n\n");
			
		}else if(property.getPropertyType().equals(DynamicObject.class)) {
			String baseType = "";
			// For base-data references the Javadoc also names the referenced entity.
			if (property instanceof BasedataProp) {
				baseType = "sourceEntityId:"+((BasedataProp)property).getBaseEntityId()+",";
			}
			
			sb.append("	/**\n");
			sb.append("	* Type:DynamicObject,"+baseType+"Name:"+property.getDisplayName()+"\n");
			sb.append("	* json_中文标准标签:"+nameObj.getString("中文标准标签")+"\n");
			sb.append("	**/\n");
			getSbZs(sb, property, nameObj);
			sb.append("	public "+simpleClassName+" "+ convertFieldName + ";\n\n");
			
		}else {
			sb.append("	/**\n");
			sb.append("	* Type:"+property.getPropertyType().getName()+",Name:"+property.getDisplayName()+"\n");
			sb.append("	* json_中文标准标签:"+nameObj.getString("中文标准标签")+"\n");
			sb.append("	**/\n");
			getSbZs(sb, property, nameObj);
			sb.append("	public "+simpleClassName+" "+ convertFieldName + ";\n\n");
			
		}
	}

	private void getSbZs(StringBuffer sb, DynamicProperty property, JSONObject nameObj) {
		String jsType = nameObj.getString("数据类型");
		String dataType = TypeEnum.String_Type.getName();
		String jsFormat = "";
		sb.append("	@DataEntityProperty(\""+property.getName()+"\")\n");
		if (StringUtils.isNotBlank(jsType)) {
			
			
			switch (jsType) {
			case "Y/N":
				dataType = TypeEnum.Boolean_Type.getName();
				jsFormat = jsType;
				break;
			case "X":
				dataType =TypeEnum.BigDecimal_Type.getName();
				break;
			case "yyyy-mm":
				dataType =TypeEnum.Date_Type.getName();
				jsFormat = jsType;
				break;
			case "yyyy-mm-dd":
				dataType =TypeEnum.Date_Type.getName();
				jsFormat = jsType;
				break;
			default:
			}

			// The default lookup result has no 数据类型, so it never reaches this line.
			sb.append("	@JsonDataProperty(value = \""+nameObj.getString("元素名称")+"\" ,type = TypeEnum."+dataType+"");
			if (StringUtils.isNotBlank(jsFormat)) {
				sb.append(",format = \""+jsFormat+"\"");
			}
			
			sb.append(")\n");
		}
	}

	/**
	 * Closes the class and returns the whole buffer; call it once, after all field methods.
	 */
	public String outPutEntityRelJavaFile() throws Exception {
		outputEntityConstantJavaFile.append("}");
		return outputEntityConstantJavaFile.toString();
	}
	
	
	/**
	 * Emits a nested enum for each combo property on the header and on first-level entries. A
	 * failure on one header property is printed, and the loop goes on to the next.
	 */
	public void outPutEntityEnumsJavaFilefield() {
		DataEntityPropertyCollection propertys = dt.getProperties();
		for (int i = 0; i < propertys.size(); i++) {
			DynamicProperty property = (DynamicProperty) propertys.get(i);
			try {
				//子分录
				if (property.getPropertyType() == null) {
					if (property instanceof EntryProp) {
						
						EntryType entryDt = (EntryType) ((EntryProp) property).getDynamicCollectionItemPropertyType();
						DataEntityPropertyCollection entryPropertys = entryDt.getProperties();
						for (int j = 0; j < entryPropertys.size(); j++) {
							DynamicProperty entryProperty = (DynamicProperty) entryPropertys.get(j);
							if (entryProperty.getPropertyType() != null) {
								extractedComboEnum(entryProperty);
							}
						}
						
					}
				}else {
					extractedComboEnum(property);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Only combo properties with at least one item produce output. Each item becomes
	 * VAR_<value>(name, value) after a line comment holding its name, with commas between items
	 * and a semicolon after the last, so values A and B give VAR_A(...), and VAR_B(...);. Item
	 * values must therefore be valid identifier parts.
	 */
	private void extractedComboEnum(DynamicProperty property) throws BadHanyuPinyinOutputFormatCombination {
		StringBuffer sb = new StringBuffer("\n");
		//去除所有prefix的前缀
		String fieldName = property.getName();
		
		if (property instanceof ComboProp) {
			ComboProp prop = (ComboProp) property;
			List<ValueMapItem> comboItems = prop.getComboItems();
			if (comboItems.isEmpty()) {
				return;
			}
			// The enum is named like a generated field, so eafc_bill_status gives BillStatus.
			fieldName = getAutoDeleteGysbs(property.getParent().getName(), fieldName);
			String enumName = convertStringName(fieldName);
			sb.append("	").append("/**\n");
			// A combo with no display name throws here; the caller catches it, and since sb is
			// local the whole enum is left out.
			sb.append("	").append(" * Module           : "+property.getDisplayName().getLocaleValue()+"枚举\n");
			sb.append("	").append(" * Date             : "+DateUtils.formatDateTime(new Date())+"\n");
			sb.append("	").append(" * @Author           : "+(StringUtils.isBlank(author)  ? PinYinUtil.converterToSpell(RequestContext.get().getUserName()) : author)+"\n");
			sb.append("	").append("**/\n");
			sb.append("	").append("public enum ").append(enumName).append("{").append("\n");
			for (int j = 0; j < comboItems.size(); j++) {
				ValueMapItem item = comboItems.get(j);
				String value = item.getValue();
				LocaleString namels = item.getName();
				String dex = (j == comboItems.size()-1) ? ";" : ",";
				// An item without a name gets an empty label.
				String nameStr =  namels != null ? namels.getLocaleValue() : "";
				sb.append("		").append("//").append(nameStr).append("\n");
				sb.append("		").append(enumzDex).append(value).append("(").append("\""+nameStr+"\",\""+value+"\")").append(dex).append("\n\n");
			}
			
			sb.append(getEnumContent(enumName));
			
			sb.append("	}");
			outputEntityConstantJavaFile.append(sb).append("\n");
		}
	}
	
	/**
	 * 生成详细的 枚举中的值  
	 */
	private StringBuffer getEnumContent(String clazzName) {
		// Adds name and value fields, the constructor, getters and getEnumByValue, which scans
		// values() and returns null when no constant's value equals the argument.
		StringBuffer sb = new StringBuffer();
		sb.append("		").append("private String name;\n");
		sb.append("		").append("private String value;\n");
		sb.append("		").append(clazzName).append("(String name, String value) {\n" + 
				"			this.name = name;\n" + 
				"			this.value = value;\n" + 
				"		}\n" + 
				"\n" + 
				"		public String getName() {\n" + 
				"			return name;\n" + 
				"		}\n" + 
				"\n" + 
				"		public String getValue() {\n" + 
				"			return value;\n" + 
				"		}").append("\n\n");
		
		sb.append("		")
		  .append("public static ").append(clazzName).append(" getEnumByValue(String value) {\n")
		  .append("			").append(clazzName).append("[] tmpEnums = values();\n" + 
				"			for (").append(clazzName).append(" tmpEnum : tmpEnums) {\n" + 
				"				if (tmpEnum.getValue().equals(value)) {\n" + 
				"					return tmpEnum;\n" + 
				"				}\n" + 
				"			}\n" + 
				"			return null;\n" + 
				"		}\n");
		
		return sb;
		
	}
	
	
	/**
	 * Same metadata lookup and Javadoc as the entity head, but with fewer imports and a plain
	 * class named <Infoname>Constant.
	 */
	public String outPutEntityConstantJavaFileHead() throws BadHanyuPinyinOutputFormatCombination {

		dt = EntityMetadataCache.getDataEntityType(getEntityid());
		DynamicObject bizCloudInfo = null;
		AppInfo appInfo = null;
		try {
			appInfo = AppMetadataCache.getAppInfo(((BillEntityType) dt).getAppId());
			bizCloudInfo = BizCloudServiceHelp.getBizCloudByID(appInfo.getCloudId());
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
		
		
		StringBuffer sb = new StringBuffer();
		sb.append("package "+classsrc+";\n\n");
		
		sb.append("import kd.bos.dataentity.entity.DynamicObject;\n");
		sb.append("import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;\n");
		
		sb.append("import kd.bos.entity.EntityMetadataCache;\n");
		sb.append("import kd.bos.dataentity.entity.DynamicObjectCollection;\n\n");

		  

		sb.append("/**\n");
		sb.append(" * Module           : "+ (bizCloudInfo == null ? "空 " : bizCloudInfo.getString("name")  ) 
				           +"--" + (appInfo == null ? " 空 " : appInfo.getName())  + "模块--" + dt.getDisplayName()+"单据\n");
		sb.append(" * Description      : 单据常量类\n");
		sb.append(" * Date             : "+format.format(new Date())+"\n");
		sb.append(" * @Author           : "+(StringUtils.isBlank(author)  ? PinYinUtil.converterToSpell(RequestContext.get().getUserName()) : author)+"\n");
		sb.append(" * Version          : 1.0\n");
		sb.append("**/\n");
		sb.append("public class "+getOneUpperCase(infoname)+"Constant {\n\n");
		
		outputEntityConstantJavaFile.append(sb);
		return sb.toString();
	}
	
	
	/**
	 * Writes string constants naming each field key, walking the header and up to three entry
	 * levels. A constant name is the entry's stripped upper-case key, an underscore, then the
	 * field's stripped upper-case key, so eafc_amount in eafc_entryentity gives ENTRYENTITY_AMOUNT
	 * = "eafc_amount". Aliased keys are also collected into ALLPROPERTY, with dotted paths for
	 * entries, and aliased header keys into HEADPROPERTY.
	 */
	public String outPutEntityConstantJavaFilefield() { 
		StringBuffer sb = new StringBuffer();
		// Comma-terminated list of aliased keys from the header, entries and sub-entries;
		// grandchild fields are not added.
		StringBuffer allPorper = new StringBuffer();
		// Comma-terminated list of aliased header keys only.
		StringBuffer headPorper = new StringBuffer();

		String tableName = dt.getAlias();
		sb.append("	public final static String FORMBILLID = \""+getEntityid()+"\";\n");
		sb.append("	public final static DynamicObjectType DT = EntityMetadataCache.getDataEntityType(\""+getEntityid()+"\");\n");
		sb.append("	public final static String ID = \"id\";\n\n");
		
		if (StringUtils.isNotBlank(tableName)) {
			sb.append("	public final static String TABLE_NAME = \""+tableName+"\";\n\n");
		}
		
		DataEntityPropertyCollection propertys = dt.getProperties();
		for (int i = 0; i < propertys.size(); i++) {
			DynamicProperty property = (DynamicProperty) propertys.get(i);
			String alias = property.getAlias();
			
			try {
				//子分录
				if (property.getPropertyType() == null) {
					if (property instanceof EntryProp) {
						
						sb.append("	/**\n");
						sb.append("	* 分录"+property.getName()+"实体标识\n");
						sb.append("	**/\n");
						sb.append("	public final static String ENTRYENTITYID_"+property.getName().toUpperCase()+" = \""+property.getName()+"\";\n\n");
						// No entity name is passed, so there is no clash check and
						// eafc_entryentity always yields ENTRYENTITY_.
						String entryname = getOneUpperCaseAndDeleteGysbs(null,property.getName()) +"_";
						// Path prefix for ALLPROPERTY, giving paths such as
						// eafc_entryentity.eafc_amount.
						String entryIndex = property.getName()+".";
						EntryType entryDt = (EntryType) ((EntryProp) property).getDynamicCollectionItemPropertyType();
						DataEntityPropertyCollection entryPropertys = entryDt.getProperties();
						// Caches this entry's column headers for getEntryDetailName below.
						putColumnMeta(property.getName());
						for (int j = 0; j < entryPropertys.size(); j++) {
							DynamicProperty entryProperty = (DynamicProperty) entryPropertys.get(j);
							String entryAlias = entryProperty.getAlias();
							// An entry field passes when it is not id, entityid or seq, has _tag
							// at index 5 or lower or not at all, and has a display name or no _id
							// past the first character. The same test guards sub-entry and
							// grandchild fields.
							if (entryProperty.getPropertyType() == null) {
								if (entryProperty instanceof EntryProp) {
									
									sb.append("	/**\n");
									sb.append("	* 子分录"+entryProperty.getName()+"实体标识\n");
									sb.append("	**/\n");
									sb.append("	public final static String SUBENTRYENTITYID_"+entryProperty.getName().toUpperCase()+" = \""+entryProperty.getName()+"\";\n\n");
									String subEntryname = getOneUpperCaseAndDeleteGysbs(null,entryProperty.getName()) +"_";
									EntryType subEntryDt = (EntryType) ((EntryProp) entryProperty).getDynamicCollectionItemPropertyType();
									DataEntityPropertyCollection subEntryPropertys = subEntryDt.getProperties();
									// Sub-entry paths join both levels, as entry.sub.field.
									String subEntryNameIndex1 = entryProperty.getName()+".";
									for (int k = 0; k < subEntryPropertys.size(); k++) {
										DynamicProperty subEntryProperty = (DynamicProperty) subEntryPropertys.get(k);
										String subEntryAlias = subEntryProperty.getAlias();
										if (subEntryProperty.getPropertyType() == null) {
											if (subEntryProperty instanceof EntryProp) {
												
												sb.append("	/**\n");
												sb.append("	* 孙分录"+subEntryProperty.getName()+"实体标识\n");
												sb.append("	**/\n");
												sb.append("	public final static String GSENTRYENTITYID_"+subEntryProperty.getName().toUpperCase()+" = \""+subEntryProperty.getName()+"\";\n\n");
												String gsEntryname = getOneUpperCaseAndDeleteGysbs(null,subEntryProperty.getName()) +"_";
												EntryType gsEntryDt = (EntryType) ((EntryProp) subEntryProperty).getDynamicCollectionItemPropertyType();
												DataEntityPropertyCollection gsEntryPropertys = gsEntryDt.getProperties();
												for (int l = 0; l < gsEntryPropertys.size(); l++) {
													DynamicProperty gsEntryProperty = (DynamicProperty) gsEntryPropertys.get(l);
													if (gsEntryProperty.getPropertyType() == null) {
														
														
													}else if (!"id".equals(gsEntryProperty.getName()) && !"entityid".equals(gsEntryProperty.getName()) && !"seq".equals(gsEntryProperty.getName())
															&& gsEntryProperty.getName().indexOf("_tag") <= 5 && (gsEntryProperty.getDisplayName() != null  || gsEntryProperty.getName().indexOf("_id") <= 0)
															) {
														// At entry levels, string, reference and other types
														// differ only in Javadoc type text; each gets a
														// constant.
														if (!gsEntryProperty.getPropertyType().equals(ILocaleString.class) && !gsEntryProperty.getPropertyType().equals(String.class)) {
															if (gsEntryProperty.getPropertyType().equals(DynamicObject.class)) {
																String baseType = "";
																if (gsEntryProperty instanceof BasedataProp && ((BasedataProp)gsEntryProperty).getBaseEntityId() != null) {
																	baseType = "sourceEntityId:"+((BasedataProp)gsEntryProperty).getBaseEntityId()+",";
																}
																sb.append("	/**\n");
																sb.append("	* Type:DynamicObject,"+baseType+"Name:"+gsEntryProperty.getDisplayName()+"\n");
																sb.append("	**/\n");
																sb.append("	public final static String "+gsEntryname+getOneUpperCaseAndDeleteGysbs(subEntryProperty.getName(), gsEntryProperty.getName())+" = \""+gsEntryProperty.getName()+"\";\n\n");
																
															}else {
																sb.append("	/**\n");
																sb.append("	* Type:"+gsEntryProperty.getPropertyType().getName()+",Name:"+gsEntryProperty.getDisplayName()+"\n");
																sb.append("	**/\n");
																sb.append("	public final static String "+gsEntryname+getOneUpperCaseAndDeleteGysbs(subEntryProperty.getName(), gsEntryProperty.getName())+" = \""+gsEntryProperty.getName()+"\";\n\n");
																
															}
														}else {
															sb.append("	/**\n");
															sb.append("	* Type:String,Name:"+gsEntryProperty.getDisplayName()+"\n");
															sb.append("	**/\n");
															sb.append("	public final static String "+gsEntryname+getOneUpperCaseAndDeleteGysbs(subEntryProperty.getName(), gsEntryProperty.getName())+" = \""+gsEntryProperty.getName()+"\";\n\n");
															
														}
													}
												}
												
											}else {
												System.out.println(property.getName());
											}
										}else if (!"id".equals(subEntryProperty.getName()) && !"entityid".equals(subEntryProperty.getName()) && !"seq".equals(subEntryProperty.getName())
												&& subEntryProperty.getName().indexOf("_tag") <= 5 && (subEntryProperty.getDisplayName() != null  || subEntryProperty.getName().indexOf("_id") <= 0)
												) {
											if (!subEntryProperty.getPropertyType().equals(ILocaleString.class) && !subEntryProperty.getPropertyType().equals(String.class)) {
												if (subEntryProperty.getPropertyType().equals(DynamicObject.class)) {
													String baseType = "";
													if (subEntryProperty instanceof BasedataProp && ((BasedataProp)subEntryProperty).getBaseEntityId() != null) {
														baseType = "sourceEntityId:"+((BasedataProp)subEntryProperty).getBaseEntityId()+",";
													}
													sb.append("	/**\n");
													sb.append("	* Type:DynamicObject,"+baseType+"Name:"+subEntryProperty.getDisplayName()+"\n");
													sb.append("	**/\n");
													sb.append("	public final static String "+subEntryname+getOneUpperCaseAndDeleteGysbs(entryProperty.getName(), subEntryProperty.getName())+" = \""+subEntryProperty.getName()+"\";\n\n");
													
													if (StringUtil.isNotBlank(subEntryAlias)) {
														allPorper.append(entryIndex+subEntryNameIndex1+subEntryProperty.getName()+",");
													}
												}else {
													sb.append("	/**\n");
													sb.append("	* Type:"+subEntryProperty.getPropertyType().getName()+",Name:"+subEntryProperty.getDisplayName()+"\n");
													sb.append("	**/\n");
													sb.append("	public final static String "+subEntryname+getOneUpperCaseAndDeleteGysbs(entryProperty.getName(), subEntryProperty.getName())+" = \""+subEntryProperty.getName()+"\";\n\n");
													
													if (StringUtil.isNotBlank(subEntryAlias)) {
														allPorper.append(entryIndex+subEntryNameIndex1+subEntryProperty.getName()+",");
													}
												}
											}else {
												sb.append("	/**\n");
												sb.append("	* Type:String,Name:"+subEntryProperty.getDisplayName()+"\n");
												sb.append("	**/\n");
												sb.append("	public final static String "+subEntryname+getOneUpperCaseAndDeleteGysbs(entryProperty.getName(), subEntryProperty.getName())+" = \""+subEntryProperty.getName()+"\";\n\n");
												
												if (StringUtil.isNotBlank(subEntryAlias)) {
													allPorper.append(entryIndex+subEntryNameIndex1+subEntryProperty.getName()+",");
												}
											}
										}else if(("id".equals(subEntryProperty.getName())) && StringUtil.isNotBlank(subEntryAlias)) {
											// At sub-entry level only id is listed when aliased;
											// entityid is not.
											allPorper.append(entryIndex+subEntryNameIndex1+subEntryProperty.getName()+",");
										}
									}
								}else {
									System.out.println(property.getName());
								}
							}else if (!"id".equals(entryProperty.getName()) && !"entityid".equals(entryProperty.getName()) && !"seq".equals(entryProperty.getName())
									&& entryProperty.getName().indexOf("_tag") <= 5 && (entryProperty.getDisplayName() != null  || entryProperty.getName().indexOf("_id") <= 0)
									) {
								// Unlike the header, entry fields get a constant whether or not
								// they have an alias; the alias only decides ALLPROPERTY
								// membership.
								if (!entryProperty.getPropertyType().equals(ILocaleString.class) && !entryProperty.getPropertyType().equals(String.class)) {
									if (entryProperty.getPropertyType().equals(DynamicObject.class)) {
										String baseType = "";
										if (entryProperty instanceof BasedataProp && ((BasedataProp)entryProperty).getBaseEntityId() != null) {
											baseType = "sourceEntityId:"+((BasedataProp)entryProperty).getBaseEntityId()+",";
										}
										sb.append("	/**\n");
										// Uses the column header path when isDetailName is set,
										// else the display name.
										sb.append("	* Type:DynamicObject,"+baseType+"Name:"+getEntryDetailName(entryProperty,property.getName())+"\n");
										sb.append("	**/\n");
										sb.append("	public final static String "+entryname+getOneUpperCaseAndDeleteGysbs(property.getName(), entryProperty.getName())+" = \""+entryProperty.getName()+"\";\n\n");
										
										if (StringUtil.isNotBlank(entryAlias)) {
											allPorper.append(entryIndex+entryProperty.getName()+",");
										}
									}else {
										sb.append("	/**\n");
										sb.append("	* Type:"+entryProperty.getPropertyType().getName()+",Name:"+getEntryDetailName(entryProperty,property.getName())+"\n");
										sb.append("	**/\n");
										sb.append("	public final static String "+entryname+getOneUpperCaseAndDeleteGysbs(property.getName(), entryProperty.getName())+" = \""+entryProperty.getName()+"\";\n\n");
										
										if (StringUtil.isNotBlank(entryAlias)) {
											allPorper.append(entryIndex+entryProperty.getName()+",");
										}
									}
								}else {
									sb.append("	/**\n");
									sb.append("	* Type:String,Name:"+getEntryDetailName(entryProperty,property.getName())+"\n");
									sb.append("	**/\n");
									sb.append("	public final static String "+entryname+getOneUpperCaseAndDeleteGysbs(property.getName(), entryProperty.getName())+" = \""+entryProperty.getName()+"\";\n\n");
									
									if (StringUtil.isNotBlank(entryAlias)) {
										allPorper.append(entryIndex+entryProperty.getName()+",");
									}
								}
							}else if (("id".equals(entryProperty.getName())||"entityid".equals(entryProperty.getName()))) {
								if (StringUtil.isNotBlank(entryAlias)) {
									// Entry id and entityid get no constant but are listed in
									// ALLPROPERTY when aliased.
									allPorper.append(entryIndex+entryProperty.getName()+",");
								}
							}else if (property.getName().indexOf("_id") > 0 || property.getName().indexOf("_tag") <= 5) {
								//多语言或中台
							}
						}
					}else {
						System.out.println(property.getName());
					}
				}else if (!"id".equals(property.getName()) && !"entityid".equals(property.getName()) && !"multilanguagetext".equals(property.getName())
						&& (property.getDisplayName() != null  || property.getName().indexOf("_id") <= 0)) {
					// Header keys with _tag past index 5 always get a constant; the two lists take
					// them only when aliased.
					if (property.getName().indexOf("_tag") > 5) {
						sb.append("	/**\n");
						sb.append("	* Type:"+property.getPropertyType().getName()+",Name:"+property.getDisplayName()+"\n");
						sb.append("	**/\n");
						sb.append("	public final static String "+getOneUpperCaseAndDeleteGysbs(dt.getName(), property.getName())+" = \""+property.getName()+"\";\n\n");
						
						if (StringUtils.isNotBlank(alias)) {
							allPorper.append(property.getName()+",");
							headPorper.append(property.getName()+",");
						}
						
					}else if(!property.getPropertyType().equals(ILocaleString.class) && !property.getPropertyType().equals(String.class)) { 
						// Header references always get a constant; header strings and other scalar
						// types get one only when they have an alias.
						if (property.getPropertyType().equals(DynamicObject.class)) {
							String baseType = "";
							if (property instanceof BasedataProp) {
								baseType = "sourceEntityId:"+((BasedataProp)property).getBaseEntityId()+",";
							}
							sb.append("	/**\n");
							sb.append("	* Type:DynamicObject,"+baseType+"Name:"+property.getDisplayName()+"\n");
							sb.append("	**/\n");
							sb.append("	public final static String "+getOneUpperCaseAndDeleteGysbs(dt.getName(), property.getName())+" = \""+property.getName()+"\";\n\n");
							
							if (StringUtils.isNotBlank(alias)) {
								allPorper.append(property.getName()+",");
								headPorper.append(property.getName()+",");
							}
						}else {
							if (!StringUtils.isBlank(property.getAlias())) {
								sb.append("	/**\n");
								sb.append("	* Type:"+property.getPropertyType().getName()+",Name:"+property.getDisplayName()+"\n");
								sb.append("	**/\n");
								sb.append("	public final static String "+getOneUpperCaseAndDeleteGysbs(dt.getName(), property.getName())+" = \""+property.getName()+"\";\n\n");
								
								if (StringUtils.isNotBlank(alias)) {
									allPorper.append(property.getName()+",");
									headPorper.append(property.getName()+",");
								}
							}
							
						}
					}else {
						if (!StringUtils.isBlank(property.getAlias())) {
							sb.append("	/**\n");
							sb.append("	* Type:String,Name:"+property.getDisplayName()+"\n");
							sb.append("	**/\n");
							sb.append("	public final static String "+getOneUpperCaseAndDeleteGysbs(dt.getName(), property.getName())+" = \""+property.getName()+"\";\n\n");
							
							if (StringUtils.isNotBlank(alias)) {
								allPorper.append(property.getName()+",");
								headPorper.append(property.getName()+",");
							}
						}
						
					}
				}else if (("id".equals(property.getName())||"entityid".equals(property.getName()))) {
					// Header id and entityid join both lists when aliased, without a constant.
					if (StringUtil.isNotBlank(alias)) {
						allPorper.append(property.getName()+",");
						headPorper.append(property.getName()+",");
					}
				}else if (property.getName().indexOf("_id") > 0) {
					//多语言或中台
				}
			} catch (Exception e) {
				// The exception is discarded, so a failing top-level property, entries included,
				// stops where it failed, and text already appended to sb stays.
				e.toString();
			}
			
		}
		
		

		// The trailing comma is cut from each list, so billno,eafc_entryentity.eafc_amount,
		// becomes billno,eafc_entryentity.eafc_amount. HEADPROPERTY is written only inside this
		// check.
		if (allPorper.length() > 0) {
			String properStr = allPorper.substring(0, allPorper.length() - 1);
			sb.append("	/**\n");
			sb.append("	* 所有字段\n");
			sb.append("	**/\n");
			sb.append("	public final static String ALLPROPERTY = \""+properStr+"\";\n\n");
			
			properStr = headPorper.substring(0, headPorper.length() - 1);
			sb.append("	/**\n");
			sb.append("	* 单头字段\n");
			sb.append("	**/\n");
			sb.append("	public final static String HEADPROPERTY = \""+properStr+"\";\n\n");
		}
		
		outputEntityConstantJavaFile.append(sb);
		return sb.toString();
	}

	/**
	 * Returns the first table entry whose 中文标准标签 equals the key, else the first whose label
	 * contains it, else a new object holding only empty 中文标准标签 and 元素名称. For example key Amount
	 * matches label Tax Amount only in the second pass. Entries with blank labels never match, and
	 * a match is the array element itself.
	 */
	public JSONObject getNameInExtObj(String key) {
		
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("中文标准标签", "");
		jsonObject.put("元素名称", "");
		if (extObj == null || StringUtils.isBlank(key)) {
			return jsonObject;
		}
		Optional<Object> firstOpt = extObj.stream().filter(item ->{
			JSONObject obj = (JSONObject) item;
			String stanKey = obj.getString("中文标准标签");
			if (StringUtils.isBlank(stanKey))
				return false;
			
			if (key.equals(stanKey)) {
				return true;
			}else {
				return false;
			}
			
		}).findFirst();
		
		if (firstOpt.isPresent()) {
			JSONObject firstObj = (JSONObject) firstOpt.get();
			return firstObj;
		}
		
		
		firstOpt = extObj.stream().filter(item ->{
			JSONObject obj = (JSONObject) item;
			String stanKey = obj.getString("中文标准标签");
			if (StringUtils.isBlank(stanKey))
				return false;
			
			if (stanKey.contains(key)) {
				return true;
			}else {
				return false;
			}
			
		}).findFirst();
		
		if (firstOpt.isPresent()) {
			JSONObject firstObj = (JSONObject) firstOpt.get();
			return firstObj;
		}
		
		
		return jsonObject;
		
	}
	
	
	/**
	 * Closes the constants class and returns all accumulated text, head included.
	 */
	public String outPutEntityConstantJavaFile() throws Exception {
		outputEntityConstantJavaFile.append("}");
		return outputEntityConstantJavaFile.toString();
	}
	
	
	
	/************** 业务对象数据 **************************************/
	
	
	
	public StringBuffer getOutputEntityInfoJavaFile() {
		return outputEntityInfoJavaFile;
	}
	public void setOutputEntityInfoJavaFile(StringBuffer outputEntityInfoJavaFile) {
		this.outputEntityInfoJavaFile = outputEntityInfoJavaFile;
	}
	public StringBuffer getOutputEntityConstantJavaFile() {
		return outputEntityConstantJavaFile;
	}
	/**
	 * Replaces the buffer that every generator method appends to.
	 */
	public void setOutputEntityConstantJavaFile(StringBuffer outputEntityConstantJavaFile) {
		this.outputEntityConstantJavaFile = outputEntityConstantJavaFile;
	}

	public String getClasssrc() {
		return classsrc;
	}

	public void setClasssrc(String classsrc) {
		this.classsrc = classsrc;
	}

	public String getInfoname() {
		return infoname;
	}

	public void setInfoname(String infoname) {
		this.infoname = infoname;
	}

	public String getEntityid() {
		return entityid;
	}

	public void setEntityid(String entityid) {
		this.entityid = entityid;
	}
	
	/**
	 * Upper-cases only the first character, so invoice gives Invoice. Null gives an empty string,
	 * and the text must not be empty.
	 */
	public String getOneUpperCase(String text) {
		if (text == null)
			return "";
		StringBuilder builder = new StringBuilder();
		String case1 = text.substring(0,1).toUpperCase();
		builder.append(case1+text.substring(1,text.length()));
		return builder.toString();
	}
	/**
	 * 去除字段标识开头的前缀
	 * @param fieldKey
	 * @return
	 */
	public String getDeleteGysbs(String fieldKey) {
		// Only a prefix at index 0 is removed, and at most one, so eafc_amount becomes amount
		// while x_eafc_amount is unchanged.
		for(int i = 0;i<deletebss.length;i++) {
			if (fieldKey.indexOf((deletebss[i])) == 0) {
				fieldKey = fieldKey.substring(deletebss[i].length());
				break;
			}
		}
		return fieldKey;
	}
	
	/**
	 * 去除前缀后若在同一实体中出现重名，则保留原字段标识
	 */
	public String getAutoDeleteGysbs(String entityid,String fieldKey) {
		// Strips the prefix unless the stripped key occurs more than once among the entity's
		// stripped keys. If an entity has both eafc_amount and amount, its list holds amount
		// twice, so eafc_amount is returned unchanged. A null entity name skips the check; a
		// non-null one must be a key of fieldKeysMap.
		if (fieldKey == null) {
			return "";
		}
		String constantKey = getDeleteGysbs(fieldKey);
		if (entityid == null) {
			return constantKey;
		}
		List<String> fieldList = fieldKeysMap.get(entityid);
		long count = fieldList.stream().filter(item -> {
			return constantKey.equals(item);
		}).count();
		if (count > 1)
			return fieldKey;
		else
			return constantKey;
	}
	
	
	
	/**
	 * Used for constant names: eafc_amount gives AMOUNT unless it clashes within that entity.
	 */
	public String getOneUpperCaseAndDeleteGysbs(String entityid,String fieldKey) {
		String autoDeleteGysbs = getAutoDeleteGysbs(entityid,fieldKey);
		return autoDeleteGysbs.toUpperCase();
	}
	
	private void putColumnMeta(String entryId) {
		// The columns list is stored as is; a null list leaves getEntryDetailName on display
		// names.
		if (isDetailName) {
			Map<String, Object> entryRuntimeMeta = OutMetaExcelHelper.getEntryRuntimeMeta(this.entityid, entryId);
			List<Map<String,Object>> columnMeta = (List<Map<String, Object>>) entryRuntimeMeta.get("columns");
			columnMetaMap.put(entryId, columnMeta);
		}
	}
	
	
	/**
	 * @Description：获取 entry 的列表显示的字段名称
	 * @param property
	 * @param entryId entryID
	 */
	private String getEntryDetailName(DynamicProperty property, String entryId) {
		// Falls back to the display name when isDetailName is off or the entry has no cached
		// columns; a field missing from the columns gets the hidden-field marker.
		List<Map<String, Object>> columnMeta = columnMetaMap.get(entryId);
		// A field without a display name is named null, as on the header.
		String displayName = property.getDisplayName() == null ? null : property.getDisplayName().getLocaleValue();
		if(isDetailName && columnMeta != null) {
			StringBuffer entryName = findEntryName(columnMeta,property.getName());
			return entryName == null ? displayName+" ,(界面隐藏字段)" : entryName.toString();
		}else {
			return displayName;
		}
	}


	/**
	 * @param fieldKey 字段标识
	 */
	private StringBuffer findEntryName(List<Map<String, Object>> columnMeta, String fieldKey) {
		// Depth-first search of the column tree. A level's label is its header's zh_CN text, or **
		// without a header; a direct match returns that label, and a match under children returns
		// parent -- child, such as Amount -- Tax. Null means no column has the key as dataIndex.
		for (Map<String, Object> columnMap : columnMeta) {//columns的第1级别
			String dataIndex = (String) columnMap.get("dataIndex");
			List<Map<String, Object>> childrenMap = (List<Map<String, Object>>) columnMap.get("children");
			Map<String, Object> header = (Map<String, Object>) columnMap.get("header");
			StringBuffer cName = new StringBuffer("**");
			if (header != null) {//获取当前层级的名称
				cName = new StringBuffer(((String) header.get("zh_CN")));
			}
			if (StringUtils.equals(fieldKey, dataIndex)) { //与property 字段匹配
				return cName;
			} else if (childrenMap != null) {//存在 子集 children
				StringBuffer entryName = findEntryName(childrenMap, fieldKey);//递归
				if (entryName != null) {
					return cName.append(" -- ").append(entryName);
				}
			}
		}
		return null;

	}
	/**
	 * @Description：拼接名称字段
	 * @param fieldName
	 * @return
	 */
	public static String convertStringName(String fieldName) {
		// Splits on underscores and capitalises each piece, so bill_no gives BillNo. Each piece
		// must be non-empty, since a leading or doubled underscore yields an empty piece that
		// substring(0, 1) cannot take; split drops trailing empty pieces.
		String[] spiltStrArr = fieldName.split("_");
		StringBuffer infoname = new StringBuffer();
		for (int i = 0; i < spiltStrArr.length; i++) {
			String spiltStr = spiltStrArr[i];
			String firstStr = spiltStr.substring(0, 1).toUpperCase();
			if (spiltStr.length() > 1) {
				firstStr = firstStr + spiltStr.substring(1);
			}
			infoname.append(firstStr);
		}
		return infoname.toString();
	}


	
}
