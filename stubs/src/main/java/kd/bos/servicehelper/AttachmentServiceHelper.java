/* Stand-in for the host platform: the attachment service; a one-time URL wraps the file's URL for the form. */
package kd.bos.servicehelper;

import kd.bos.attachment.DisposableUrlParam;

public class AttachmentServiceHelper {
    public static String genCustomAttachUrl(DisposableUrlParam param) {
        return "attachment/download.do?formId=" + param.getFormId() + "&path=" + param.getUrl();
    }
}
