/*
 * Sends one HTTPS request on a background thread and reports the response body, or a failure,
 * through an OnTapHttp callback. The constructor stores the URL, headers, form params, JSON and
 * files, and installs a TLS default socket factory. post, get or head then start a thread that
 * opens the connection, applies headers, streams any multipart body through setParams with
 * addParam and addParamFile, and buffers the reply. Every failure goes through ko, which can
 * answer with the bytes of a local file instead when that file exists and offline is set.
 */
package com.selleto.tap;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

public class TapHttp {

    private static final String OUT_LINE = "\r\n";
    private static final String OUT_CHARSET = "UTF-8";
    private static final String OUT_TWO_HYPHENS = "--";
    /**
     * One fixed boundary serves both the Content-Type header and every part delimiter, so the two
     * always match.
     */
    private static final String OUT_BOUNDARY = "******";
    private Context context;
    private String urlAsString;
    private Map<String, Object> params;
    private JSONObject json;
    private Map<String, String> headers;
    private List<File> files;
    private File file;
    private boolean offline;

    public interface OnTapHttp {
        public void ok(byte[] data);

        public void ko();
    }

    private OnTapHttp callback;

    public TapHttp(String urlAsString, OnTapHttp callback) throws Exception {
        this(urlAsString, null, null, null, null, callback);
    }

    public TapHttp(String urlAsString, Map<String, Object> params, OnTapHttp callback) throws Exception {
        this(urlAsString, null, params, null, null, callback);
    }

    /**
     * This form takes params before headers and swaps them when forwarding, because the full
     * constructor takes headers first.
     */
    public TapHttp(String urlAsString, Map<String, Object> params, Map<String, String> headers, OnTapHttp callback) throws Exception {
        this(urlAsString, headers, params, null, null, callback);
    }

    /**
     * Null headers send no extra request headers; null params, json and files send no body, while
     * any of them makes the request multipart form data, json as the part "json" and each file as
     * a part "files".
     */
    @SuppressWarnings("deprecation")
    public TapHttp(String urlAsString, Map<String, String> headers, Map<String, Object> params, JSONObject json, List<File> files, OnTapHttp callback) throws Exception {
        this.urlAsString = urlAsString;
        this.headers = headers;
        this.params = params;
        this.json = json;
        this.files = files;
        this.callback = callback;
        // Runs on every construction and replaces the process-wide default factory, so it affects
        // every HttpsURLConnection opened afterwards, not only this one.
        sslSocketFactory();
    }

    private void sslSocketFactory() {
        try {
            SSLContext context = SSLContext.getInstance("TLS");
            // Null key managers, trust managers and random source make the context use the
            // platform defaults for each.
            context.init(null, null, null);
            HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the thread but does not start it; post, get and head each start a fresh one, so the
     * callbacks run on that worker thread, never the UI thread.
     */
    private Thread request(final String method) {
        return new Thread(new Runnable() {
            public void run() {
                try {
                    URL url = new URL(urlAsString);
                    // A URL that does not open an HTTPS connection fails this cast, and the outer
                    // catch turns that into ko.
                    HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
                    connection.setRequestMethod(method);
                    connection.setDoInput(true);
                    connection.setUseCaches(false);
                    // A timeout of zero means waiting without limit for both the connect and each
                    // read.
                    connection.setReadTimeout(0);
                    connection.setConnectTimeout(0);
                    setHeaders(connection);
                    // Headers and the body must be written before connect and getInputStream,
                    // since request properties cannot be changed once the connection is open.
                    setParams(connection);
                    connection.connect();
                    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                    try {
                        // HttpURLConnection throws here for an error status such as 404, so those
                        // responses end in ko and their body is never delivered.
                        InputStream inputStream = connection.getInputStream();
                        Tap.copy(inputStream, buffer);
                        // If the callback's ok throws, this inner catch also calls ko, so one
                        // request can report both outcomes.
                        ok(buffer.toByteArray());
                        inputStream.close();
                    } catch (Exception e1) {
                        e1.printStackTrace();
                        ko();
                    } finally {
                        buffer.close();
                        connection.disconnect();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    ko();
                }
            }
        });
    }

    private void setHeaders(HttpURLConnection connection) {
        if (headers != null) {
            for (String key : headers.keySet()) {
                connection.setRequestProperty(key, headers.get(key));
            }
        }
    }

    private void setParams(HttpURLConnection connection) throws Exception {
        // Any one of params, json or files switches the request to a multipart body; with all
        // three null nothing is written and doOutput stays off.
        if (params != null || json != null || files != null) {
            connection.setDoOutput(true);
            // The content type has to be set before getOutputStream, which opens the connection.
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + OUT_BOUNDARY);
            DataOutputStream dataOutputStream = new DataOutputStream(connection.getOutputStream());
            // Entries are written in the map's iteration order; an exception in one entry, such as
            // a null value failing toString, drops only that entry and the loop goes on.
            for (String key : params != null ? params.keySet() : Collections.<String>emptySet()) {
                try {
                    Object object = params.get(key);
                    if (object instanceof File) {
                        File file = (File) object;
                        addParamFile(dataOutputStream, key, file);
                    } else {
                        addParam(dataOutputStream, key, object.toString());
                    }
                } catch (Exception e) {
                }
            }
            if (json != null) {
                addParam(dataOutputStream, "json", json.toString());
            }
            if (files != null) {
                for (File file : files) {
                    addParamFile(dataOutputStream, "files", file);
                }
            }

            // The closing delimiter "--******--" is written even when there are no parts, so the
            // body then holds only the terminator.
            dataOutputStream.writeBytes(OUT_TWO_HYPHENS + OUT_BOUNDARY + OUT_TWO_HYPHENS + OUT_LINE);
            dataOutputStream.flush();
            dataOutputStream.close();
        }
    }

    private void addParamFile(DataOutputStream dataOutputStream, String key, File file) throws Exception {
        String fileName = file.getName();
        dataOutputStream.writeBytes(OUT_TWO_HYPHENS + OUT_BOUNDARY + OUT_LINE);
        // This header goes through getBytes in UTF-8 because writeBytes keeps only the low byte of
        // each char, which would corrupt non-ASCII keys or file names.
        dataOutputStream.write(("Content-Disposition: form-data; name=\"" + key + "\"; filename=\"" + fileName + "\"" + OUT_LINE).getBytes(OUT_CHARSET));
        // The type is guessed from the file name alone, so a file "me.png" sent under key "avatar"
        // gets a part named avatar with filename me.png and the type guessed for .png.
        dataOutputStream.writeBytes("Content-Type: " + URLConnection.guessContentTypeFromName(fileName) + OUT_LINE);
        dataOutputStream.writeBytes("Content-Transfer-Encoding: binary" + OUT_LINE);
        dataOutputStream.writeBytes(OUT_LINE);
        FileInputStream fileInputStream = null;
        try {
            // A failure opening or reading the file is swallowed, so the part is still closed with
            // an empty or partial body rather than aborting the request.
            fileInputStream = new FileInputStream(file);
            Tap.copy(fileInputStream, dataOutputStream);
            dataOutputStream.flush();
        } catch (Exception e) {
        } finally {
            if (fileInputStream != null) fileInputStream.close();
        }
        dataOutputStream.writeBytes(OUT_LINE);
    }

    private void addParam(DataOutputStream dataOutputStream, String key, String value) throws Exception {
        dataOutputStream.writeBytes(OUT_TWO_HYPHENS + OUT_BOUNDARY + OUT_LINE);
        // The value's bytes are written as UTF-8 to match the charset announced in the part's
        // Content-Type line.
        dataOutputStream.write(("Content-Disposition: form-data; name=\"" + key + "\"" + OUT_LINE).getBytes(OUT_CHARSET));
        dataOutputStream.writeBytes("Content-Type: text/plain; charset=" + OUT_CHARSET + OUT_LINE);
        dataOutputStream.writeBytes(OUT_LINE);
        dataOutputStream.write(value.getBytes(OUT_CHARSET));
        dataOutputStream.writeBytes(OUT_LINE);
    }

    public void post() {
        request("POST").start();
    }

    public void get() {
        request("GET").start();
    }

    public void head() {
        request("HEAD").start();
    }

    public void ok(byte[] data) {
        callback.ok(data);
    }

    public void ko() {
        // The fallback needs a file that exists and offline set; a read failure there still ends
        // in the callback's ko.
        if (file != null && file.exists() && offline) {
            try {
                ok(Tap.readBytes(file));
            } catch (Exception e) {
                callback.ko();
            }
        } else {
            callback.ko();
        }
    }

}
