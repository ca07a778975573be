/*
 * Base class for the app's request tasks. Callers set the url and method, fill the parameter
 * lists, then start the task. doInBackground builds and sends everything in one pass, and
 * onPostExecute passes the reply to the subclass's onResponse. The lists are read only in the
 * background, so they must not change after start. Any method other than POST, in any letter case,
 * sends GET.
 */
package com.obnomex.helpers;

import android.content.Context;
import android.os.AsyncTask;

import com.obnomex.sparks.models.ApiResponse;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * Sends one GET or POST request and hands the reply, as an ApiResponse, to onResponse on the UI
 * thread. The result is null when no reply arrived (network failure). POST bodies are
 * form-urlencoded, or multipart when file or binary parts were added. Int and double params go to
 * the query string for GET and to the body for POST.
 */
public abstract class HttpRequestTask extends AsyncTask<Void, Void, Object> {
    private String url;
    private String method = "GET";
    /**
     * Name and value pairs kept in insertion order; duplicates are sent as repeated parameters.
     */
    private final List<String[]> queryParams = new ArrayList<String[]>();
    private final List<String[]> numberParams = new ArrayList<String[]>();
    private final List<String[]> postParams = new ArrayList<String[]>();
    private final List<String[]> fileParts = new ArrayList<String[]>();
    /**
     * Each entry holds a name and a byte array; the name doubles as the part's file name.
     */
    private final List<Object[]> binaryParts = new ArrayList<Object[]>();
    private Context context;

    public void setUrl(String url) {
        this.url = url;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public void addQueryParam(String name, String value) {
        queryParams.add(new String[] { name, value });
    }

    public void addIntParam(String name, int value) {
        numberParams.add(new String[] { name, String.valueOf(value) });
    }

    public void addDoubleParam(String name, double value) {
        numberParams.add(new String[] { name, Double.toString(value) });
    }

    public void addPostParam(String name, String value) {
        postParams.add(new String[] { name, value });
    }

    public void addFilePart(String name, String path) {
        fileParts.add(new String[] { name, path });
    }

    public void addBinaryPart(String name, byte[] data) {
        binaryParts.add(new Object[] { name, data });
    }

    public void start2() {
        // Runs on the shared thread pool, so several requests proceed in parallel instead of
        // queueing on AsyncTask's serial default executor.
        executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    protected Object doInBackground(Void... params) {
        boolean isPost = "POST".equalsIgnoreCase(method);
        List<String[]> query = new ArrayList<String[]>(queryParams);
        List<String[]> body = new ArrayList<String[]>(postParams);
        (isPost ? body : query).addAll(numberParams);

        HttpURLConnection connection = null;
        try {
            String fullUrl = SparksUrls.route(url);
            if (!query.isEmpty()) {
                // An existing query string is extended: a URL "x?a=1" plus b = "c d" gives
                // "x?a=1&b=c+d".
                fullUrl += (fullUrl.contains("?") ? "&" : "?") + encode(query);
            }
            connection = (HttpURLConnection) new URL(fullUrl).openConnection();
            // Both timeouts are 60 seconds; a timeout throws IOException and the task yields null.
            connection.setConnectTimeout(60000);
            connection.setReadTimeout(60000);
            connection.setRequestMethod(isPost ? "POST" : "GET");
            if (isPost) {
                byte[] data;
                // Multipart is chosen as soon as any file or binary part exists; other POSTs are
                // form-urlencoded.
                if (fileParts.isEmpty() && binaryParts.isEmpty()) {
                    connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                    data = encode(body).getBytes("UTF-8");
                } else {
                    // The boundary uses the current time in milliseconds.
                    String boundary = "----SparksBoundary" + System.currentTimeMillis();
                    connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
                    data = multipart(boundary, body);
                }
                connection.setDoOutput(true);
                OutputStream out = connection.getOutputStream();
                out.write(data);
                out.close();
            }
            int statusCode = connection.getResponseCode();
            // Status 400 and above is read from the error stream, which may be null; the text is
            // then empty but the status is kept.
            InputStream in = statusCode >= 400 ? connection.getErrorStream() : connection.getInputStream();
            String text = in == null ? "" : new String(readAll(in), "UTF-8");
            return new ApiResponse(statusCode, text);
        } catch (IOException e) {
            e.printStackTrace();
            // Null marks a missing reply and reaches onResponse unchanged.
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        onResponse((ApiResponse) result);
    }

    protected void onResponse(ApiResponse response) {
    }

    private static String encode(List<String[]> params) throws UnsupportedEncodingException {
        StringBuilder builder = new StringBuilder();
        for (String[] param : params) {
            if (builder.length() > 0) {
                builder.append('&');
            }
            builder.append(URLEncoder.encode(param[0], "UTF-8")).append('=');
            // A null value is sent empty, as "name=".
            builder.append(URLEncoder.encode(param[1] == null ? "" : param[1], "UTF-8"));
        }
        return builder.toString();
    }

    private byte[] multipart(String boundary, List<String[]> fields) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        for (String[] field : fields) {
            // Text fields come first, then file parts, then binary parts; each starts with the
            // boundary line and ends with CRLF.
            out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + field[0]
                    + "\"\r\n\r\n" + (field[1] == null ? "" : field[1]) + "\r\n").getBytes("UTF-8"));
        }
        for (String[] part : fileParts) {
            File file = new File(part[1]);
            // readAll reads the whole file into memory and closes this stream.
            InputStream in = new FileInputStream(file);
            writePart(out, boundary, part[0], file.getName(), readAll(in));
        }
        for (Object[] part : binaryParts) {
            writePart(out, boundary, (String) part[0], (String) part[0], (byte[]) part[1]);
        }
        // The closing boundary carries two trailing dashes.
        out.write(("--" + boundary + "--\r\n").getBytes("UTF-8"));
        out.flush();
        return bytes.toByteArray();
    }

    private static void writePart(DataOutputStream out, String boundary, String name, String fileName, byte[] data)
            throws IOException {
        out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + name + "\"; filename=\""
                + fileName + "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
        out.write(data);
        out.write("\r\n".getBytes("UTF-8"));
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Reads in 8 KB chunks until end of stream, then closes the stream.
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
        in.close();
        return out.toByteArray();
    }
}
