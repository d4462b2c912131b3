/* Stand-in for the host platform: the attachment file service; an uploaded file's url is its path on this machine. */
package kd.bos.fileservice;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;

public class FileServiceFactory {
    public static FileService getAttachmentFileService() {
        return url -> {
            try {
                return new FileInputStream(url);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        };
    }
}
