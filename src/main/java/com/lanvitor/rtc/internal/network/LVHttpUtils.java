/*
 * Static, blocking HTTP helpers built on HttpURLConnection: GET, JSON POST and file-upload PUT
 * each open a new connection, configure it, send the body, read the status and return a Pair of
 * status code and text, where -1 marks a caught exception. doPost instead queues doPostInternal on
 * a lazily created shared thread pool and repeats it until it gets 200 or runs out of attempts.
 * That pool is the only shared state; it is built once, on the first async call, under
 * double-checked locking. Each method releases its connection and streams in a finally block, so
 * an exception does not leave them open.
 */
package com.lanvitor.rtc.internal.network;

import android.util.Log;
import android.util.Pair;

import com.lanvitor.rtc.internal.src.Logging;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class LVHttpUtils {
    private final static String TAG = "LVHttpUtils";
    /**
     * Charset used to decode response bodies in doGetSync and doPostSync.
     */
    private static final String ENCODING = "UTF-8";

    /**
     * Swallows any exception, so a failed close in a finally block cannot replace the method's
     * return value; a null argument throws NullPointerException inside the try and is swallowed
     * too, so streams that were never opened can be passed.
     */
    private static void close(Closeable c){
        try {
            c.close();
        } catch (Exception e) {}
    }

    /**
     * Returns (200, body) on success, (status, null) for any other status, and (-1, null) for any
     * exception, including a malformed url; timeout is in milliseconds and applies separately to
     * connecting and to each read.
     */
    public static Pair<Integer, String> doGetSync(String url, int timeout) {
        Logging.d(TAG, "doGetSync: " + url + " - " + timeout);
        HttpURLConnection connection = null;
        InputStream isInputStream = null;
        Pair<Integer, String> requestInfos = null;
        try {
            URL httpUrl = new URL(url);
            // 打开和URL之间的连接
            connection = (HttpURLConnection) httpUrl.openConnection();
            // 设置URL请求方法
            connection.setRequestMethod("GET");
            // 设置连接主机超时时间
            connection.setConnectTimeout(timeout);
            //设置从主机读取数据超时时间
            connection.setReadTimeout(timeout);
            connection.setUseCaches(false);

            // 获得应答状态码，200表示成功
            int statuCode = connection.getResponseCode();
            // Only exactly 200 reads a body, so other 2xx codes such as 204 come back with a null
            // string.
            if (statuCode == HttpURLConnection.HTTP_OK) {
                // 获得输入流
                isInputStream = connection.getInputStream();
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                int bytesRead = 0;
                // read returns -1 at end of stream, so a read of 0 bytes keeps looping rather than
                // ending early.
                while ((bytesRead = isInputStream.read(buffer)) >= 0) {
                    baos.write(buffer, 0, bytesRead);
                }
                baos.flush();
                byte[] data = baos.toByteArray();
                // Decoding once after all chunks are collected keeps a multi-byte UTF-8 character
                // that straddles two 1024-byte reads intact.
                String response = new String(data, ENCODING);
                // Bodies of 2048 characters or more are logged by status only, to keep log lines
                // short.
                if (response.length() >= 2048) {
                    Logging.d(TAG, "doGetSync, code: " + statuCode);
                } else {
                    Logging.d(TAG, "doGetSync, code: " + statuCode + ", msg: " + response);
                }
                requestInfos = new Pair<>(statuCode, response);
            } else {
                requestInfos = new Pair<>(statuCode, null);
            }
        } catch (Exception e) {
            Logging.e(TAG, "doGetSync, request occur an exception: " + e.getMessage());
            // -1 is not a valid HTTP status, so callers can tell an exception apart from a server
            // reply.
            requestInfos = new Pair<>(-1, null);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
            if (isInputStream != null) {
                try {
                    isInputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return requestInfos;
    }

    /**
     * 异步的方式,通过HttpURLConnection来发送一个POST请求.
     */
    public static void doPost(String url, String content, int retryTimes) {
        // Returns at once; retryTimes is the total number of attempts, so 3 sends at most three
        // requests and 0 or less sends none, and the response body never reaches the caller.
        Logging.d(TAG, "doPost, url = " + url + ", content = " + content + ", retryTimes = " + retryTimes);
        // If the pool and its queue are full, DiscardPolicy drops this task without error, so the
        // POST is never sent.
        performOnThread(() -> {
            for (int i=0; i<retryTimes; i++) {
                // A -1 from an exception counts as a failed attempt, and attempts follow each
                // other with no delay.
                int responseCode = doPostInternal(url,content);
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    break;
                }
                else {
                    // i is zero-based, so the first failure logs retry times 0.
                    Logging.d(TAG, "doPost, request with " + url + " return error code: " + responseCode +", retry times: " + i);
                }
            }
        });
    }

    /**
     * Returns the status code or -1; no connect or read timeout is set here, unlike the
     * synchronous methods.
     */
    private static int doPostInternal(String url, String content) {
        HttpURLConnection connection = null;
        InputStream isInputStream = null;
        int statuCode = -1;
        try {
            URL httpUrl = new URL(url);
            connection = (HttpURLConnection) httpUrl.openConnection();
            // Request headers must be set before getOutputStream, which connects and fixes the
            // header set.
            connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setUseCaches(false);

            PrintWriter out = new PrintWriter(connection.getOutputStream());
            out.print(content);
            out.flush();
            // Closing the writer closes the connection's output stream, which completes the
            // request body.
            out.close();

            statuCode = connection.getResponseCode();
            // For error statuses HttpURLConnection.getInputStream throws, so such replies reach
            // the catch and return -1 rather than their code.
            isInputStream = connection.getInputStream();
        } catch (Exception e) {
            Logging.d(TAG, "doPostInternal, request occur an exception: " + e.getMessage());
            // The finally block still runs after this return, releasing the connection.
            return -1;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
            if (isInputStream != null) {
                try {
                    isInputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return statuCode;
    }

    /**
     * Entries of params become extra request headers, not body fields or query parameters; a null
     * or empty map adds none.
     */
    public static Pair<Integer, String> doPostSync(String url, String content, Map<String, String> params, int timeout) {
        Logging.d(TAG, "doPostSync: " + url + " - " + content);
        HttpURLConnection connection = null;
        InputStream isInputStream = null;
        try {
            URL httpUrl = new URL(url);
            connection = (HttpURLConnection) httpUrl.openConnection();
            connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            connection.setRequestMethod("POST");
            //设置连接主机超时时间
            connection.setConnectTimeout(timeout);
            //设置从主机读取数据超时时间
            connection.setReadTimeout(timeout);
            connection.setDoOutput(true);
            connection.setDoInput(true);
            connection.setUseCaches(false);

            if(null != params && params.size()>0){
                Set<Map.Entry<String, String>> paramSet = params.entrySet();
                for (Map.Entry<String, String> entry : paramSet) {
                    Log.i(TAG,"doPutSync: " + entry.getKey() + " - " + entry.getValue() +".");
                    connection.setRequestProperty(entry.getKey(), entry.getValue());
                }
            }
            // A fresh random UUID with dashes removed, 32 hex characters, per call; set after the
            // caller's headers, so it replaces any caller value under the same name.
            connection.setRequestProperty("Mlive-Trace-ID", UUID.randomUUID().toString().replace("-",""));

            PrintWriter out = new PrintWriter(connection.getOutputStream());
            out.print(content);
            out.flush();
            out.close();

            int statuCode = connection.getResponseCode();
            // Same rule as doGetSync: only 200 returns a body, anything else returns null.
            if (statuCode == HttpURLConnection.HTTP_OK) {
                // 获得输入流
                isInputStream = connection.getInputStream();
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                int bytesRead = 0;
                while ((bytesRead = isInputStream.read(buffer)) >= 0) {
                    baos.write(buffer, 0, bytesRead);
                }
                baos.flush();
                byte[] data = baos.toByteArray();
                String response = new String(data, ENCODING);
                Logging.d(TAG, "doPostSync: " + statuCode + " - " + response);
                return new Pair<>(statuCode, response);
            } else {
                return new Pair<>(statuCode, null);
            }
        } catch (Exception e) {
            Logging.e(TAG, "doPostInternal, request occur an exception: " + e.getMessage());
            return new Pair<>(-1, null);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
            if (isInputStream != null) {
                try {
                    isInputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Streams the file at filePath as the raw PUT body; returns (code, reason phrase), e.g. (200,
     * "OK"), not the response body, and fileName is only logged.
     */
    public static Pair<Integer, String> doPutSync(String url, String filePath, String fileName, Map<String, String> headers, int timeout) {
        Logging.d(TAG, "doPutSync, url: " + url + ", file path: " + filePath + ", filename: " + fileName);
        HttpURLConnection connection = null;
        DataOutputStream out = null;
        InputStream putInputStream = null;
        FileInputStream fileInputStream = null;
        try {
            URL httpUrl = new URL(url);
            connection = (HttpURLConnection) httpUrl.openConnection();
            connection.setRequestMethod("PUT");
            connection.setConnectTimeout(timeout);
            connection.setReadTimeout(timeout);
            connection.setDoOutput(true);
            connection.setDoInput(true);
            connection.setUseCaches(false);
            connection.setRequestProperty("Connection", "Keep-Alive");

            // Headers are applied before connect(), after which the request properties can no
            // longer change.
            if(null != headers && headers.size()>0){
                Set<Map.Entry<String, String>> paramSet = headers.entrySet();
                for (Map.Entry<String, String> entry : paramSet) {
                    Logging.d(TAG,"doPutSync: " + entry.getKey() + " - " + entry.getValue() +".");
                    connection.setRequestProperty(entry.getKey(),entry.getValue());
                }
            }
            // Same per-call trace ID as in doPostSync, overriding any header of that name from
            // headers.
            connection.setRequestProperty("Mlive-Trace-ID",UUID.randomUUID().toString().replace("-",""));
            connection.connect();
            //输出通道
            out = new DataOutputStream(connection.getOutputStream());
            int bytes = 0;
            // 100 KiB chunks; read with a positive length returns -1 at end of file, never 0, so
            // the loop ends exactly at EOF.
            byte[] bufferOut = new byte[1024 * 100];
            fileInputStream = new FileInputStream(filePath);
            while ((bytes = fileInputStream.read(bufferOut, 0, bufferOut.length)) > 0) {
                out.write(bufferOut, 0, bytes);
            }
            out.flush();
            // Closed here and again in finally through close(); the second close has no effect on
            // an already closed FileInputStream.
            fileInputStream.close();
            int code = connection.getResponseCode();
            // As in doPostInternal, an error status makes this throw, so the method returns -1
            // instead of that code.
            putInputStream = connection.getInputStream();
            String msg = connection.getResponseMessage();
            Logging.d(TAG, "doPutSync, code: " + code + ", msg: " + msg);
            return new Pair<>(code, msg);
        } catch (IOException e) {
            Logging.e(TAG, "upload file error: ", e);
            return new Pair<>(-1, null);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
            close(out);
            close(fileInputStream);
            if (putInputStream != null) {
                try {
                    putInputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    //-- 自定义异步请求 --------------------------------------------------------------
    private static volatile ExecutorService mExecutorService = null;

    /**
     * The volatile field plus the second null check inside the lock ensure only one pool is built
     * and other threads see it fully constructed.
     */
    private static void initExecutorService() {
        if (mExecutorService == null) {
            synchronized (LVHttpUtils.class) {
                if (mExecutorService == null) {
                    // For example, 8 cores give at most 96 threads; 2 core threads stay alive and
                    // extra idle threads end after 60 seconds.
                    int maxPoolSize = Runtime.getRuntime().availableProcessors() * 12;
                    // Threads beyond the 2 core ones start only once 128 tasks are already queued;
                    // when both the queue and maxPoolSize are full, new tasks are discarded.
                    mExecutorService =  new ThreadPoolExecutor(2, maxPoolSize, 60,
                            TimeUnit.SECONDS, new ArrayBlockingQueue<Runnable>(128),
                            Executors.defaultThreadFactory(), new ThreadPoolExecutor.DiscardPolicy());
                }
            }
        }
    }

    /**
     * Callers must go through here rather than using the field directly, since the field stays
     * null until the first call.
     */
    private static void performOnThread(Runnable task) {
        initExecutorService();
        mExecutorService.execute(task);
    }

    /**
     * Same upload flow as the path-based overload, reading from a File; a null file throws
     * NullPointerException, which is not caught here.
     */
    public static Pair<Integer, String> doPutSync(String url, File file, String fileName, Map<String, String> params, int timeout) {
        Logging.d(TAG, "doPutSync, url: " + url + ", file path: " + file + ", filename: " + fileName);
        HttpURLConnection conn = null;
        DataOutputStream out = null;
        InputStream putInputStream = null;
        FileInputStream fileInputStream = null;
        try {
            URL httpUrl = new URL(url);
            conn = (HttpURLConnection) httpUrl.openConnection();
            conn.setRequestMethod("PUT");
            conn.setConnectTimeout(timeout);
            conn.setReadTimeout(timeout);
            conn.setDoOutput(true);
            conn.setDoInput(true);
            conn.setUseCaches(false);
            conn.setRequestProperty("Connection", "Keep-Alive");

            if(null != params && params.size()>0){
                Set<Map.Entry<String, String>> paramSet = params.entrySet();
                for (Map.Entry<String, String> entry : paramSet) {
                    Logging.d(TAG,"doPutSync: " + entry.getKey() + " - " + entry.getValue() +".");
                    conn.setRequestProperty(entry.getKey(),entry.getValue());
                }
            }
            conn.setRequestProperty("Mlive-Trace-ID",UUID.randomUUID().toString().replace("-",""));
            conn.connect();
            //输出通道
            out = new DataOutputStream(conn.getOutputStream());

            int bytes;
            byte[] bufferOut = new byte[1024 * 100];
            // The file is opened only after connect() and getOutputStream, so a missing file fails
            // after the connection is already open; finally still disconnects it.
            fileInputStream = new FileInputStream(file);
            while ((bytes = fileInputStream.read(bufferOut, 0, bufferOut.length)) > 0) {
                out.write(bufferOut, 0, bytes);
            }
            out.flush();
            fileInputStream.close();
            int code = conn.getResponseCode();
            putInputStream = conn.getInputStream();
            String msg = conn.getResponseMessage();
            Logging.d(TAG, "doPutSync, code: " + code + ", msg: " + msg);
            // msg is the status line's reason phrase, not content read from putInputStream.
            return new Pair<>(code, msg);
        } catch (IOException e) {
            Logging.e(TAG, "upload file error: ", e);
            return new Pair<>(-1, null);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
            close(out);
            close(fileInputStream);
            if (putInputStream != null) {
                try {
                    putInputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

}
