// Stand-in for the platform (kd.bos): the file info of an attachment.
package kd.bos.servicehelper;

public class AttachmentDto {
    private final String resourcePath;
    private final String filename;

    public AttachmentDto(String resourcePath, String filename) {
        this.resourcePath = resourcePath;
        this.filename = filename;
    }

    public String getResourcePath() {
        return resourcePath;
    }

    public String getFilename() {
        return filename;
    }
}
