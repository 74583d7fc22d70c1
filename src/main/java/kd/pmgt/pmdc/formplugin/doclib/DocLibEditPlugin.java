/*
 * Narrows the lookup lists of three base-data fields on a document-library bill and keeps values
 * that depend on them in step. registerListener attaches the plugin to the before-lookup event of
 * the authorized user, authorized organization and creating organization controls. beforeF7Select
 * then adds filters to each list's query, so only allowed users, organizations or departments are
 * offered, and users or organizations already chosen in the entry rows are hidden. propertyChanged
 * fills each row's user department from the chosen user, and afterBindData sets a default creating
 * organization on new bills.
 */
package kd.pmgt.pmdc.formplugin.doclib;

import java.util.EventObject;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.pmgt.pmbs.business.helper.UserOrgRangeHelper;
import kd.pmgt.pmbs.common.utils.ProjectPermissionHelper;
import kd.pmgt.pmdc.formplugin.base.AbstractPmdcBillPlugin;

public class DocLibEditPlugin  extends AbstractPmdcBillPlugin {
    @Override
    public void registerListener(EventObject e) {
        // Each control is null-checked before the listener is added, so a form without one of
        // these keys is skipped instead of failing.
        BasedataEdit authorizedPersonName = this.getView().getControl("authuserid");
        if(authorizedPersonName != null){
            authorizedPersonName.addBeforeF7SelectListener(this);
        }

        BasedataEdit authorizedOrgNo = this.getView().getControl("authorgid");
        if(authorizedOrgNo != null){
            authorizedOrgNo.addBeforeF7SelectListener(this);
        }

        BasedataEdit createorg = this.getView().getControl("createorg");
        if(createorg != null){
            createorg.addBeforeF7SelectListener(this);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propertyName = e.getProperty().getName();
        // Every entry of the change set is read, so a batch change across several rows
        // updates the department of each row.
        for (ChangeData changeData : e.getChangeSet()) {
            Object newValue = changeData.getNewValue();
            Object oldValue = changeData.getOldValue();
            int rowIndex = changeData.getRowIndex();
            // Only authuserid is handled; changes to any other property leave the model untouched
            // here.
            switch (propertyName) {
                case "authuserid":
                    if (newValue != null) {
                        DynamicObject authorizedPersonName = (DynamicObject) newValue;
                        // The selected user's main organization becomes that row's department, so
                        // picking a user in row 2 sets authuserdep in row 2 only.
                        Long orgId = UserServiceHelper.getUserMainOrgId((Long) authorizedPersonName.getPkValue());
                        getModel().setValue("authuserdep", orgId, rowIndex);
                    } else {
                        // Clearing the user also clears its department, so a row never keeps a
                        // department from an earlier choice.
                        getModel().setValue("authuserdep", null, rowIndex);
                    }
                    break;
                default:
                    break;
            }
        }

    }
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // The default applies only when the bill is being added; an existing bill opened for
        // editing or viewing keeps its stored creating organization.
        if (OperationStatus.ADDNEW.equals(formShowParameter.getStatus())) {
            long userMainOrgId = UserServiceHelper.getUserMainOrgId(RequestContext.get().getCurrUserId());
            this.getModel().setValue("createorg", userMainOrgId);
        }
    }
    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String key = e.getProperty().getName();
        ListShowParameter param = (ListShowParameter) e.getFormShowParameter();
        switch (key) {
            case "authuserid":
                // Filters are added to the list's own filter list, so they combine with any
                // filters the list already carries.
                List<QFilter> qFilterList = param.getListFilterParameter().getQFilters();
                long currUserId = RequestContext.get().getCurrUserId();
                QFilter userOrgFilter = UserOrgRangeHelper.loadUserOrgRanges(currUserId, Long.valueOf(0));
                qFilterList.add(userOrgFilter);
                DynamicObjectCollection userEntryCol = this.getModel().getEntryEntity("authuserentry");
                if (userEntryCol.size() > 0) {
                    // Collects the ids of users already in authuserentry and skips blank rows. For
                    // example, rows holding users 101 and 102 plus one empty row give {101, 102},
                    // which are then excluded so the same user cannot be picked twice.
                    Set<Long> selectUsers = userEntryCol.stream().filter(it->null != it.getDynamicObject("authuserid"))
                            .map(it -> Long.parseLong(it.getDynamicObject("authuserid").getPkValue().toString())).collect(Collectors.toSet());
                    // If every row is blank the set is empty and no exclusion filter is added.
                    if (selectUsers.size() > 0) {
                        qFilterList.add(new QFilter("id", "not in", selectUsers));
                    }
                }
                break;
            case "authorgid":
                List<QFilter> orgFilterList = param.getListFilterParameter().getQFilters();
                // Limits the organizations to those the current user has permission on for this
                // app and the document-library entity.
                QFilter hasPermissionOrgFilter = ProjectPermissionHelper.loadHasPermissionOrgByPattern("15", String.valueOf(RequestContext.get().getCurrUserId()), this.getView().getFormShowParameter().getAppId(),
                        "pmdc_doclibname","47150e89000000ac");
                orgFilterList.add(hasPermissionOrgFilter);
                DynamicObjectCollection orgEntryCol = this.getModel().getEntryEntity("authorizedorgentry");
                if (orgEntryCol.size() > 0) {
                    // Same de-duplication as for users, applied to the organizations already in
                    // authorizedorgentry.
                    Set<Long> selectOrgs = orgEntryCol.stream().filter(it->null != it.getDynamicObject("authorgid"))
                            .map(it -> Long.parseLong(it.getDynamicObject("authorgid").getPkValue().toString())).collect(Collectors.toSet());
                    if (selectOrgs.size() > 0) {
                        orgFilterList.add(new QFilter("id", "not in", selectOrgs));
                    }
                }
                break;
            case "createorg":
                List<QFilter> createOrgFilterList = param.getListFilterParameter().getQFilters();
                long creatorId = RequestContext.get().getCurrUserId();
                List<Long> userDepartment = UserServiceHelper.getUserDepartment(creatorId, false);
                // The creating organization may only be chosen from the current user's own
                // departments.
                QFilter orgFilter = new QFilter("id", "in", userDepartment);
                createOrgFilterList.add(orgFilter);
                break;
            default:
                break;
        }
    }

}
