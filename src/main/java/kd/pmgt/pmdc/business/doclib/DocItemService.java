package kd.pmgt.pmdc.business.doclib;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IMetadata;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.pmgt.pmbs.common.enums.EnableEnum;
import kd.pmgt.pmbs.common.enums.StatusEnum;

/**
 * 资料条目服务
 */
public class DocItemService {

    private static final String DOC_TYPE_COLLECT = "1"; // 来源类型 0线下导入 1采集 2筛选申请

    /**
     * Makes the document items of the bills of the given bill directories. A bill directory's number is
     * the form id of its bills. Each attachment of each available bill (one that passes the directory's
     * saved filter, or else has the checked status in its status field) gets one enabled, checked doc
     * item in that directory; an item that is already there is kept and brought up to date, so calling
     * this again makes no duplicates.
     *
     * @param directories the bill directories (pmdc_originaldoclibdir)
     */
    public void updateDocItem(List<DynamicObject> directories) {
        List<DynamicObject> docItems = new ArrayList<>();
        for (DynamicObject node : directories) {
            // The node data of the tree may hold only some fields, so the directory is read again.
            DynamicObject directory = BusinessDataServiceHelper.loadSingle(node.getPkValue(), "pmdc_originaldoclibdir");
            if (directory == null || StringUtils.isEmpty(directory.getString("number"))) {
                continue;
            }
            String formId = directory.getString("number");
            MainEntityType dt = MetadataServiceHelper.getDataEntityType(formId);
            QFilter billEffectiveFilter = getBillEffectiveFilter(dt, directory);
            // Without a saved filter and without a status field no bill can be told to be available.
            if (billEffectiveFilter == null) {
                continue;
            }
            DynamicObject[] bills = BusinessDataServiceHelper.load(formId, "id", new QFilter[]{billEffectiveFilter});
            if (bills.length == 0) {
                continue;
            }
            Map<String, DynamicObject> billMap = new HashMap<>();
            for (DynamicObject bill : bills) {
                billMap.put(bill.getPkValue().toString(), bill);
            }
            QFilter entityFilter = new QFilter("billentity", "=", formId);
            QFilter billPkFilter = new QFilter("billpk", "in", billMap.keySet());
            DynamicObject[] attachments = BusinessDataServiceHelper.load("bd_attachment", "id, name, path, billentity, billpk, uploader, uploadtime", new QFilter[]{entityFilter, billPkFilter});
            // The items this directory already has, by bill and file path.
            QFilter groupFilter = new QFilter("group", "=", directory.getPkValue());
            QFilter sourceBillFilter = new QFilter("sourcebill", "=", formId);
            DynamicObject[] existItems = BusinessDataServiceHelper.load("pmdc_docitem", "id, billdataid, resourcepath", new QFilter[]{groupFilter, sourceBillFilter});
            Map<String, DynamicObject> existItemMap = new HashMap<>();
            for (DynamicObject existItem : existItems) {
                existItemMap.put(existItem.getString("billdataid") + "|" + existItem.getString("resourcepath"), existItem);
            }
            for (DynamicObject attachment : attachments) {
                DynamicObject bill = billMap.get(attachment.getString("billpk"));
                String key = attachment.getString("billpk") + "|" + attachment.getString("path");
                DynamicObject docItem = existItemMap.get(key);
                if (docItem == null) {
                    docItem = BusinessDataServiceHelper.newDynamicObject("pmdc_docitem");
                    docItem.set("createtime", new Date());
                    docItem.set("createorg", RequestContext.get().getOrgId());
                    existItemMap.put(key, docItem);
                }
                docItem.set("doctype", DOC_TYPE_COLLECT);
                docItem.set("group", directory);
                docItem.set("sourcebill", formId);
                docItem.set("billdataid", attachment.getString("billpk"));
                docItem.set("sourcebillno", getBillNo(bill, directory));
                docItem.set("number", attachment.getLocaleString("name").getLocaleValue());
                docItem.set("name", attachment.get("name"));
                docItem.set("resourcepath", attachment.getString("path"));
                docItem.set("uploadperson", attachment.get("uploader"));
                docItem.set("uploaddate", attachment.get("uploadtime"));
                docItem.set("status", StatusEnum.CHECKED.getValue());
                docItem.set("enable", EnableEnum.ENABLE.getValue());
                if (!docItems.contains(docItem)) {
                    docItems.add(docItem);
                }
            }
        }
        if (!docItems.isEmpty()) {
            SaveServiceHelper.save(docItems.toArray(new DynamicObject[0]));
        }
    }

    /**
     * The filter of the available bills: the directory's saved filter, or else the checked status in
     * the bill's status field (the same rule as the download check of the doc lib list).
     */
    private QFilter getBillEffectiveFilter(MainEntityType dt, DynamicObject directory) {
        String filterData = directory.getString("filterdata");
        if (StringUtils.isNotEmpty(filterData)) {
            FilterCondition filterCondition = SerializationUtils.fromJsonString(filterData, FilterCondition.class);
            FilterBuilder filterBuilder = new FilterBuilder(dt, filterCondition);
            filterBuilder.buildFilter();
            if (filterBuilder.getQFilter() != null) {
                return filterBuilder.getQFilter();
            }
        }
        String billStatusField = directory.getString("billstatusfield");
        if (StringUtils.isEmpty(billStatusField) && dt instanceof BillEntityType) {
            billStatusField = ((BillEntityType) dt).getBillStatus();
        }
        if (StringUtils.isEmpty(billStatusField)) {
            Set<String> fieldNames = dt.getProperties().stream().map(IMetadata::getName).collect(Collectors.toSet());
            billStatusField = fieldNames.contains("status") ? "status" : fieldNames.contains("billstatus") ? "billstatus" : null;
        }
        return billStatusField == null ? null : new QFilter(billStatusField, "=", StatusEnum.CHECKED.getValue());
    }

    /**
     * The bill number from the directory's bill-number field, or the bill's own billno.
     */
    private String getBillNo(DynamicObject bill, DynamicObject directory) {
        String billNoField = directory.getString("billnofield");
        if (StringUtils.isEmpty(billNoField)) {
            billNoField = "billno";
        }
        if (bill.getDynamicObjectType().getProperty(billNoField.split("\\.")[0]) == null) {
            return null;
        }
        return bill.getString(billNoField);
    }
}
