/*
 * Edit form logic for a document application whose entry rows each link a document directory, an
 * attachment and a file number. When a temp-saved bill opens with a directory primary key in its
 * custom params, it adds one entry for that directory, numbered by the pmdc_fileno code rule. The
 * same code rule renumbers a row whenever its directory changes, and file numbers are checked for
 * duplicates across rows. The directory lookup is limited to enabled directories, and its choice
 * comes back through closedCallBack. After submit, unsubmit, unaudit or audit, the pmdc_docitem
 * records that share the entry row ids are loaded, stamped with status and attachment data, and
 * saved.
 */
package kd.pmgt.pmdc.formplugin.docapply;

import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleDynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentDto;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.attachment.AttachmentFieldServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.pmgt.pmbs.common.enums.EnableEnum;
import kd.pmgt.pmbs.common.enums.StatusEnum;
import kd.pmgt.pmdc.business.directory.DirectoryService;
import kd.pmgt.pmdc.formplugin.base.AbstractPmdcBillPlugin;

import org.jetbrains.annotations.NotNull;

/**
 * @Description 资料申请编辑页
 */
public class DocApplyEditPlugin extends AbstractPmdcBillPlugin implements BeforeF7SelectListener {

    private static final Log logger = LogFactory.getLog(DocApplyEditPlugin.class);

    /**
     * Number of a library whose directories are left out of the lookup list when it opens through
     * getLookUpList.
     */
    private static final String ORIGINAL_DOC_LIB_NUMBER = "originaldoclib";

    /**
     * Provides the set of library ids the current user may use, for filtering the directory
     * lookup.
     */
    private DirectoryService directoryService = new DirectoryService();

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit docDir = this.getControl("docdirectory");
        if (docDir != null) {
            docDir.addBeforeF7SelectListener(this);
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        String billStatus = (String) this.getModel().getValue("billstatus");

        // Only temp-saved bills get a default date and the preset entry; bills in any other status
        // open as stored.
        if (StatusEnum.TEMPSAVE.getValue().equals(billStatus)) {
            if (this.getModel().getValue("date") == null) {
                getModel().setValue("date", new Date());
            }
            Map<String, Object> customMap = getView().getFormShowParameter().getCustomParams();
            // The opener must pass the primary key as text, for example "123", which is parsed to
            // 123L; a missing or empty value skips the preset row.
            String docDirectoryPk = (String) customMap.get("docdirectorypk");
            if (StringUtils.isEmpty(docDirectoryPk)){
                return;
            }
            DynamicObject docDirectory = BusinessDataServiceHelper.loadSingle(Long.parseLong(docDirectoryPk), "pmdc_docdirectory");

            DynamicObjectCollection docApplyEntries = this.getModel().getEntryEntity("entryentity");
            DynamicObjectType entryDT = docApplyEntries.getDynamicObjectType();
            // The entry is built from the collection's own type so that it carries the entry
            // fields, and it is appended after any existing rows.
            DynamicObject entry = new DynamicObject(entryDT);
            entry.set("docdirectory",docDirectory);

            String formId = "pmdc_fileno";
            // A transient pmdc_fileno object holding the library and directory gives the code rule
            // the values its number may depend on, scoped to the current org id.
            DynamicObject goal = new DynamicObject(EntityMetadataCache.getDataEntityType(formId));
            goal.set("doclibname", docDirectory.getDynamicObject("doclibname"));
            goal.set("docdirectory", docDirectory);

            boolean isExistCodeRule = CodeRuleServiceHelper.isExist(formId, goal, String.valueOf(RequestContext.get().getOrgId()));
            // If no code rule exists, or the rule returns null, the new row's file number stays
            // empty.
            if (isExistCodeRule) {
                String billNo = CodeRuleServiceHelper.getNumber(formId, goal, String.valueOf(RequestContext.get().getOrgId()));
                if (billNo != null) {
                    entry.set("fileno", billNo);
                }
            }
            docApplyEntries.add(entry);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        // Only the first change in the set is read, so rowIndex refers to that single edited row.
        ChangeData changeData = e.getChangeSet()[0];
        Object newValue = changeData.getNewValue();
        Object oldValue = changeData.getOldValue();
        int rowIndex = changeData.getRowIndex();
        switch (name) {
            case "attachment":
                MulBasedataDynamicObjectCollection attachments = (MulBasedataDynamicObjectCollection) newValue;
                // bdattachment mirrors the attachment field only at the edges: one file copies its
                // id, no files clear it, and two or more leave the previous value.
                if (attachments.size() == 1) {
                    Object attachmentId = attachments.get(0).get("fbasedataid_id");
                    this.getModel().setValue("bdattachment", attachmentId, rowIndex);
                }
                if (attachments.isEmpty()) {
                    this.getModel().setValue("bdattachment", null, rowIndex);
                }
                break;
            case "docdirectory"://资料目录
                DynamicObject docDirectory = (DynamicObject) newValue;
                // Clearing the directory keeps whatever file number the row already has.
                if (newValue == null) {
                    return;
                }
                String formId = "pmdc_fileno";
                DynamicObject goal = new DynamicObject(EntityMetadataCache.getDataEntityType(formId));
                goal.set("doclibname", docDirectory.getDynamicObject("doclibname"));
                goal.set("docdirectory", docDirectory);

                boolean isExistCodeRule = CodeRuleServiceHelper.isExist(formId, goal, String.valueOf(RequestContext.get().getOrgId()));
                if (isExistCodeRule) {
                    // The generated number overwrites any number already typed in that row, and
                    // updateView refreshes only that row's cell.
                    String billNo = CodeRuleServiceHelper.getNumber(formId, goal, String.valueOf(RequestContext.get().getOrgId()));
                    if (billNo != null) {
                        getModel().setValue("fileno",billNo, rowIndex);
                        getView().updateView("fileno",rowIndex);
                    }
                }
                break;
            case "fileno"://档案号
                if (newValue == null) {
                    return;
                }
                if ( StringUtils.isEmpty(newValue.toString())){
                    return;
                }
                // fileno is multilingual, so the old and new values arrive as per-locale rows and
                // are converted to LocaleString before comparison.
                LocaleString newLocale = getLocaleString((LocaleDynamicObjectCollection) newValue,"fileno");
                LocaleString oldLocale = getLocaleString((LocaleDynamicObjectCollection)oldValue,"fileno");
                if (StringUtils.isBlank(newLocale.getLocaleValue())){
                    return;
                }
                DynamicObjectCollection docItems = this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
                // Each other row's number in the current locale is compared with the new one; on a
                // match the user is warned and the row reverts to its old value. For example,
                // typing A-01 in row 2 while row 0 holds A-01 restores row 2's previous number.
                for (int i = 0; i < docItems.size(); i++) {
                    if (i != rowIndex) {
                        if (newLocale.getLocaleValue().equals(docItems.get(i).getLocaleString("fileno").getLocaleValue())){
                            getView().showTipNotification(ResManager.loadKDString("该档案号存在重复，请重新填写。","DocApplyEditPlugin_0","pmgt-pmdc-formplugin",new Object[0]));
                            getModel().setValue("fileno",oldLocale,rowIndex);
                        }

                    }

                }
                break;
            default:
                break;
        }

    }

    @NotNull
    private LocaleString getLocaleString(LocaleDynamicObjectCollection localeValues,String fieldName) {
        // Builds a map from locale id to text; for example, rows (zh_CN, "A") and (en_US, "B")
        // give a LocaleString holding both, and a later row with the same locale id overwrites an
        // earlier one.
        Map<String, String> nameMap = new HashMap<>(16);
        for (DynamicObject dyn : localeValues) {
            nameMap.put(dyn.getString("localeid"), dyn.getString(fieldName));
        }
        return LocaleString.fromMap(nameMap);
    }


    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        switch (operateKey) {
            case "submit":
            case "unsubmit":
            case "unaudit":
                // The items take the bill's new status and are saved before the entry flags are
                // reset below.
                DynamicObject[] docItems = setDocItemStatus();
                SaveServiceHelper.update(docItems);

                // 重置docitemenable
                DynamicObjectCollection docApplyEntries = this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
                // Each entry's docitemenable is set to enabled only in the form model and the grid
                // is refreshed; the update above does not save this flag.
                for (DynamicObject docApplyEntry : docApplyEntries) {
                    docApplyEntry.set("docitemenable", EnableEnum.ENABLE.getValue());
                }
                getView().updateView("entryentity");
                break;
            case "audit":
                // On audit, each item also takes the resource path and file name of its row's
                // first attachment, replacing the name set by setDocItemStatus; rows without
                // attachments keep that name.
                docItems = setDocItemStatus();

                DynamicObjectCollection docItemCollection = this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
                for (DynamicObject docItemEntry : docItemCollection) {
                    MulBasedataDynamicObjectCollection att = (MulBasedataDynamicObjectCollection) docItemEntry.get("attachment");
                    if (att.isEmpty()) {
                        continue;
                    }
                    AttachmentDto attachmentInfoByAttPk = AttachmentFieldServiceHelper.getAttachmentInfoByAttPk(att.get(0).get("fbasedataId_id"));
                    // Entry rows and docitem records share primary keys, so items are matched by
                    // comparing the ids as strings.
                    DynamicObject docItem = Arrays.stream(docItems).filter(it -> it.getPkValue().toString().equals(docItemEntry.getPkValue().toString())).findFirst().orElse(null);
                    if (docItem != null) {
                        docItem.set("resourcepath", attachmentInfoByAttPk.getResourcePath());
                        docItem.set("number",attachmentInfoByAttPk.getFilename());
                        docItem.set("name",attachmentInfoByAttPk.getFilename());
                    }
                }
                SaveServiceHelper.update(docItems);
                break;
            default:
                break;
        }
    }

    /**
     * Loads the pmdc_docitem records whose ids equal the entry row ids. For each match it sets
     * number and name from the first attachment's name, the current time, the bill status, source
     * type 2 and this form's id as the source bill. Nothing is saved here; callers save the
     * returned array.
     */
    @NotNull
    private DynamicObject[] setDocItemStatus() {
        Object billStatus = this.getModel().getValue("billstatus");

        // 关联资料条目
        DynamicObjectCollection docItemCollection = this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
        // Collecting the ids into a set means a repeated key is queried only once.
        QFilter pkFilter = new QFilter("id", QCP.in, docItemCollection.stream().map(DataEntityBase::getPkValue).collect(Collectors.toSet()));
        DynamicObject[] docItems = BusinessDataServiceHelper.load("pmdc_docitem", "id, number, name, status, enable, doctype, resourcepath, sourcebill, createtime", new QFilter[]{pkFilter});
        for (DynamicObject docItem : docItems) {
            DynamicObject docItemEntry = docItemCollection.stream().filter(it -> it.getPkValue().toString().equals(docItem.getPkValue().toString())).findFirst().orElse(null);
            if (docItemEntry != null) {
                MulBasedataDynamicObjectCollection att = (MulBasedataDynamicObjectCollection) docItemEntry.get("attachment");
                if (!att.isEmpty()) {
                    ILocaleString attName = ((DynamicObject) att.get(0).get("fbasedataid")).getLocaleString("name");
                    docItem.set("number", attName);
                    docItem.set("name", attName);
                }
                docItem.set("createtime", new Date());
                // The status is copied from billstatus, read once before the loop, so every item
                // gets the same value.
                docItem.set("status", billStatus);
//                来源类型 0线下导入 1采集 2筛选申请
                docItem.set("doctype", 2);
                docItem.set("sourcebill", this.getView().getFormShowParameter().getFormId());
            }
        }
        return docItems;
    }


    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        super.beforeF7Select(event);
        String key = event.getProperty().getName();
        switch (key) {
            case "docdirectory":
                ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
                CloseCallBack callBack = new CloseCallBack(this, "docdirectory");
                // chooseSource and viewStatus are passed as custom params for the list form to
                // read.
                showParameter.setCustomParam("chooseSource", "collect");
                // 增加启用过滤
                showParameter.getListFilterParameter().getQFilters().add(new QFilter("enable", QCP.equals, EnableEnum.ENABLE.getValue()));

                showParameter.setCustomParam("viewStatus", OperationStatus.VIEW);
                // Only the lookup-list path gets these extra filters: leaf directories of
                // authorized libraries other than the original library. The enabled filter applies
                // in every case.
                if ("getLookUpList".equals(event.getSourceMethod())) {
                    Set<Object> authorizedDocLibNameList = this.directoryService.getAuthorizedDocLibNameList();
                    showParameter.getListFilterParameter().getQFilters().add(new QFilter("doclibname", QCP.in, authorizedDocLibNameList));
                    showParameter.getListFilterParameter().getQFilters().add(new QFilter("doclibname.number", QCP.not_equals, ORIGINAL_DOC_LIB_NUMBER));
                    showParameter.getListFilterParameter().getQFilters().add(new QFilter("isleaf", QCP.equals, "1"));
                }
                // 资料目录单选
                showParameter.setMultiSelect(false);
                // Single selection plus this callback send the one chosen directory to
                // closedCallBack under action "docdirectory".
                showParameter.setCloseCallBack(callBack);
                break;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        String actionId = event.getActionId();
        if ("docdirectory".equalsIgnoreCase(actionId)) {
            // The list is expected to return a map whose "parent" entry holds the chosen
            // directory; a null or empty map, or a missing entry, leaves the row unchanged.
            Map<String, DynamicObject> returnData = (Map<String, DynamicObject>) event.getReturnData();
            if (returnData == null || returnData.size() == 0) {
                return;
            }
            DynamicObject docDir = returnData.get("parent");
            if (docDir == null) {
                return;
            }
            // The directory goes to the entry's current row, the same row whose propertyChanged
            // branch then fills the file number.
            int rowIndex = this.getModel().getEntryCurrentRowIndex("entryentity");
            this.getModel().setValue("docdirectory", docDir, rowIndex);
        }
    }
}
