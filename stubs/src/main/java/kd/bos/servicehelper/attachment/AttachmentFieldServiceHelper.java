// Stand-in for the platform (kd.bos): attachments (bd_attachment records: bill entity, bill pk, name, path, uploader, time).
package kd.bos.servicehelper.attachment;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.AttachmentDto;

public class AttachmentFieldServiceHelper {
    public static AttachmentDto getAttachmentInfoByAttPk(Object pk) {
        DynamicObject attachment = ORM.create().loadReference("bd_attachment", pk);
        return attachment == null ? null : new AttachmentDto(attachment.getString("path"), attachment.getString("name"));
    }
}
