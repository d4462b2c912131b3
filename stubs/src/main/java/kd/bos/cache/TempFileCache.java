/*
 * Stand-in for the host platform: the temporary file cache. Saved files are kept in the run's
 * memory under the download URL handed back; a URL that names no saved file is read as a path
 * on disk (an uploaded file).
 */
package kd.bos.cache;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;

import kd.bos.host.Host;

public class TempFileCache {
    private static final String REGION = "tempfile";

    /** Stores the stream's bytes and returns the URL a client downloads them from. */
    public String saveAsUrl(String name, InputStream in, int timeoutSeconds) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            Map<String, Object> files = Host.cache(REGION);
            String url = "tempfile/download.do?id=" + (files.size() + 1) + "&name=" + name;
            files.put(url, out.toByteArray());
            return url;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The bytes behind a URL: a saved file, or else the file at that path. */
    public InputStream getInputStream(String url) {
        Object saved = Host.cache(REGION).get(url);
        if (saved != null) {
            return new ByteArrayInputStream((byte[]) saved);
        }
        try {
            return Files.newInputStream(Paths.get(url));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
