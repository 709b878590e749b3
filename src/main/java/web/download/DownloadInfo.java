/*
 * Describes one file to download from a web page; the full constructor derives the local file name
 * from the response headers or the URL.
 */
package web.download;

import android.webkit.URLUtil;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DownloadInfo {


    public String url = "";

    public String fileName = "";

    public long fileSize = 0;

    public String userAgent = "";

    public String mimeType = "";

    public String contentDisposition = "";


    public DownloadInfo() {
    }

    public DownloadInfo(String url) {
        this.url = url;
    }

    public DownloadInfo(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
        this.url = url;
        this.mimeType = mimeType;
        this.contentDisposition = contentDisposition;
        this.fileSize = contentLength;
        this.userAgent = userAgent;
        this.fileName = resolveFileName(url, contentDisposition, mimeType);

    }


    // Prefers the name from Content-Disposition, then falls back to guessing from the URL.
    public final String resolveFileName(String url, String contentDisposition, String mimeType) {
        String filename = null;
        if (contentDisposition != null) {
            // An unquoted name ends at the next parameter's semicolon.
            Pattern pattern = Pattern.compile("filename=\"?([^\";]+)\"?");
            Matcher matcher = pattern.matcher(contentDisposition);
            if (matcher.find()) {
                // For attachment; filename="report 1.pdf" group 1 is report 1.pdf without the
                // quotes, and baseName then drops any path.
                filename = baseName(matcher.group(1));
            }
        }
        if (filename == null) {
            // Reached when there is no header, no filename parameter, or baseName rejected the
            // name; Android's guessFileName then derives a name from the URL and MIME type.
            filename = URLUtil.guessFileName(url, contentDisposition,
                    mimeType);
        }
        if (filename == null) {
            filename = "";
        }
        return filename;
    }

    /**
     * Strips any directory part after either kind of slash, so ../dir/app.apk becomes app.apk. An
     * empty result, . or .. gives null so that the URL guess is used instead.
     */
    private static String baseName(String name) {
        int index = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
        String base = name.substring(index + 1);
        if (base.isEmpty() || ".".equals(base) || "..".equals(base)) {
            return null;
        }
        return base;
    }

}
