/*
 * Response action that sends a server file as a plain-text UTF-8 download with non-cacheable
 * headers.
 */
package jetbrains.youtrack.mailbox.persistent;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServletResponse;

import jetbrains.mps.webr.runtime.cache.CacheControlUtil;

import org.apache.commons.io.IOUtils;

import webr.framework.runtime.response.ResponseAction;

/**
 * Mailbox log export.
 */
public class LogExport {
    public static abstract class ResponseAxion implements ResponseAction {
        private String fileName;

        public ResponseAxion(String fileName) {
            this.fileName = fileName;
        }

        protected abstract void process(PrintWriter writer) throws IOException;

        public void doAction(HttpServletResponse res) throws IOException {
            res.setContentType("text/plain");
            res.setCharacterEncoding(StandardCharsets.UTF_8.toString());
            CacheControlUtil.setNonCacheableHeaders(res);
            // The download is always named mailbox.log, whatever the fileName path is.
            res.setHeader("Content-Disposition", "attachment;filename=\"mailbox.log\"");
            // try-with-resources closes the input stream. A missing file throws
            // FileNotFoundException, an IOException, out of doAction.
            try (FileInputStream in = new FileInputStream(fileName)) {
                IOUtils.copy(in, res.getOutputStream());
            }
        }
    }
}
