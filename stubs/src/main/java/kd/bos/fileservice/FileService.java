/* Stand-in for the host platform: reads an uploaded attachment by its url. */
package kd.bos.fileservice;

import java.io.InputStream;

public interface FileService {
    InputStream getInputStream(String url);
}
