/*
 * Maps each request path onto a file under the root: folders get an HTML listing, after storing a
 * multipart upload on POST, and files stream back typed by their extension. Every failure goes
 * through error(), which passes the string key to the activity and answers with that key's text.
 */
package solveza.wifisharing;

import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.DateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import fi.iki.elonen.NanoHTTPD;

// Serves the folder tree under root: folder listings with an upload form, file downloads and
// multipart uploads. The HTTP work is NanoHTTPD's.
class NanoHTTPd extends NanoHTTPD {

    /**
     * When false, every folder request gets 403, uploads included; plain files are still served.
     */
    boolean mListFile;
    File mRoot;
    WiFiSharing mActivity;

    /**
     * The server binds and starts listening during construction, so a port already in use reaches
     * the caller here as an IOException.
     */
    NanoHTTPd(int port, boolean listFile, String root, WiFiSharing activity) throws IOException {
        super(port);
        mListFile = listFile;
        mRoot = new File(root);
        mActivity = activity;
        start();
    }

    @Override
    public Response serve(IHTTPSession session) {
        String uri = session.getUri();
        L.d(session.getMethod() + " " + uri);
        File f = new File(mRoot, uri);
        if (!f.exists()) {
            return error(Response.Status.NOT_FOUND, "R.string.file_not_found");
        }
        if (f.isDirectory()) {
            if (!mListFile) {
                return error(Response.Status.FORBIDDEN, "R.string.permission_denied");
            }
            // NanoHTTPD spools the "file" part to a temporary file and records its path in files;
            // the client's own file name goes into the parameters.
            if (session.getMethod() == Method.POST) {
                Map<String, String> files = new HashMap<String, String>();
                try {
                    session.parseBody(files);
                    // getName() keeps only the last segment of the client's file name, so the
                    // upload stays in this folder.
                    File dst = new File(f, new File(session.getParms().get("file")).getName());
                    // Files.copy without options would refuse an existing target anyway; checking
                    // first answers 409 instead of 500.
                    if (dst.exists()) {
                        return error(Response.Status.CONFLICT, "R.string.html_file_exist");
                    }
                    Files.copy(Paths.get(files.get("file")), dst.toPath());
                } catch (Exception e) {
                    L.e("" + e);
                    return error(Response.Status.INTERNAL_ERROR, "R.string.html_create_file_fail");
                }
            }
            // A successful upload falls through to the listing, so the reply shows the new file.
            // The trailing slash makes the links below resolve inside this folder, e.g. "/sub"
            // lists its children as "/sub/a.txt".
            return list(f, uri.endsWith("/") ? uri : uri + "/");
        }
        try {
            return newFixedLengthResponse(Response.Status.OK, getMimeTypeForFile(uri),
                    new FileInputStream(f), f.length());
        } catch (Exception e) {
            L.e("" + e);
            return error(Response.Status.FORBIDDEN, "R.string.permission_denied");
        }
    }

    Response list(File dir, String uri) {
        File[] entries = dir.listFiles();
        if (entries == null) {
            return error(Response.Status.FORBIDDEN, "R.string.permission_denied");
        }
        Arrays.sort(entries);
        String html = "<a href=\"" + uri + "..\">" + str("html_back") + "</a>"
                + "<form method=\"post\" enctype=\"multipart/form-data\">"
                + "<input type=\"file\" name=\"file\"><input type=\"submit\" value=\""
                + str("html_upload") + "\"><button type=\"button\" onclick=\"window.stop()\">"
                + str("html_abort") + "</button></form><table><tr><th>" + str("html_name")
                + "</th><th>" + str("html_date") + "</th><th>" + str("html_size") + "</th></tr>";
        DateFormat df = DateFormat.getDateTimeInstance();
        for (File e : entries) {
            String name = e.getName() + (e.isDirectory() ? "/" : "");
            // Uri.encode leaves "/" unescaped, so a folder's trailing slash stays literal in the
            // link; the size cell is empty for folders.
            html += "<tr><td><a href=\"" + uri + Uri.encode(name, "/") + "\">" + name
                    + "</a></td><td>" + df.format(new Date(e.lastModified())) + "</td><td>"
                    + (e.isDirectory() ? "" : e.length()) + "</td></tr>";
        }
        return newFixedLengthResponse(page(html + "</table>"));
    }

    Response error(Response.Status status, String key) {
        L.e(status + " " + key);
        mActivity.setErrorText(key);
        return newFixedLengthResponse(status, MIME_HTML, page(mActivity.getStr(key)));
    }

    /**
     * Prefixing here produces the same key form that error() is given.
     */
    String str(String name) {
        return mActivity.getStr("R.string." + name);
    }

    String page(String body) {
        return "<html><head><meta charset=\"utf-8\"><title>" + str("app_name")
                + "</title></head><body>" + body + "</body></html>";
    }
}
