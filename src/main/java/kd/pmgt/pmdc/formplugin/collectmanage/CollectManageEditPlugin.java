/*
 * Drives the edit form of an archiving bill whose "collectentry" rows each link a document item to
 * a target directory and an archive number. Opening is refused when the user has no organization
 * under the archive-directory permission, and a temporarily saved bill is pre-filled from
 * document-item keys passed by the caller. Directory pickers can be opened from a row's "group"
 * field or from the batch-set button. Both exclude document libraries already used by rows of the
 * same document item, and both return through the shared ModifyEntry_ActionID callback, which
 * writes the chosen directory into the selected grid rows. A directory change then regenerates
 * that row's archive number through the code rule, and edits to the number are checked for
 * duplicates across rows.
 */
package kd.pmgt.pmdc.formplugin.collectmanage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleDynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.pmgt.pmbs.common.enums.EnableEnum;
import kd.pmgt.pmbs.common.enums.StatusEnum;
import kd.pmgt.pmbs.common.utils.ProjectPermissionHelper;
import kd.pmgt.pmdc.business.directory.DirectoryService;
import kd.pmgt.pmdc.formplugin.base.AbstractPmdcBillPlugin;

import org.apache.commons.collections4.CollectionUtils;
import org.jetbrains.annotations.NotNull;

/**
 * 文档归档管理单据编辑插件
 * 
 */
public class CollectManageEditPlugin extends AbstractPmdcBillPlugin implements BeforeF7SelectListener, HyperLinkClickListener {

	private static final Log logger = LogFactory.getLog(CollectManageEditPlugin.class);

	/**
	 * 原始文档库 number
	 */
	private static final String ORIGINAL_DOC_LIB_NUMBER = "originaldoclib";

	/**
	 * Action id shared by the row-level F7 in beforeF7Select and the batch-set picker, so
	 * closedCallBack applies the result of either one the same way; it is matched
	 * case-insensitively there.
	 */
	private static final String ModifyEntry_ActionID = "modifycatalog_entry";

	/**
	 * 批量新增按钮标识
	 */
	private static final String KEY_ADDROW = "addrow";

	/**
	 * Operation key of the button that assigns one directory to all selected archive rows at once.
	 */
	private static final String KEY_BATCHSETCOLLECT = "batchsetcollect";

	/**
	 * Per-instance service, used only to fetch the document libraries the user may archive into
	 * when the directory F7 opens as a drop-down.
	 */
	private DirectoryService directoryService = new DirectoryService();

	/**
	 * Runs before the form is built, so a cancelled open never reaches binding or F7 handling;
	 * CollectionUtils.isEmpty treats a null organization list the same as an empty one.
	 */
	@Override
	public void preOpenForm(PreOpenFormEventArgs e) {
		super.preOpenForm(e);

		// 1.查询有资料管理员权限的组织
		List<Long> allPermOrgsByPermItem = ProjectPermissionHelper.getAllPermOrgsByPermItem("15",
				String.valueOf(UserServiceHelper.getCurrentUserId()), "pmdc", "pmdc_originaldoclibdir",
				"47156aff000000ac");
		// 2.不存在资料管理员权限的组织时,拒绝进入修改页面
		if (CollectionUtils.isEmpty(allPermOrgsByPermItem)) {
			e.setCancelMessage(ResManager.loadKDString("非资料管理员，无法归档。", "CollectManageEditPlugin_2",
					"pmgt-pmdc-formplugin", new Object[0]));
			e.setCancel(true);
		}

	}

	/**
	 * The null checks let this plugin sit on layouts without the directory field or the grid;
	 * without these listeners beforeF7Select and hyperLinkClick are never called.
	 */
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// 监听文档目录字段
		BasedataEdit docDir = this.getControl("group");
		if (docDir != null) {
			docDir.addBeforeF7SelectListener(this);
		}
		// 监听归档记录源单编号
		EntryGrid collectEntryGrid = this.getControl("collectentry");
		if (collectEntryGrid != null) {
			collectEntryGrid.addHyperClickListener(this);
		}
	}

	@Override
	public void beforeBindData(EventObject e) {
		// 如果存在文档明细选择,则自动添加
		String billStatus = (String) getModel().getValue("billstatus");
		// Only a temporarily saved bill is pre-filled, so opening a bill in any other status does
		// not append the passed document items again; the business date defaults to now only when
		// it is still empty.
		if (StatusEnum.TEMPSAVE.getValue().equals(billStatus)) {
			this.fillCollectEntryFromDocItem();
			if (this.getModel().getValue("businessdate") == null) {
				getModel().setValue("businessdate", new Date());
			}
		}
	}

	/**
	 * Reads the comma-separated primary keys in the docitempks custom parameter, e.g. "101,102"
	 * loads two document items and adds two rows; a missing or empty parameter adds nothing, and a
	 * piece that is not a number makes Long.parseLong throw.
	 */
	protected void fillCollectEntryFromDocItem() {
		Map<String, Object> customMap = this.getView().getFormShowParameter().getCustomParams();
		String docItemPks = (String) customMap.get("docitempks");
		if (docItemPks == null || docItemPks.length() == 0) {
			return;
		}
		String[] pks = docItemPks.split(",");
		DynamicObject[] docItems = BusinessDataServiceHelper.load(Arrays.stream(pks).map(Long::parseLong).toArray(),
				EntityMetadataCache.getDataEntityType("pmdc_docitem"));

		this.addEntryData(docItems);
	}

	/**
	 * 文档明细数据列表,添加到归档记录分录
	 * 
	 * @param docItems 文档明细数对象组
	 */
	protected void addEntryData(DynamicObject[] docItems) {
		// Rows are built from the entry collection's own type and appended straight to the model's
		// collection with no view refresh here; the caller runs in beforeBindData, before the grid
		// is drawn.
		DynamicObjectCollection collectEntry = this.getModel().getEntryEntity("collectentry");
		DynamicObjectType entryDT = collectEntry.getDynamicObjectType();
		for (DynamicObject docItem : docItems) {
			DynamicObject entry = new DynamicObject(entryDT);
			entry.set("docitem", docItem);
			collectEntry.add(entry);
		}
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent event) {
		super.beforeF7Select(event);
		String key = event.getProperty().getName();
		// Index of the entry row whose directory is being chosen, used below to find that row's
		// document item.
		int currentRow = event.getRow();
		switch (key) {
		case "group":
			ListShowParameter parameter = (ListShowParameter) event.getFormShowParameter();
			CloseCallBack callBack = new CloseCallBack(this, ModifyEntry_ActionID);
			parameter.setCloseCallBack(callBack);
			parameter.setCustomParam("viewStatus", OperationStatus.VIEW);
			// Single selection, because closedCallBack reads exactly one directory from the
			// "parent" key of the returned map.
			parameter.setMultiSelect(false);
			// 指定 doc-collect 按文档目录逻辑排除某些文档
			parameter.setCustomParam("chooseSource", "collect");
			// 加上只看启用的条件
			parameter.getListFilterParameter().getQFilters().add(new QFilter("enable", "=", EnableEnum.ENABLE.getValue()));
			// 如果是下拉列表,排除原始文档库的目录
			if ("getLookUpList".equals(event.getSourceMethod())) {
				// Only the drop-down lookup gets these library, leaf-level and authorized-library
				// filters; the full F7 list gets just the enable filter and the library exclusion
				// below.
				parameter.getListFilterParameter().getQFilters()
						.add(new QFilter("doclibname.number", "!=", ORIGINAL_DOC_LIB_NUMBER));
				// 只能选择最末级
				parameter.getListFilterParameter().getQFilters().add(new QFilter("isleaf", "=", "1"));

				// 限定可以选择的文档目录
				Set<Object> authorizedDocLibNameList = directoryService.getAuthorizedDocLibNameList();
				// Limits choices to libraries the user is authorized for; the set comes from the
				// directory service at each F7 open.
				parameter.getListFilterParameter().getQFilters()
						.add(new QFilter("doclibname", "in", authorizedDocLibNameList));
			}

			// 同一文档明细已选目录所属的文档库不能重复选择
			DynamicObjectCollection collectRecordEntries = getModel().getEntryEntity("collectentry");
			DynamicObject currentCollectRecord = collectRecordEntries.get(currentRow);
			// Gathers the library key of every row, this one included, that links the same
			// document item as the current row and already has a directory; e.g. the current row
			// and another row both on item 7, in libraries L1 and L2, give [L1, L2], so neither is
			// offered. If the current row has no document item the list is empty.
			List<Object> docLibNamePks = collectRecordEntries.stream()
					.filter(it -> it.getDynamicObject("docitem") != null)
					.filter(it -> currentCollectRecord.getDynamicObject("docitem") != null)
					.filter(it -> it.getDynamicObject("docitem").getPkValue().toString()
							.equals(currentCollectRecord.getDynamicObject("docitem").getPkValue().toString()))
					.filter(it -> it.getDynamicObject("group") != null)
					.map((it) -> it.getDynamicObject("group").getDynamicObject("doclibname").getPkValue())
					.collect(Collectors.toList());
			parameter.getListFilterParameter().getQFilters().
					add(new QFilter("doclibname.id", "not in",docLibNamePks));

			// 以模态框打开
			parameter.getOpenStyle().setShowType(ShowType.Modal);

			break;
		default:
			break;
		}

	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		// Neither branch cancels the operation; each only opens a picker whose result is handled
		// in closedCallBack.
		FormOperate operate = (FormOperate) args.getSource();
		String operateKey = operate.getOperateKey();
		switch (operateKey) {
		case KEY_ADDROW:
			// Multi-select document-item list (true); the chosen rows return under the
			// "pmdc_docitem" action, and closedCallBack appends one entry row per item.
			ListShowParameter parameter = ShowFormHelper.createShowListForm("pmdc_docitem", true, 3);
			parameter.setCustomParam("openby", "pmdc_collectmanage");
			parameter.getOpenStyle().setShowType(ShowType.Modal);

			StyleCss css = new StyleCss();
			css.setHeight("650");
			css.setWidth("1200");
			parameter.getOpenStyle().setInlineStyleCss(css);

			parameter.setCloseCallBack(new CloseCallBack(this, "pmdc_docitem"));
			this.getView().showForm(parameter);
			break;
		case KEY_BATCHSETCOLLECT:
			EntryGrid entryGrid = this.getView().getControl("collectentry");
			int[] selectRows = entryGrid.getSelectRows();
			// 1. 选项空的校验
			if (selectRows.length == 0) {
				this.getView().showTipNotification(ResManager.loadKDString("请先选中归档文档。", "CollectManageEditPlugin_0",
						"pmgt-pmdc-formplugin", new Object[0]));
				break;
			}

			// 2. 检索文档目录
			ListShowParameter listShowParameter = ShowFormHelper.createShowListForm("pmdc_docdirectory", false, 3);
			// Single-select directory list (false) that reuses the row F7's action id, so its
			// result reaches the selected rows through the same closedCallBack branch.
			CloseCallBack callBack = new CloseCallBack(this, ModifyEntry_ActionID);
			listShowParameter.setCloseCallBack(callBack);
			listShowParameter.getOpenStyle().setShowType(ShowType.Modal);

			// 3. 收集选中的归档记录
			List<DynamicObject> collectRecordEntries = new ArrayList<>(getModel().getEntryEntity("collectentry"));
			// collectRecordEntries is a new list, so removing the selected rows from it in step
			// 4.1 leaves the model's entry collection untouched; selected rows are picked by their
			// grid indices.
			List<DynamicObject> selectedData = new ArrayList<>(selectRows.length);
			for (int selectRow : selectRows) {
				selectedData.add(collectRecordEntries.get(selectRow));
			}

			// 4. 与已选文档`相同文档内不能有相同资料`冲突
			// 4.1 先从副本中移除已经选择的文档
			for (DynamicObject selectedDatum : selectedData) {
				collectRecordEntries.remove(selectedDatum);
			}
			// 4.2 收集其余记录中与选中记录同一文档明细已使用的文档库
			Set<Object> excludeDocLibName = new HashSet<>();
			// Only libraries used by unselected rows of the same document item are excluded,
			// because the selected rows will all be overwritten; e.g. selecting the item-7 row in
			// L1 while another item-7 row sits in L2 excludes only L2.
			for (DynamicObject selectedDatum : selectedData) {
				excludeDocLibName.addAll(collectRecordEntries.stream()
						.filter(it -> it.getDynamicObject("group") != null)
						.filter(it -> it.getDynamicObject("docitem") != null && selectedDatum.getDynamicObject("docitem") != null)
						.filter(it -> it.getDynamicObject("docitem").getPkValue().toString()
								.equals(selectedDatum.getDynamicObject("docitem").getPkValue().toString()))
						.map((it) -> it.getDynamicObject("group").getDynamicObject("doclibname").getPkValue())
						.collect(Collectors.toSet()));
			}
			listShowParameter.getListFilterParameter().getQFilters().
					add(new QFilter("doclibname.id", "not in",excludeDocLibName));
			// 指定 doc-collect 按文档目录逻辑排除某些文档
			listShowParameter.setCustomParam("chooseSource", "collect");
			this.getView().showForm(listShowParameter);

			break;
		default:
			break;
		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		String name = e.getProperty().getName();
		// Only the first entry of the change set is read, so the row index and the old and new
		// values all come from one changed row.
		ChangeData changeData = e.getChangeSet()[0];
		Object oldValue = changeData.getOldValue();
		Object newValue = changeData.getNewValue();
        int rowIndex= changeData.getRowIndex();
		switch (name){
			case "group":
				String formId = "pmdc_fileno";
				// A blank archive-number object carrying the library and directory is what the
				// code rule for pmdc_fileno reads to build the number, evaluated for the
				// organization of the current request.
				DynamicObject goal = new DynamicObject(EntityMetadataCache.getDataEntityType(formId));
				//判断设为空的情况,此情况下不走编码规则,将归档号置空
				if(newValue == null){
					getModel().setValue("fileno",null,rowIndex);
					getView().updateView("fileno", rowIndex);
					break;
				}
				DynamicObject docDirectory = (DynamicObject) newValue;
				goal.set("doclibname",docDirectory.getDynamicObject("doclibname"));
				goal.set("docdirectory",docDirectory);
				boolean isExistCodeRule = CodeRuleServiceHelper.isExist(formId, goal, String.valueOf(RequestContext.get().getOrgId()));
				// When no code rule exists or it yields null, the row keeps its previous archive
				// number.
				if (isExistCodeRule){
					String billNo = CodeRuleServiceHelper.getNumber(formId, goal, String.valueOf(RequestContext.get().getOrgId()));
					if (billNo != null){
						getModel().setValue("fileno", billNo, rowIndex);//赋值
						getView().updateView("fileno", rowIndex);
					}
				}
				break;
			case "fileno":
				// fileno is multilingual, so the old and new values arrive as locale collections
				// that getLocaleString turns into LocaleStrings before comparing.
				if (newValue == null || StringUtils.isEmpty(newValue.toString())){
					return;
				}
				LocaleString newLocale = this.getLocaleString((LocaleDynamicObjectCollection) newValue, "fileno");
				LocaleString oldLocale = this.getLocaleString((LocaleDynamicObjectCollection) oldValue, "fileno");

				if (StringUtils.isBlank(newLocale.getLocaleValue())){
				    return;
                }
				DynamicObjectCollection docItems = this.getModel().getDataEntity(true).getDynamicObjectCollection("collectentry");
				//需要处理一下多语言,当前只处理了当前语言
				for (int i=0; i<docItems.size(); i++){
					// Compares the new current-language value with every other row; on a match the
					// tip is shown and this row reverts to its old value, e.g. typing "A-01" on
					// row 2 while row 0 holds "A-01" restores row 2's previous number.
					if (i!=rowIndex &&
							newLocale.getLocaleValue().equals(docItems.get(i).getLocaleString("fileno").getLocaleValue())){
						this.getView().showTipNotification(ResManager.loadKDString("该档案号存在重复，请重新填写。", "CollectManageEditPlugin_1",
								"pmgt-pmdc-formplugin", new Object[0]));
						getModel().setValue("fileno", oldLocale, rowIndex);
					}
				}
            }
    }

    /**
     * After an unaudit, collectenable is set on the data entity rows directly rather than through
     * getModel().setValue, then the grid is refreshed so the change is shown; other operation keys
     * do nothing here.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
		String key = args.getOperateKey();
		switch (key){
			case "unaudit": {
				// 反审核后将归档记录重新置为启用
				DynamicObjectCollection collectEntities = this.getModel().getDataEntity(true)
						.getDynamicObjectCollection("collectentry");
				for(DynamicObject collectEntity : collectEntities){
					collectEntity.set("collectenable", EnableEnum.ENABLE.getValue());
				}
				this.getView().updateView("collectentry");
			}
		}
    }

    @NotNull
	private LocaleString getLocaleString(LocaleDynamicObjectCollection localeValues, String fieldName) {
		// Maps each row's localeid to its text, so a later row with the same locale id overwrites
		// an earlier one.
		Map<String,String> nameMap = new HashMap<>(16);
		for (DynamicObject dyn:localeValues) {
			nameMap.put(dyn.getString("localeid"),  dyn.getString(fieldName));
		}
		return LocaleString.fromMap(nameMap);
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent event) {
		String actionId = event.getActionId();
		if (ModifyEntry_ActionID.equalsIgnoreCase(actionId)) {// 重新定位目录分组的返回
			@SuppressWarnings("unchecked")
			Map<String, DynamicObject> returnData = (Map<String, DynamicObject>) event.getReturnData();
			if (returnData == null || returnData.size() == 0) {
				return;
			}
			// The directory is written to every currently selected grid row, not only the row that
			// opened the F7, and each write goes through the model so the group handling in
			// propertyChanged can assign that row's archive number.
			DynamicObject docDir = returnData.get("parent");
			if (docDir == null) {
				return;
			}
			EntryGrid entryGrid = this.getView().getControl("collectentry");
			for (int row : entryGrid.getSelectRows()) {
				this.getModel().setValue("group", docDir, row);
			}
		} else if ("pmdc_docitem".equalsIgnoreCase(actionId)) { // 文档明细台账选择返回
			// 获取返回的对象
			Object returnData = event.getReturnData();
			if (returnData == null) {
				return;
			}
			Object[] rowsPk = ((ListSelectedRowCollection) returnData).getPrimaryKeyValues();
			if (rowsPk.length < 1) { // 空选退出
				return;
			}
			// Unlike addEntryData, these rows are added after the form is shown, so the entry
			// cache and the grid are refreshed explicitly.
			DynamicObject[] docItems = BusinessDataServiceHelper.load(rowsPk,
					EntityMetadataCache.getDataEntityType("pmdc_docitem"));
			DynamicObjectCollection collectEntry = this.getModel().getEntryEntity("collectentry");
			for (DynamicObject docItem : docItems) {
				DynamicObject newEntry = collectEntry.addNew();
				newEntry.set("docitem", docItem);
			}
			this.getModel().updateEntryCache(collectEntry);
			this.getView().updateView("collectentry");
		}
	}

	/**
	 * 关闭时向父页面返回刷新标记
	 * 
	 * @param e
	 */
	@Override
	public void beforeClosed(BeforeClosedEvent e) {
		// Returns "refresh" to the parent on every close, whether or not anything was saved.
		getView().returnDataToParent("refresh");
	}

	/**
	 * 点击源单编号超链接,跳转到源单据
	 *
	 * @param hyperLinkClickEvent
	 */
	@Override
	public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
		// The source bill's form id comes from the primary key of the document item's sourcebill
		// reference and the record id from its billdataid; the bill opens read-only in a new main
		// tab, and a row with no document item ignores the click.
		String fieldName = hyperLinkClickEvent.getFieldName();

		if (StringUtils.equals("sourcebillno", fieldName)) {

			int rowIndex = hyperLinkClickEvent.getRowIndex();
			DynamicObject collectEntryObj = getModel().getEntryRowEntity("collectentry", rowIndex);
			DynamicObject docItem = collectEntryObj.getDynamicObject("docitem");
			if (docItem != null) {
				String sourceBillFormId = docItem.getDynamicObject("sourcebill").getPkValue().toString();
				String sourceBillDataId = docItem.getString("billdataid");
				BillShowParameter showParameter = new BillShowParameter();
				showParameter.setPkId(sourceBillDataId);
				// 设置源单据的表单标识
				showParameter.setFormId(sourceBillFormId);
				showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
				showParameter.setStatus(OperationStatus.VIEW);
				this.getView().showForm(showParameter);
			}
		}
	}
}
