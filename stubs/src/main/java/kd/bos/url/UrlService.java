// Stand-in for the platform (kd.bos): the download URL of an attachment path.
package kd.bos.url;

public class UrlService {
    public static String getAttachmentDownloadUrl(String path) {
        return "/attachment/download.do?path=" + path;
    }
}
