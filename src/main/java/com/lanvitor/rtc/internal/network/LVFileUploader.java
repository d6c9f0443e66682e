/*
 * Uploads a file in two HTTP steps. First a JSON POST to uploadUrl describes the file size and
 * extra parameters, and its reply supplies a presigned target URL with signing headers. Then
 * LVHttpUtils.doPutSync sends the file to that URL with a PUT. Both addresses must pass
 * isEncrypted. Every outcome is a Pair of a code and a string: 0 with the target URL on success,
 * otherwise a negative code that identifies the failing stage.
 */
package com.lanvitor.rtc.internal.network;

import android.util.Pair;

import com.lanvitor.rtc.internal.src.Logging;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LVFileUploader {
    private static final String ENCODING = "UTF-8";
    private static final String TAG = "LogUploader";

    private static void close(Closeable c) {
        if (c == null) return;
        try {
            c.close();
        } catch (IOException ignored) {
        }
    }

    /**
     * Credentials and the upload travel only over https; plain http is left to this machine's own
     * loopback address.
     */
    private static boolean isEncrypted(String address) {
        try {
            URL url = new URL(address);
            return "https".equals(url.getProtocol()) || InetAddress.getByName(url.getHost()).isLoopbackAddress();
        } catch (IOException e) {
            return false;
        }
    }

    // 返回值：错误码和文件url
    public static Pair<Integer, String> upload(String uploadUrl, String token, File file, Map<String, String> urlParams) throws JSONException {
        String json = "";
        HttpURLConnection conn = null;
        InputStream input = null;
        int code;
        String result;
        try {
            // A rejected address is raised as an IOException so that it falls into the catch below
            // and returns -5 like any other request failure.
            if (!isEncrypted(uploadUrl)) {
                throw new IOException("plain http address: " + uploadUrl);
            }
            URL url = new URL(uploadUrl);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            conn.setRequestMethod("POST");
            conn.setConnectTimeout(30000);
            conn.setReadTimeout(30000);
            conn.setDoOutput(true);
            conn.setDoInput(true);
            conn.setUseCaches(false);

            // The JSON size field holds the file length in bytes, and a missing file reports 0.
            int content_length = (int)file.length();
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("size", content_length);
            // Caller parameters are added after size, so a caller key named "size" replaces the
            // computed length.
            if(null != urlParams && urlParams.size()>0){
                for (Map.Entry<String, String> e : urlParams.entrySet()) {
                    jsonObject.put(e.getKey(), e.getValue());
                    Logging.d(TAG,"e.getKey(): "+e.getKey()+";e.getValue(): "+e.getValue());
                }
            }
            JSONArray jsonArray = new JSONArray();
            jsonArray.put(jsonObject);
            // The body is a one-element array; a 1024-byte file with {"name":"a.mp4"} gives a body
            // such as [{"size":1024,"name":"a.mp4"}].
            json = jsonArray.toString();

            PrintWriter writer = new PrintWriter(conn.getOutputStream());
            writer.print(json);
            writer.flush();
            writer.close();

            // Any HTTP status other than 200 stops here with -4; the finally block still
            // disconnects.
            code = conn.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                Logging.d(TAG,"Request S3 storage failed, code: " + code);
                return new Pair<>(-4, "");
            }

            input = conn.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int bytesRead;
            // read returns -1 only at end of stream, so the loop keeps every chunk, including
            // zero-length reads.
            while ((bytesRead = input.read(buf)) >= 0) {
                out.write(buf, 0, bytesRead);
            }

            out.flush();
            byte[] buffer = out.toByteArray();

            result = new String(buffer, ENCODING);
        } catch (Exception e) {
            Logging.e(TAG,"Request S3 storage, occur an exception: " + e.getMessage());

            return new Pair<>(-5, "");
        } finally {
            // Runs on every exit from the try, including the early -4 and -5 returns, so the
            // connection is always released.
            if (conn != null) conn.disconnect();
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // Reached only when the try completed, so result is set; an empty body gives -6.
        if (result.isEmpty()) {
            Logging.d(TAG,"Invalid http response");
            return new Pair<>(-6, "");
        }

        // the response carries presigned upload credentials, so only the code is logged
        Logging.d(TAG,"Request S3 storage finish, code:"+code);

        JSONObject jsonRet = null;
        int post_code = -1;
        try {
            jsonRet = new JSONObject(result);
        } catch (JSONException e) {
            Logging.e(TAG,"new JSONObject error: ",e);
            return new Pair<>(-7, "");
        }
        // This "code" field is the server's own status inside the JSON, separate from the HTTP
        // status. getInt throws JSONException to the caller if the field is missing, and a value
        // other than 200 returns -11 with the raw reply.
        post_code = jsonRet.getInt("code");
        if(post_code != 200){
            Logging.d(TAG,"Post return, code: " + post_code);
            return new Pair<>(-11, jsonRet.toString());
        }
        //parse ret
        HashMap<String, String> headersMap = new HashMap<String, String>();
        headersMap.clear();

        // Only the first element of "data" is used; any missing key below throws JSONException out
        // of this method instead of mapping to a code.
        JSONArray jsonDataArray = jsonRet.getJSONArray("data");
        int dataSize = jsonDataArray.length();
        String uploadUrlResults = "";
        if (dataSize > 0){
            if(dataSize > 0){
                JSONObject jsonData0 = jsonDataArray.getJSONObject(0);
                uploadUrlResults = jsonData0.getString("url");
                // The target URL must be non-empty and pass the same https-or-loopback rule as the
                // request address, otherwise -8.
                if (uploadUrlResults.length() == 0 || !isEncrypted(uploadUrlResults)) {
                    Logging.e(TAG, "Invalid upload_url!" + jsonRet.toString());
                    return new Pair<>(-8, "");
                }
                JSONObject headersObject = jsonData0.getJSONObject("header");
                String content_length = headersObject.getString("Content-Length");
                String x_amz_acl = headersObject.getString("x-amz-acl");
                String X_Amz_Algorithm = headersObject.getString("X-Amz-Algorithm");
                String X_Amz_Credential = headersObject.getString("X-Amz-Credential");
                String X_Amz_Date = headersObject.getString("X-Amz-Date");
                String X_Amz_Expires = headersObject.getString("X-Amz-Expires");
                String X_Amz_Signature = headersObject.getString("X-Amz-Signature");
                String X_Amz_SignedHeaders = headersObject.getString("X-Amz-SignedHeaders");

                // Content length and the ACL header are always sent, while each signing header is
                // added only when its value is non-empty.
                headersMap.put("content-length",content_length);
                headersMap.put("x-amz-acl",x_amz_acl);
                if(X_Amz_Algorithm.length() > 0){
                    headersMap.put("X-Amz-Algorithm",X_Amz_Algorithm);
                }
                if(X_Amz_Credential.length() > 0){
                    headersMap.put("X-Amz-Credential",X_Amz_Credential);
                }
                if(X_Amz_Date.length() > 0){
                    headersMap.put("X-Amz-Date",X_Amz_Date);
                }
                if(X_Amz_Expires.length() > 0){
                    headersMap.put("X-Amz-Expires",X_Amz_Expires);
                }
                if(X_Amz_Signature.length() > 0){
                    headersMap.put("X-Amz-Signature",X_Amz_Signature);
                }
                if(X_Amz_SignedHeaders.length() > 0){
                    headersMap.put("X-Amz-SignedHeaders",X_Amz_SignedHeaders);
                }


            }
        }



        // The PUT uses a 30000 ms timeout, matching the POST, and any result other than 200
        // returns -9 with the target URL.
        Pair<Integer, String> uploadRet = LVHttpUtils.doPutSync(uploadUrlResults, file,"",headersMap,30000);
        if (uploadRet.first != HttpURLConnection.HTTP_OK) {
            Logging.d(TAG,"Upload S3 storage failed, upload_url: " + uploadUrlResults + "error code: " + uploadRet.first);
            return new Pair<>(-9, uploadUrlResults);
        }

        Logging.d(TAG, "Upload S3 storage success, upload_url: " + uploadUrlResults);

        return new Pair<>(0, uploadUrlResults);
    }
}
