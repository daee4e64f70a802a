/*
 * Runs HTTP GET and POST requests on one background thread and reports each outcome back on
 * whatever thread calls update(). execute() builds a Connection, whose constructor at once submits
 * an AsyncHttpConnection to the single-thread executor, so requests run one after another in
 * submission order. The worker records the outcome on its Connection through synchronized setters.
 * update() polls the shared list, fires the listener callback for each finished connection and
 * drops it, so callbacks happen only on the polling thread and only when update() is called.
 */
package com.veldevo.crossword;

import com.veldevo.BsSDK.BsLog;
import com.veldevo.BsSDK.BsTableGamesAuth3;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class HttpConnection {
    /**
     * Timeout in seconds, used for both the connect and the read phase: 30 becomes 30000 ms in
     * each setter.
     */
    private static int secTimeOut = 30;
    /**
     * Only execute() and update() touch the list, each inside an explicit synchronized block on
     * it, because iterating a synchronized list also needs its lock held.
     */
    private List<Connection> connectionLines;
    /**
     * A single worker thread, so at most one request is in flight and later requests wait in the
     * executor's queue.
     */
    private ExecutorService executor;

    /**
     * name is the exact string passed to setRequestMethod and compared against "GET" and "POST" in
     * post().
     */
    public enum ConnectionProtocol {
        POST("POST"), GET("GET");

        public final String name;

        ConnectionProtocol(String name) {
            this.name = name;
        }
    }

    /**
     * NONE until the worker picks the job up, WORKING while it runs, then one of the three
     * terminal states that update() reports.
     */
    public enum ConnectionState {
        CONNECTION_NONE, CONNECTION_WORKING, CONNECTION_SUCCEEDED, CONNECTION_FAILED, CONNECTION_TIME_OUT,
    }

    HttpConnection() {
        connectionLines = Collections.synchronizedList(new LinkedList<Connection>());
        executor = Executors.newSingleThreadExecutor();
    }

    /**
     * The request is queued before the add completes, which is fine because state is only read in
     * update(). connectionHandle is passed back to the listener to tell requests apart; duplicate
     * handles are not checked.
     */
    public void execute(final String baseUrl, final String paramString, final int connectionHandle, final ConnectionProtocol protocol, final OnConnectionFinishedListener listener) {
        synchronized (connectionLines) {
            connectionLines.add(new Connection(connectionHandle, baseUrl, paramString, protocol, listener, executor));
        }
    }

    /**
     * 更新を行う。
     * 非同期処理が終わっている場合はListener経由でコールバックが発生する。
     */
    public void update() {
        // The lock is held for the whole pass, including the listener callbacks, so an execute()
        // from another thread blocks until every callback has returned.
        synchronized (connectionLines) {
            Iterator<Connection> it = connectionLines.iterator();
            while (it.hasNext()) {
                Connection connection = it.next();
                // NONE and WORKING match no case, so those connections stay in the list for a
                // later update().
                switch (connection.getConnectionState()) {
                    case CONNECTION_SUCCEEDED:
                        connection.connectionListener.onSucceeded(connection.connectionHandle, connection.byteReceived);
                        it.remove();
                        break;
                    case CONNECTION_FAILED:
                        connection.connectionListener.onFailed(connection.connectionHandle);
                        it.remove();
                        break;
                    case CONNECTION_TIME_OUT:
                        connection.connectionListener.onTimeOut(connection.connectionHandle);
                        it.remove();
                        break;
                }
            }
        }
    }

    /**
     * Holds one request's identity and its outcome. The state fields are written by the worker and
     * read by update(), both through this object's monitor.
     */
    private static class Connection {
        private final String baseUrl;
        private final int connectionHandle;
        private final OnConnectionFinishedListener connectionListener;
        private int responseCode;
        /**
         * Set only by onSucceeded(); stays null for failed and timed-out requests.
         */
        private byte[] byteReceived = null;
        private ConnectionState connectionState = ConnectionState.CONNECTION_NONE;

        Connection(int connectionHandle,
                   String baseUrl,
                   String paramString,
                   ConnectionProtocol protocol,
                   OnConnectionFinishedListener connectionListener,
                   ExecutorService executor) {
            this.baseUrl = baseUrl;
            this.connectionHandle = connectionHandle;
            this.connectionListener = connectionListener;
            // Submitting from the constructor means the job may start before this object is added
            // to connectionLines.
            executor.execute(new AsyncHttpConnection(this, paramString, protocol.name));
        }

        /**
         * Synchronized so the polling thread sees the state and bytes written by the worker
         * thread.
         */
        private synchronized ConnectionState getConnectionState() {
            return connectionState;
        }

        synchronized void onStart() {
            byteReceived = null;
            connectionState = ConnectionState.CONNECTION_WORKING;
        }

        /**
         * Bytes and state change under the same lock, so update() never sees SUCCEEDED without the
         * body.
         */
        synchronized void onSucceeded(byte[] byteReceived) {
            this.byteReceived = byteReceived;
            connectionState = ConnectionState.CONNECTION_SUCCEEDED;
        }

        synchronized void onFailed() {
            connectionState = ConnectionState.CONNECTION_FAILED;
        }

        synchronized void onTimeout() {
            connectionState = ConnectionState.CONNECTION_TIME_OUT;
        }
    }


    /**
     * Job run on the executor: marks the connection WORKING, performs the request, and on success
     * stores the body. Failure and timeout states are set inside post(), which then returns null.
     */
    private static class AsyncHttpConnection implements Runnable {
        private final Connection connection;
        private final String data;
        private final String protocol;
        private static final byte[] resourceData = new byte[512 * 1024];

        AsyncHttpConnection(Connection connection, String data, String protocol) {
            this.connection = connection;
            this.data = data;
            this.protocol = protocol;
        }

        @Override
        public void run() {
            ConnectionResult result = doInBackground();
            onPostExecute(result);
        }

        private ConnectionResult doInBackground() {
            if (BsLog.isEnable()) BsLog.info("info", "AsyncHttpConnection.doInBackground start connectionHandle = " + connection.connectionHandle);
            connection.onStart();
            return post();
        }

        private void onPostExecute(ConnectionResult result) {
            if (BsLog.isEnable()) BsLog.info("info", "AsyncHttpConnection.onPostExecute start connectionHandle = " + connection.connectionHandle);
            // A null result means post() has already set FAILED or TIME_OUT, so there is nothing
            // left to record.
            if (result != null) {
                connection.onSucceeded(result.GetByteResult());
            }
        }

        private ConnectionResult post() {
            String url = connection.baseUrl;
            if (BsLog.isEnable()) BsLog.info("info", "AsyncHttpConnection.post start connectionHandle = " + connection.connectionHandle);
            HttpURLConnection urlConnection = null;
            // A null or empty base URL fails without any network access.
            if (url == null || url.length() < 1) {
                if (BsLog.isEnable()) BsLog.error("error", "AsyncHttpConnection invalid URL length : " + url);
                connection.onFailed();
                return null;
            }
            // For GET, a baseUrl B with data "a=1&b=2" becomes "B?a=1&b=2"; for POST the URL is
            // used as given and data goes in the body.
            URL aURL = null;
            try {
                // GET carries the parameters in the query string instead of a form body.
                aURL = new URL("GET".equals(protocol) ? url + "?" + data : url);
            } catch (MalformedURLException e) {
                if (BsLog.isEnable()) BsLog.error("error", "AsyncHttpConnection invalid URL : " + url + ", error =" + e);
                connection.onFailed();
                return null;
            }

            try {
                urlConnection = (HttpURLConnection) aURL.openConnection();
                urlConnection.setConnectTimeout(secTimeOut * 1000);
                urlConnection.setReadTimeout(secTimeOut * 1000);
                urlConnection.setRequestMethod(protocol);
                // Adds a carrier-ID header on every request, with the value from BsTableGamesAuth3
                // turned into a String by joining it to "".
                urlConnection.setRequestProperty("X-OTHETEBU-CARRIER-ID", "" + BsTableGamesAuth3.get().getCarrierID());
                if ("POST".equals(protocol)) {
                    urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                    urlConnection.setDoOutput(true);
                    // data is written unchanged as the form body, so the caller must pass it
                    // already form-encoded.
                    OutputStreamWriter out = new OutputStreamWriter(urlConnection.getOutputStream());
                    out.write(data);
                    out.flush();
                    out.close();
                }
                // Reading the status code completes the request; for POST the body has already
                // been sent and closed.
                connection.responseCode = urlConnection.getResponseCode();
                if (connection.responseCode != HttpURLConnection.HTTP_OK) {    // ステータスコードが200以外は成功としない。
                    // Only 200 counts as success. 408 and 504 are reported as timeouts, and every
                    // other code, including other 2xx such as 204, as failure.
                    if (connection.responseCode == HttpURLConnection.HTTP_CLIENT_TIMEOUT || connection.responseCode == HttpURLConnection.HTTP_GATEWAY_TIMEOUT) {
                        connection.onTimeout();
                    } else {
                        if (BsLog.isEnable()) BsLog.info("info", "AsyncHttpConnection failed Response Code = " + connection.responseCode);
                        connection.onFailed();
                    }
                    return null;
                }
                if (BsLog.isEnable()) BsLog.info("info", "AsyncHttpConnection succeeded connectionId = " + connection.connectionHandle + " responseCode=" + connection.responseCode);
                // Reached only on status 200; a timeout while reading the body lands in the catch
                // below.
                byte[] responseBody = readByteData(urlConnection);
                if (BsLog.isEnable()) BsLog.info("info", "AsyncHttpConnection succeeded urlConnection data = " + responseBody);
                return new ConnectionResult(responseBody);
            } catch (SocketTimeoutException e) {
                if (BsLog.isEnable()) BsLog.error("error", "AsynchHttpConnection.checkConnection timeout" + e);
                e.printStackTrace();
                connection.onTimeout();
                return null;
            } catch (IOException e) {
                // Fetches the status code only for the log. The call can throw again when no
                // response arrived, hence the nested catch. The outcome is FAILED either way.
                try {
                    connection.responseCode = urlConnection.getResponseCode();
                    if (BsLog.isEnable()) BsLog.error("error", "AsyncHttpConnection IOException occurred error responseCode" + connection.responseCode + ", error = " + e);
                } catch (Exception ne) {
                    if (BsLog.isEnable()) BsLog.error("error", "AsyncHttpConnection new Exception occurred error = " + ne);
                }
                e.printStackTrace();
                connection.onFailed();
                return null;
            } finally {
                // The finally runs on every return path. urlConnection is still null only when
                // openConnection() itself threw.
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }
        }

        /**
         * With a declared length it fills an array of exactly that size; otherwise it reads to end
         * of stream in chunks.
         */
        private byte[] readByteData(HttpURLConnection urlConnection) throws IOException {
            BufferedInputStream in = new BufferedInputStream(urlConnection.getInputStream());
            // getContentLength() returns -1 when the response has no Content-Length header.
            int contentLength = urlConnection.getContentLength();
            if (BsLog.isEnable()) BsLog.info(getClass().getSimpleName(), "readByteData size=" + contentLength);
            // A declared length of 0 also takes the else branch, which reads to end of stream and
            // may return an empty array.
            if (contentLength > 0) {
                byte[] bytes = new byte[contentLength];
                int read = 0;
                // A single read may return fewer bytes than requested, so it repeats until
                // contentLength bytes are in; a stream that ends first is a failed read.
                while (read != contentLength) {
                    int size = in.read(bytes, read, contentLength - read);
                    if (size == -1) throw new IOException("connection closed after " + read + " of " + contentLength + " bytes");
                    read += size;
                }
                if (BsLog.isEnable()) BsLog.info(getClass().getSimpleName(), "readByteData finished size=" + contentLength);
                return bytes;
            } else {
                // For example, a 2500-byte body with no length arrives in reads of up to 1024
                // bytes, such as 1024, 1024 and 452, all appended here.
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                int size;
                while ((size = in.read(buffer)) != -1) {
                    if (size > 0) {
                        stream.write(buffer, 0, size);
                    }
                }
                return stream.toByteArray();
            }
        }
    }

    /**
     * Wraps the response body so that a null ConnectionResult can mean "no result" to
     * onPostExecute.
     */
    private static class ConnectionResult {
        private byte[] receivedByte;

        ConnectionResult(byte[] receivedByte) {
            this.receivedByte = receivedByte;
        }

        byte[] GetByteResult() {
            return receivedByte;
        }
    }
}
