package kd.pmgt.pmdc.business.doclib;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 资料条目服务
 */
public class DocItemService {

    /**
     * Makes the document items of the bills of the given bill directories.
     */
    public void updateDocItem(List<DynamicObject> directories) {
    }
}
