/*
 * Runs a debug HTTP server on the device's local IP at port 12249. Each connection is handled by
 * DebugApiHandler, which adds Date and Server headers to every response. "/" serves the
 * changeUrl.html asset. "/seturl" passes the request body to the registered listener on the UI
 * thread. Requests with a null path or no response go to the base handler. start runs once until
 * shutdown resets the flag, which allows a restart.
 */
package com.britenia.sunday.helper.server;

import com.britenia.common.NetTools;
import com.britenia.libs.qlog.XLog;
import com.britenia.sunday.App;
import com.britenia.sunday.version.AppVersion;

import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.SocketChannel;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicBoolean;

public enum AppServerHelper {
    I;
    private static final String TAG = "AppServerHelper";
    /**
     * getAndSet makes start idempotent even when called concurrently; only the first caller
     * creates the server.
     */
    private AtomicBoolean init = new AtomicBoolean(false);
    /**
     * Sentinel compared by identity in handleHttpRequest. When getResponse yields this object,
     * nothing is sent there.
     */
    public static HttpServer.HttpServerResponse PENDING_RESPONSE = new HttpServer.HttpServerResponse(null);

    private HttpServer httpServer;

    public void start() {
        if (init.getAndSet(true)) return;
        XLog.Log.i(TAG, "DebugServer will start at " + NetTools.getLocalIp() + ":12249");
        httpServer = new HttpServer(NetTools.getLocalIp(), 12249) {
            @Override
            protected HttpServer.ServerHandler createHandler(HttpServer server, SocketChannel channel) {
                return new DebugApiHandler(server, channel);
            }
        };
    }

    public void shutdown() {
        if (httpServer != null) {
            httpServer.shutdown();
            httpServer = null;
        }
        init.set(false);
    }

    /**
     * Static and shared by all handlers; the latest setter wins. While it is null, "/seturl"
     * answers 400.
     */
    private static OnSetUrlFromWebListener mListener;
    public void setUrlFromWebListener(OnSetUrlFromWebListener listener){
        mListener = listener;
    }
    public interface OnSetUrlFromWebListener{
        void onSetUrlFromWeb(String url);
    }


    private static class DebugApiHandler extends HttpServer.HttpServerHandler {
        /**
         * Created lazily per handler and used only inside synchronized(this), because
         * SimpleDateFormat is not thread-safe.
         */
        private volatile SimpleDateFormat _dateTimeFormat;

        public DebugApiHandler(HttpServer server, SocketChannel channel) {
            super(server, channel);
        }

        @Override
        public HttpServer.HttpServerResponse getResponse(HttpServer.HttpServerRequest request) {
            HttpServer.HttpServerResponse response = super.getResponse(request);
            synchronized (this) {
                if (_dateTimeFormat == null) {
                    // Produces HTTP-style dates in English day and month names, fixed to GMT.
                    _dateTimeFormat = new SimpleDateFormat(
                            "EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
                    _dateTimeFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
                }
                response.addHeader("Date", _dateTimeFormat.format(new Date()))
                        .addHeader("Server", "Britenia Debug Server/"
                                + AppVersion.getAppVersionCode());
            }
            return response;
        }

        @Override
        protected void handleHttpRequest(HttpServer.HttpServerRequest request)
                throws IOException {
            String path = request.path;
            if (path != null) {
                // Built for every non-null path, so unknown paths are also sent here with whatever
                // status the base response carries.
                HttpServer.HttpServerResponse response = getResponse(request);
                if(path.equals("/")){
                    InputStream stream = null;
                    try {
                        response.addHeader("Content-Type", "text/html");
                        stream = App.i().getApplicationContext().getResources().getAssets().open("changeUrl.html");
                        stream.available();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    response.writeStream(stream);
                    response.setStatus(200);
                    response.setMessage("ok");
                }else {
                    if (path.equals("/seturl")) {
                        if(mListener != null){
                            App.i().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // The body is decoded with the platform default charset; a
                                    // missing body is passed as "".
                                    mListener.onSetUrlFromWeb(request.body == null ? "" : new String(request.body));
                                }
                            });
                            // The 200 is sent before the listener runs, because the call is only
                            // posted to the UI thread.
                            response.setStatus(200);
                            response.setMessage("ok");
                        }else {
                            response.setStatus(400);
                            response.setMessage("error");
                        }
                    }
                }
                if (response == PENDING_RESPONSE) {
                    return;
                }
                if (response != null) {
                    response.send();
                    return;
                }
            }
            // Reached only when the path is null or getResponse returned null.
            super.handleHttpRequest(request);
        }
    }
}
