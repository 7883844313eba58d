/*
 * Runs a small non-blocking HTTP/1.x server. One selector thread accepts connections and passes
 * each read or write readiness to a small thread pool. For each connection, a handler gathers
 * bytes until the request line, the headers and any Content-Length body are parsed. It then
 * dispatches the request and writes a buffered response or streams a body, optionally in chunked
 * encoding, and closes the connection. Interest ops are cleared while a task runs and re-armed by
 * that task, so a connection's readiness is not dispatched again until the running task asks for
 * it. Read and response buffers are recycled through a shared static pool.
 */
package com.britenia.sunday.helper.server;

import android.os.Build;
import android.text.TextUtils;

import com.britenia.common.Utils;
import com.britenia.common.lib.IOUtils;
import com.britenia.libs.qlog.XLog;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.CancelledKeyException;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.channels.spi.SelectorProvider;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Owns the listening channel, the selector and the reactor pool. Construction starts the acceptor
 * thread at once; shutdown stops it and waitForExit waits for it.
 */
public class HttpServer {
    private static final String TAG = "HttpServer";

    /**
     * Volatile because handlers read the selector from pool threads when they re-register
     * interest, and shutdown nulls it from another thread.
     */
    private volatile ServerSocketChannel _socketChannel;
    private volatile Selector _selector;
    private ThreadPoolExecutor _reactorPool;
    private Thread _listeningWorker;
    private ThreadGroup _workerGroup;
    private String _localAddr;
    private int _localPort;
    /**
     * Checked at the top of each selector loop pass. Shutdown sets it before closing the selector,
     * so the loop leaves after select returns.
     */
    private volatile boolean _shutdown;
    /**
     * A zero-length chunk followed by the empty trailer line, written once a chunked body stream
     * is exhausted.
     */
    private static byte[] CHUNKED_STREAM_LAST_BLOCK = "0\r\n\r\n".getBytes();
    /**
     * Shared LIFO pool of reusable byte buffers for request accumulation and response data; it is
     * touched only through the synchronized obtain and recycle methods.
     */
    private static SimpleStack<OutputBuffer> _downloadBufferList = new SimpleStack<>(16);

    /**
     * Keeps log calls from receiving a null exception message.
     */
    public static String ensureNotNull(String val) {
        return val == null ? "" : val;
    }

    public HttpServer(String localAddr, int port) {
        _initServer(localAddr, port);
    }

    public HttpServer(int port) {
        _initServer(null, port);
    }

    /**
     * 关闭服务器
     */
    public void shutdown() {
        // The flag is set first, so when closing the selector wakes a blocked select, the loop
        // sees either the flag or the closed selector and exits.
        _shutdown = true;

        // Below KitKat the selector is closed directly and its IOException is ignored; both
        // branches leave it closed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            IOUtils.closeQuietly(this._selector);
        } else {
            if (this._selector != null) {
                try {
                    this._selector.close();
                } catch (IOException ignored) {
                }
            }
        }
        this._selector = null;

        IOUtils.closeQuietly(this._socketChannel);

        // Read into a local because the acceptor thread also shuts the pool down and nulls this
        // field when its loop ends.
        ThreadPoolExecutor reactorPool = this._reactorPool;
        if (reactorPool != null) {
            reactorPool.shutdown();
            this._reactorPool = null;
        }

        // Interrupts the acceptor and every reactor thread, since they all belong to this group.
        if (this._workerGroup != null) {
            this._workerGroup.interrupt();
            this._workerGroup = null;
        }
    }

    /**
     * Records the bind address, then builds the reactor pool and starts the acceptor thread.
     * Binding happens later on that thread, so a bind error is only logged and never reaches the
     * constructor's caller.
     */
    private void _initServer(String localAddr, int port) {
        _shutdown = false;
        _localAddr = localAddr;
        _localPort = port;
        _workerGroup = new ThreadGroup("HTTP Server");
        ThreadFactory reactorFactory = new ThreadFactory() {
            @Override
            public Thread newThread(Runnable runnable) {
                return new Thread(_workerGroup, runnable, "HTTP Server Reactor");
            }
        };
        // One core thread and at most two. Under ThreadPoolExecutor rules the second thread is
        // created only after the 16-slot queue is full. A task offered when both are full is
        // rejected with an exception, which the selector loop catches and answers by terminating
        // that handler.
        int cores = 1;
        int maximum = cores * 2;

        _reactorPool = new ThreadPoolExecutor(cores, maximum, 10, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(16), reactorFactory);
        _listeningWorker = new Thread(_workerGroup, "HTTP Server Acceptor") {

            @Override
            public void run() {
                _doWork();
            }
        };
        _listeningWorker.start();
    }

    /**
     * Acceptor loop. It opens and binds once under the lock, then selects until shutdown,
     * accepting connections inline and handing read and write readiness to the handlers. At the
     * end it releases the selector, the pool and the channel.
     */
    private void _doWork() {
        synchronized (this) {
            if (_selector == null) {
                try {
                    this._selector = Selector.open();
                    SelectorProvider provider = this._selector.provider();
                    // A null or empty address binds the wildcard address on the port; otherwise
                    // the given host name or literal is used.
                    InetSocketAddress endPoint = TextUtils.isEmpty(this._localAddr) ?
                            new InetSocketAddress(this._localPort) :
                            new InetSocketAddress(this._localAddr, this._localPort);
                    this._socketChannel = provider.openServerSocketChannel();
                    this._socketChannel.configureBlocking(false);
                    this._socketChannel.socket().bind(endPoint);
                    // For a server channel validOps is OP_ACCEPT. The channel itself is the
                    // attachment, so the instanceof checks below never treat this key as a
                    // handler.
                    this._socketChannel.register(this._selector, this._socketChannel.validOps(), this._socketChannel);
                } catch (Exception e) {
                    XLog.Log.e(TAG, ensureNotNull(e.getMessage()));
                }
            }
        }

        while (true) {
            Selector selector = this._selector;
            // If the open failed, the selector is null and the loop exits at once. A bind failure
            // leaves an open selector with no keys, so select blocks until shutdown closes it.
            if (selector == null || !selector.isOpen() || this._shutdown)
                break;

            try {
                Iterator<SelectionKey> itkey;
                Set<SelectionKey> readyKeys;
                // Blocks until a key is ready or a handler calls wakeup after changing its
                // interest set.
                selector.select();
                // get keys
                synchronized (selector) {
                    readyKeys = selector.selectedKeys();
                }

                itkey = readyKeys.iterator();

                while (true) {
                    SelectionKey ket = null;
                    synchronized (readyKeys) {
                        if (!itkey.hasNext())
                            break;
                        ket = itkey.next();
                        // Each key is removed from the selected set as it is taken. The selector
                        // never removes keys itself, so a kept key would be reported as ready
                        // again on the next pass.
                        itkey.remove();
                    }

                    if (ket == null) {
                        continue;
                    }

                    // A cancelled key, for example after its channel was closed, only has its
                    // handler terminated.
                    if (!ket.isValid()) {
                        // client disconnect
                        final Object handlerObj = ket.attachment();
                        if (handlerObj instanceof HttpServerHandler) {
                            HttpServerHandler handler = (HttpServerHandler) handlerObj;
                            handler.terminate();
                        }
                        continue;
                    }

                    try {
                        /* Accept-ready SocketChannel */
                        if (ket.isAcceptable()) {
                            SocketChannel socketChannel = this._socketChannel.accept();
                            // In non-blocking mode accept returns null when the pending connection
                            // is already gone.
                            if (socketChannel == null) {
                                continue;
                            }
                            socketChannel.configureBlocking(false);
                            ServerHandler handler = createHandler(this, socketChannel);
                            // Read and write event in a same handler.
                            SelectionKey key = socketChannel.register(selector,
                                    SelectionKey.OP_READ,
                                    handler);
                            handler.setSelectionKey(key);
                            continue;
                        }
                    } catch (Exception e) {
                        XLog.Log.e(TAG, ensureNotNull(e.getMessage()));
                        continue;
                    }

                    final Object handlerObj = ket.attachment();
                    HttpServerHandler handler = null;
                    if (handlerObj instanceof HttpServerHandler) {
                        handler = (HttpServerHandler) handlerObj;
                    }
                    try {
                        // Write readiness is tested first. Handlers here register write interest
                        // while a reply is pending and read interest otherwise, so normally only
                        // one applies.
                        if (ket.isWritable() && handler != null) {
                            // writable
                            handler.notifyWritable();
                        } else if (ket.isReadable() && handler != null) {
                            // readable
                            handler.notifyReadable();
                        }
                    } catch (CancelledKeyException e) {
                        // A key cancelled between the validity check and the readiness test ends
                        // up here, and the connection is closed as for any other failure.
                        if (handler != null) {
                            handler.terminate();
                        }
                    } catch (Exception e) {
                        if (handler != null) {
                            handler.terminate();
                        }
                        XLog.Log.e(TAG, ensureNotNull(e.getMessage()));
                    }

                } // end while selected keys

            } catch (Exception e) {
                XLog.Log.e(TAG, ensureNotNull(e.getMessage()));
            }
        }

        // This cleanup runs on the acceptor thread, so it also happens when shutdown has only
        // closed the selector. waitForExit returns once it is done.
        try {
            Selector theSelector = this._selector;
            this._selector = null;
            if (theSelector != null)
                theSelector.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        ThreadPoolExecutor reactorPool = this._reactorPool;
        if (reactorPool != null) {
            reactorPool.shutdown();
            this._reactorPool = null;
        }

        try {
            ServerSocketChannel theChannel = this._socketChannel;
            this._socketChannel = null;
            theChannel.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Subclasses override this to supply their own handler. The handler is attached to the
     * connection's key and must be an HttpServerHandler to receive read and write events.
     */
    protected ServerHandler createHandler(HttpServer httpServer, SocketChannel socketChannel) {
        return new HttpServerHandler(httpServer, socketChannel);
    }

    /**
     * Blocks the caller until the acceptor thread has left its loop and finished cleanup. An
     * interrupt while waiting is printed, and the method returns early.
     */
    public void waitForExit() {
        try {
            this._listeningWorker.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Base per-connection handler. It wraps the channel, switches its selector interest, and runs
     * reads and writes as pool tasks that subclasses fill in through doRead and doWrite.
     */
    public static class ServerHandler {
        private final HttpServer _server;
        private final SocketChannel _socketChannel;
        private Runnable _readTask;
        private Runnable _writeTask;
        private SelectionKey _selectionKey;

        public ServerHandler(HttpServer server, SocketChannel sc) {
            _server = server;
            _socketChannel = sc;
        }

        protected SocketChannel getSocketChannel() {
            return _socketChannel;
        }

        /**
         * Registering an already registered channel again replaces its interest set and attachment
         * and returns the same key. The wakeup makes a blocked select pick up the new interest.
         */
        protected void scheduleReadOp() throws ClosedChannelException {
            Selector selector = this._server._selector;
            this.setSelectionKey(this._socketChannel.register(selector, SelectionKey.OP_READ, this));
            selector.wakeup();
        }

        protected void scheduleWriteOp() throws ClosedChannelException {
            Selector selector = this._server._selector;
            this.setSelectionKey(this._socketChannel.register(selector, SelectionKey.OP_WRITE, this));
            selector.wakeup();
        }

        protected void scheduleReadWriteOp() throws ClosedChannelException {
            Selector selector = this._server._selector;
            this.setSelectionKey(this._socketChannel.register(selector, SelectionKey.OP_READ | SelectionKey.OP_WRITE, this));
            selector.wakeup();
        }

        /**
         * 关闭连接
         */
        protected void terminate() {
            // Half-closes the output first, so the peer sees end of stream after the data already
            // written. The channel is then always closed, and per-request resources are released
            // through clear.
            SocketChannel sc = this._socketChannel;
            if (sc != null) {
                try {
                    // SocketChannel.shutdownOutput exists from API 24; older devices go through
                    // the underlying Socket.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        sc.shutdownOutput();
                    } else {
                        sc.socket().shutdownOutput();
                    }
                } catch (Exception e) {
                    XLog.Log.e(TAG, ensureNotNull(e.getMessage()));
                } finally {
                    IOUtils.closeQuietly(sc);
                }
            }
            clear();
        }

        /**
         * The runnable is created once per handler and reused for every read event.
         */
        void notifyReadable() {
            if (_readTask == null) {
                _readTask = new Runnable() {
                    @Override
                    public void run() {
                        try {
                            doRead();
                        } catch (IOException e) {
                            e.printStackTrace();
                            onException(e);
                            terminate();
                        }
                    }
                };
            }
            execRdWrTask(_readTask);
        }

        /**
         * Clears the interest set before queuing the task, so the selector stops reporting this
         * channel while the task runs. The task re-arms read or write interest when it needs the
         * next event, and the wakeup applies the empty set to a select that is already blocked.
         */
        private void execRdWrTask(Runnable task) {
            try {
                Selector selector = this._server._selector;
                this._socketChannel.register(selector, 0, this);
                this._server._reactorPool.execute(task);
                selector.wakeup();
            } catch (ClosedChannelException e) {
                e.printStackTrace();
            }
        }

        // write event
        void notifyWritable() {
            if (_writeTask == null) {
                _writeTask = new Runnable() {
                    @Override
                    public void run() {
                        // Unlike the read task, this catches every exception, so runtime failures
                        // during a write also close the connection.
                        try {
                            doWrite();
                        } catch (Exception e) {
                            e.printStackTrace();
                            onException(e);
                            terminate();
                        }
                    }
                };
            }
            execRdWrTask(_writeTask);
        }

        /**
         * Empty hooks; HttpServerHandler supplies the HTTP behaviour.
         */
        protected void doRead() throws IOException {
        }

        protected void doWrite() throws IOException {
        }

        /**
         * Receives bytes that arrive after a request was completed; the base class does nothing
         * with them.
         */
        protected void handleExtraRequestData(final ByteBuffer inputBuffer, final int dataBytes) {
        }

        protected void onException(Exception e) {
        }

        protected void setSelectionKey(SelectionKey key) {
            this._selectionKey = key;
        }

        protected int write(ByteBuffer byteBuffer) throws IOException {
            return this._socketChannel.write(byteBuffer);
        }

        protected long write(ByteBuffer[] byteBuffers, int offset, int length) throws IOException {
            return this._socketChannel.write(byteBuffers, offset, length);
        }

        protected long write(ByteBuffer[] byteBuffers) throws IOException {
            return this._socketChannel.write(byteBuffers);
        }

        protected int read(ByteBuffer inputBuffer) throws IOException {
            return this._socketChannel.read(inputBuffer);
        }

        protected long read(ByteBuffer[] inputBuffers, int offset, int length) throws IOException {
            return this._socketChannel.read(inputBuffers, offset, length);
        }

        protected long read(ByteBuffer[] inputBuffers) throws IOException {
            return this._socketChannel.read(inputBuffers);
        }

        protected void close() throws IOException {
            this._socketChannel.close();
        }

        /**
         * Called by terminate after the channel is closed; subclasses release per-connection
         * resources here.
         */
        protected void clear() {
        }
    }

    /**
     * HTTP handler that parses one request per connection, dispatches it to handleHttpRequest and
     * writes the reply. The default Connection: close header and the terminate after the last byte
     * limit each connection to one request.
     */
    public static class HttpServerHandler extends ServerHandler {
        private ByteBuffer _requestBuffer;
        private HttpServerResponse _response;
        private ByteBuffer _responseBuffer;
        private HttpRequestBuilder _requestBuilder;
        private boolean _sendChunkedData = false;

        public HttpServerHandler(HttpServer server, SocketChannel sc) {
            super(server, sc);
            // Each read takes at most 2048 bytes. The builder copies them out, so this buffer is
            // reused for every read.
            _requestBuffer = ByteBuffer.allocate(2048);
        }

        private void dispatchRequest(HttpServerHandler handler, HttpServerRequest request) {
            try {
                handler.handleHttpRequest(request);
            } catch (IOException e) {
                XLog.Log.e(TAG, HttpServer.ensureNotNull(e.getMessage()));
                handler.onException(e);
                handler.terminate();
            }
        }

        /**
         * 获得当前请求的响应对象
         */
        public HttpServerResponse getResponse(HttpServerRequest request) {
            // Copies the request's protocol so the status line echoes it, and starts at status 200
            // with a Host header. Callers change the status, headers and body before send.
            HttpServerResponse resp = new HttpServerResponse(this);
            resp.protocolVer = request.protocolVer;
            resp.setStatus(200).addHeader("Host", request.getHostString());
            return resp;
        }

        /**
         * Runs on the pool thread that handled the request. It switches the connection to write
         * interest so doWrite sends the prepared bytes.
         */
        void reply(HttpServerResponse response) {
            this._response = response;
            // Defaults are added only when absent, so a content type or connection header set by
            // the handler is kept.
            response
                    .addHeaderIfNotExists("Content-Type", "text/html")
                    .addHeaderIfNotExists("Connection", "close");

            String transferEncoding = this._response.headers.get("Transfer-Encoding");
            // Both the header name and its value must match exactly, case included, to turn on
            // chunked framing.
            this._sendChunkedData = "chunked".equals(transferEncoding);

            response.prepareResponseData();
            // Wraps the headers plus any buffered body in one buffer starting at index 0.
            this._responseBuffer = ByteBuffer.wrap(response.getData(), 0, response.getDataSize());
            try {
                this.scheduleWriteOp();
            } catch (ClosedChannelException e) {
                clear();
                XLog.Log.e(TAG, HttpServer.ensureNotNull(e.getMessage()));
            }
        }

        /**
         * 分发已解析的请求
         */
        private void _internalHandleHttpRequest(HttpServerRequest request) throws IOException {
            dispatchRequest(this, request);
        }

        @Override
        protected void doWrite() throws IOException {
            // Each call writes once. Leftover bytes re-arm write interest and the next event
            // resumes, so partial writes carry over without blocking the pool thread.
            if (this._responseBuffer == null)
                return;
            if (this._responseBuffer.hasRemaining()) {
                this.write(this._responseBuffer);
                this.scheduleWriteOp();
                return;
            }

            // Without a stream body the whole response was in the first buffer, so the connection
            // ends here.
            if (!_response.hasUserBodyStream()) {
                // no body or buffered body
                this.terminate();
                XLog.Log.i(TAG, "Stream send over(no body).");
                return;
            }

            // For chunked output the data is read at offset 32, which leaves room before it for
            // the hex size line. Two bytes after it stay free for the closing CRLF, and each block
            // is capped by the 16 KiB base.
            int chunkSampleSize = _sendChunkedData ? 32 : 0;
            int chunkTerminalSize = _sendChunkedData ? 2 : 0; // \r\n
            int chunkBaseSize = _sendChunkedData ? (1024 * 16) : -1;
            if (_response != null &&
                    _response.prepareUserBodyData(chunkSampleSize, chunkTerminalSize, chunkBaseSize)) {
                // prepare successfully
                int dataSize = _response.getDataSize();
                if (dataSize > 0) {
                    byte[] data = _response.getData();
                    if (_sendChunkedData) {
                        // write data length for chunked stream
                        byte[] sizeArray = String.format("%X\r\n", dataSize).getBytes();

                        // Example with 1000 bytes read: the size line is 3E8 plus CRLF, 5 bytes,
                        // written at 27..31. The data sits at 32..1031, CR and LF go to 1032 and
                        // 1033, and the buffer wraps from 27 with length 1007.
                        int offset = chunkSampleSize - sizeArray.length;
                        System.arraycopy(sizeArray, 0, data, offset, sizeArray.length);
                        int blockSize;
                        // append \r\n before send to client.
                        data[(blockSize = dataSize + sizeArray.length) + offset] = '\r';
                        data[blockSize + 1 + offset] = '\n';
                        dataSize = blockSize + 2;
                        chunkSampleSize = offset;
                    }
                    // For plain streaming chunkSampleSize stays 0, so the buffer holds exactly the
                    // bytes read.
                    this._responseBuffer = ByteBuffer.wrap(data, chunkSampleSize, dataSize);
                    this.scheduleWriteOp();
                    return;
                } else if (_sendChunkedData) {
                    this._response.writeStream(null);
                    this._responseBuffer = ByteBuffer.wrap(CHUNKED_STREAM_LAST_BLOCK);
                    XLog.Log.i(TAG, "Chunk stream send over.");
                    this.scheduleWriteOp();
                    return;
                } else {
                    XLog.Log.i(TAG, "Stream send over.");
                }
            }
            // Reached when a non-chunked stream is exhausted; the connection is closed.
            this.terminate();
        }

        /**
         * Reads one slice from the channel and feeds it to the request builder. It either re-arms
         * read interest when more bytes are needed or dispatches the completed request on this
         * pool thread.
         */
        @Override
        protected void doRead() throws IOException {
            ((Buffer) this._requestBuffer).rewind();

            // The rewind resets the position to 0 without touching the limit, which is never
            // changed, so each read fills the buffer from its start with up to 2048 bytes.
            int tcpkgLen = this.read(this._requestBuffer);
            // A negative count means the peer closed its side. A request already begun is finished
            // with what was buffered, which lets a Connection: close body without Content-Length
            // complete.
            if (tcpkgLen < 0) {
                // 对端已关闭连接，用已读到的数据完成请求
                if (this._requestBuilder == null) {
                    this.close();
                    XLog.Log.d(TAG, "Read nothing, close socket channel!");
                    return;
                }
                if (this._requestBuilder.isFinished())
                    return;
                ((Buffer) this._requestBuffer).rewind();
                HttpServerRequest request = this._requestBuilder.buildRequest(this._requestBuffer, tcpkgLen);
                if (request != null) {
                    this._internalHandleHttpRequest(request);
                } else {
                    this.close();
                    XLog.Log.d(TAG, "Build request failed!");
                }

                return;
            }
            // Created lazily, so a connection whose first read is end of stream never takes a pool
            // buffer.
            if (this._requestBuilder == null) {
                this._requestBuilder = new HttpRequestBuilder();
            }
            // Bytes after a complete request go to handleExtraRequestData, and reading continues.
            if (this._requestBuilder.isFinished()) {
                ((Buffer) this._requestBuffer).rewind();
                this.handleExtraRequestData(this._requestBuffer, tcpkgLen);
                this.scheduleReadOp();
            } else {
                ((Buffer) this._requestBuffer).rewind();
                HttpServerRequest request = this._requestBuilder.buildRequest(this._requestBuffer, tcpkgLen);
                // A null result means the input is incomplete or could not be parsed; in both
                // cases reading continues.
                if (request != null) {
                    this._internalHandleHttpRequest(request);
                } else {
                    this.scheduleReadOp();
                }
            }
        }

        /**
         * Default response for every request is a 404 with a custom reason; subclasses override
         * this to serve content.
         */
        protected void handleHttpRequest(HttpServerRequest request) throws IOException {
            HttpServerResponse response = this.getResponse(request);
            response.setStatus(404).setMessage("Page Not Found").send();
        }

        /**
         * Returns the builder's and the response's buffers to the pool and runs the response
         * cleanup. Each field is nulled before release, so a second call finds nothing to release.
         */
        @Override
        protected void clear() {
            HttpRequestBuilder builder = this._requestBuilder;
            this._requestBuilder = null;
            if (builder != null) {
                builder.destroy();
            }

            HttpServerResponse response = this._response;
            this._response = null;
            if (response != null) {
                response.destroy();
            }
        }

        /**
         * Incremental parser fed by successive reads. All bytes are appended to a pooled buffer:
         * _readPos marks the start of unconsumed data and _scanPos the scan cursor. _parseState
         * moves from 0 (request line) to 1 (headers) to 2 (body).
         */
        class HttpRequestBuilder {

            private HttpServerRequest _request;

            private int _parseState;
            private int _requestBodySize;
            private int _readPos, _scanPos;
            private boolean _finished;
            private MemoryOutputStream _readBuffer;

            public HttpRequestBuilder() {
                this._parseState = 0;
                this._requestBodySize = 0;
                this._readPos = 0;
                this._scanPos = 0;
                this._finished = false;
                // Starts at 4 KiB taken from the pool; destroy gives it back.
                this._readBuffer = obtainDownloadBuffer(1024 * 4);
            }

            /**
             * Appends tcpkgLen bytes from inputBuffer and parses any newly complete lines. It
             * returns the request once the headers and the whole declared body are present, and
             * null otherwise.
             */
            public HttpServerRequest buildRequest(ByteBuffer inputBuffer, int tcpkgLen) {
                int dataSize = this._readBuffer.getDataSize();
                // At end of input nothing is appended, and a request already in the body state
                // takes everything buffered after the headers as its body.
                if (tcpkgLen <= 0) {
                    if (this._parseState == 2) {
                        this._requestBodySize = dataSize - this._readPos;
                    }
                    tcpkgLen = 0;
                }

                final int totalSize = dataSize + tcpkgLen;

                // The buffer is grown before the copy so the array fetched next can hold the old
                // and new bytes together.
                this._readBuffer.expand(totalSize);
                byte[] dataBuffer = this._readBuffer.getDataBuffer();
                inputBuffer.get(dataBuffer, dataSize, tcpkgLen);
                this._readBuffer.setDataSize(totalSize);

                String line;
                loop_label: while (this._parseState != 2 && (line = readLine()) != null) {
                    switch (this._parseState) {
                        case 0:
                            // The request line is split on single spaces, so GET /a?x=1 HTTP/1.1
                            // gives method, target and version. Fewer than two parts returns null,
                            // the same result as incomplete input.
                            String[] parts = line.split(" ");
                            if (parts == null || parts.length < 2)
                                return null;
                            String method = parts[0];
                            String uri = parts[1];
                            String protocolVer = (parts.length > 2) ? parts[2] : "HTTP/1.1";

                            this._request = new HttpServerRequest();
                            this._request.method = method.toLowerCase();
                            this._request.protocolVer = protocolVer.toLowerCase();
                            try {
                                // The schema is the text before the slash in the version, such as
                                // http from HTTP/1.1.
                                this._request.schema = protocolVer.split("/")[0].toLowerCase();
                            } catch (Exception e) {
                                this._request.schema = "http";
                            }
                            int sepIndex = uri.indexOf("?");
                            int fragIndex = uri.indexOf("#");
                            // A fragment is cut off only when '#' is not the first character.
                            if (fragIndex > 0) {
                                this._request.fragment = uri.substring(fragIndex + 1);
                                uri = uri.substring(0, fragIndex);
                            }
                            if (sepIndex < 0) {
                                this._request.path = uri;
                            } else {
                                this._request.path = uri.substring(0, sepIndex);
                                String qs = uri.substring(sepIndex + 1);
                                // Each match is a key with an optional =value. For example,
                                // a=1&b&c=x%20y yields a to 1, b to null, and c to "x y" after
                                // decoding, where a plus sign also decodes to a space. A pair that
                                // fails to decode keeps its raw text and is logged.
                                Pattern p = Pattern.compile("([^&=]+)(?:=([^&]*))?");
                                Matcher m = p.matcher(qs);

                                while (m.find()) {
                                    String key = m.group(1);
                                    String value = m.group(2);
                                    try {
                                        key = URLDecoder.decode(key, "utf-8");
                                        if (!TextUtils.isEmpty(value))
                                            value = URLDecoder.decode(value, "utf-8");
                                    } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                                        XLog.Log.e(TAG, HttpServer.ensureNotNull(e.getMessage()));
                                    }
                                    this._request.addQueryString(key, value);
                                }

                            }

                            this._parseState = 1;
                            break;
                        case 1:
                            // header pair
                            if (!line.isEmpty()) {
                                // Names are stored lowercased and values trimmed; a repeated
                                // header keeps only its last value.
                                int p = line.indexOf(':');
                                if (p < 0)
                                    break; // 没有冒号的行不是请求头, 忽略
                                String key = line.substring(0, p).trim();
                                String val = line.substring(p + 1).trim();
                                this._request.addHeader(key.toLowerCase(), val);

                                if (key.equalsIgnoreCase("content-length")) {
                                    // Parsed with 0 as the fallback value, which means no body.
                                    this._requestBodySize = Utils.tryParseInt(val, 0);
                                } else if (key.equalsIgnoreCase("host")) {
                                    // Host: localhost:8080 splits into host localhost and port
                                    // 8080; without a colon only the host is set.
                                    int columnPos = val.indexOf(":");
                                    if (columnPos > 0) {
                                        this._request.port = Utils.tryParseInt(val.substring(columnPos + 1), 0);
                                        this._request.host = val.substring(0, columnPos);
                                    } else {
                                        this._request.host = val;
                                    }
                                }

                                break;
                            }

                            // The empty line ends the headers.
                            this._parseState = 2;

                            // A non-GET request with no length and Connection: close gets an
                            // unbounded body size. It then waits for end of input, where the size
                            // is replaced by the bytes actually buffered.
                            if (this._requestBodySize == 0 &&
                                    !"get".equals(this._request.method)) {
                                String connectionHeader = this._request.getHeader("connection");
                                if (connectionHeader != null && connectionHeader.toLowerCase().contains("close"))
                                    this._requestBodySize = Integer.MAX_VALUE;
                            }

                            // Expect: 100-continue
                            String expectValue = this._request.getHeader("expect");
                            // With Expect: 100-continue, an announced body over 1 MiB closes the
                            // connection without a response. Otherwise an interim 100 Continue
                            // line is written at once, before any body is read.
                            if (expectValue != null && expectValue.contains("100-continue")) {
                                // body is too big
                                if (this._requestBodySize > (1024 * 1024)) {
                                    // close socket
                                    try {
                                        HttpServerHandler.this.close();
                                    } catch (IOException e) {
                                        XLog.Log.e(TAG, HttpServer.ensureNotNull(e.getMessage()));
                                    }
                                    return null;
                                }

                                try {
                                    // write 100 continue to client;
                                    String continueLine = this._request.protocolVer.toUpperCase() + " 100 Continue\r\n\r\n";
                                    HttpServerHandler.this.write(ByteBuffer.wrap(continueLine.getBytes("utf-8")));
                                } catch (IOException e) {
                                    XLog.Log.e(TAG, HttpServer.ensureNotNull(e.getMessage()));
                                }
                            }
                            break loop_label;
                        default:
                            break;
                    } // end switch
                } // end while

                // Example: the headers end at _readPos 120 with 150 bytes buffered and
                // Content-Length 50. Since 50 > 30 the result is null; after 20 more bytes the
                // body fits and is bytes 120 to 170.
                if (this._parseState == 2) {
                    if (this._requestBodySize > totalSize - this._readPos) {
                        // incomplete body data, so continue to read
                        return null;
                    }
                    if (this._requestBodySize > 0) {
                        this._request.body = Arrays.copyOfRange(dataBuffer, this._readPos, this._readPos + this._requestBodySize);
                    }
                    // Once finished, doRead sends later bytes to handleExtraRequestData instead of
                    // here.
                    this._finished = true;

                    return this._request;
                }

                return null;
            }

            /**
             * Returns the next line ending in CR LF, without the terminator, and moves both
             * cursors past it. _scanPos stays on the last byte that is not CR or LF, so a CR that
             * is the last buffered byte is scanned again when its LF arrives in the next read.
             * Lone CR or LF bytes stay inside the line, and the default charset turns bytes into
             * text.
             */
            private String readLine() {
                byte[] rawBuf = this._readBuffer.getDataBuffer();
                int dataBytes = this._readBuffer.getDataSize();

                for (int i = this._scanPos; i < dataBytes; i++) {
                    if (rawBuf[i] != '\r' && rawBuf[i] != '\n') {
                        this._scanPos = i;
                    } else {
                        int pos = i + 1;
                        if (pos < dataBytes && rawBuf[i] == '\r' && rawBuf[pos] == '\n') {
                            int start = this._readPos;
                            this._readPos = pos + 1;
                            this._scanPos = pos + 1;
                            return new String(rawBuf, start, i - start);
                        }
                    }
                }
                return null;
            }

            public boolean isFinished() {
                return this._finished;
            }

            /**
             * Returns the read buffer to the pool; called from clear.
             */
            public void destroy() {
                if (this._readBuffer != null) {
                    this._readBuffer.onClose();
                }
            }
        }
    }

    /**
     * Pooled buffer whose onClose puts it back on the shared stack instead of releasing it, so
     * calling onClose hands the buffer over for reuse.
     */
    public static class OutputBuffer extends MemoryOutputStream {

        public OutputBuffer(int initialSize) {
            super(initialSize);
        }

        @Override
        public void onClose() {
            try {
                recycleDownloadBuffer(this);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }



    /**
     * Growable array stack. A push beyond capacity grows it by 128 slots, and a pop on an empty
     * stack returns null.
     */
    public static class SimpleStack<T> {
        Object[] _stack;
        int _maximumSize;
        int _num;

        public SimpleStack(int size) {
            this._stack = new Object[size];
            this._maximumSize = size;
            this._num = 0;
        }

        public void push(T t) {
            if (this._num >= this._maximumSize) {
                this._maximumSize += 128;
                Object[] stack = new Object[this._maximumSize];
                System.arraycopy(this._stack, 0, stack, 0, this._num);
                this._stack = stack;
            }
            this._stack[this._num] = t;
            this._num++;
        }

        public T pop() {
            if (this._num <= 0) return null;
            this._num--;
            Object data = this._stack[this._num];
            // The slot is cleared so the stack keeps no reference to an element it has handed out.
            this._stack[this._num] = null;
            return (T) data;
        }
    }

    /**
     * Reuses the most recently returned buffer when there is one, resetting it for the requested
     * size, and otherwise allocates a new one. It is synchronized with recycle because pool
     * threads share the stack.
     */
    public static synchronized OutputBuffer obtainDownloadBuffer(int size) {
        OutputBuffer buffer = _downloadBufferList.pop();
        if (buffer == null) {
            buffer = new OutputBuffer(size);
        } else {
            buffer.reset(size);
        }
        return buffer;
    }

    private static synchronized void recycleDownloadBuffer(OutputBuffer buffer) {
        _downloadBufferList.push(buffer);
    }

    /**
     * Parsed request. The builder stores header names lowercased, so getHeader needs lowercase
     * names.
     */
    public static class HttpServerRequest extends HttpRequest {
        public String protocolVer;

        public byte[] body;

        public HashMap<String, String> headers = new HashMap<>();

        /**
         * 添加一个请求Header
         */
        public void addHeader(String key, String value) {
            headers.put(key, value);
        }

        /**
         * 获得一个请求Header的值
         */
        public String getHeader(String header) {
            return headers.get(header);
        }

    }





    /**
     * Response under construction. The body is buffered in a pooled stream, or an InputStream set
     * with writeStream is sent after the headers. After send the handler owns the response and
     * destroys it in clear.
     */
    public static class HttpServerResponse extends HttpResponse {
        public String protocolVer;
        public LinkedHashMap<String, String> headers = new LinkedHashMap<String, String>();
        private HttpServerHandler _handler;
        private MemoryOutputStream _outputStream;
        private InputStream _bodyStream;
        private Runnable _cleanup;

        public HttpServerResponse(HttpServerHandler handler) {
            this._handler = handler;
            _outputStream = obtainDownloadBuffer(2 * 1024);
            _outputStream.reset(2 * 1024);
        }



        /**
         * 发送当前响应
         */
        public void send() {
            this._handler.reply(this);
        }

        /**
         * Builds the status line and headers, such as HTTP/1.1 200 OK, and places them in front of
         * the buffered body in the same pooled buffer.
         */
        void prepareResponseData() {
            StringBuilder sb = new StringBuilder();
            sb.append(protocolVer.toUpperCase()).append(" ").append(this.code);
            // With no message, the reason comes from the code table; a code outside the table
            // gives a status line with no reason phrase.
            if (TextUtils.isEmpty(this.message))
                this.message = httpMessageFromCode(this.code);
            if (!TextUtils.isEmpty(this.message))
                sb.append(" ").append(this.message);
            sb.append("\r\n");
            boolean chunked = "chunked".equals(this.headers.get("Transfer-Encoding"));
            int bodySize = _outputStream.getDataSize();

            // Content-Length is set to the buffered body size only when the body is neither
            // streamed nor chunked; this replaces any Content-Length already set.
            if (!hasUserBodyStream() && !chunked) {
                addHeader("Content-Length", String.valueOf(bodySize));
            }

            // Headers are written in insertion order as Name:Value, with no space after the colon.
            for (Map.Entry<String, String> header : this.headers.entrySet()) {
                sb.append(header.getKey()).append(":").append(header.getValue()).append("\r\n");
            }
            sb.append("\r\n");

            byte[] headerData = null;
            try {
                headerData = sb.toString().getBytes("utf-8");
            } catch (UnsupportedEncodingException e) {
                XLog.Log.e(TAG, HttpServer.ensureNotNull(e.getMessage()));
            }

            // The old array is taken before expand, which may replace it. The body is shifted
            // first and the header written after, so when the array is unchanged the header does
            // not overwrite body bytes still to be moved. Example: 60 header bytes and 100 body
            // bytes put the body at 60..159 and the header at 0..59.
            byte[] buffer = _outputStream.getDataBuffer();
            int offset = headerData.length;
            int totalSize = bodySize + offset;

            _outputStream.expand(totalSize);
            byte[] data = _outputStream.getDataBuffer();

            System.arraycopy(buffer, 0, data, offset, bodySize);
            System.arraycopy(headerData, 0, data, 0, headerData.length);

            _outputStream.setDataSize(totalSize);
        }

        /**
         * 添加一个响应Header
         * @return 当前响应
         */
        public HttpServerResponse addHeader(String key, String value) {
            this.headers.put(key, value);
            return this;
        }

        /**
         * 设置返回的标识码
         * @return 当前响应
         */
        public HttpServerResponse setStatus(int status) {
            this.code = status;
            return this;
        }

        public HttpServerResponse addHeaderIfNotExists(String key, String value) {
            if (!this.headers.containsKey(key))
                this.headers.put(key, value);
            return this;
        }

        /**
         * Appends the UTF-8 bytes of the text to the buffered body; a write failure is only
         * logged.
         */
        public HttpServerResponse writeBody(String body) {
            try {
                _outputStream.write(body.getBytes("utf-8"));
            } catch (IOException e) {
                XLog.Log.e(TAG, HttpServer.ensureNotNull(e.getMessage()));
            }
            return this;
        }

        public HttpServerResponse writeBody(byte[] body) {
            try {
                _outputStream.write(body);
            } catch (IOException e) {
                XLog.Log.e(TAG, HttpServer.ensureNotNull(e.getMessage()));
            }
            return this;
        }

        public HttpServerResponse writeBody(byte[] body, int offset, int length) {
            try {
                _outputStream.write(body, offset, length);
            } catch (IOException e) {
                XLog.Log.e(TAG, HttpServer.ensureNotNull(e.getMessage()));
            }
            return this;
        }

        /**
         * Copies the stream into the buffered body until read returns 0 or -1, growing the buffer
         * by 1024 bytes before each read. A read error stops the copy and keeps what was already
         * read.
         */
        public HttpServerResponse writeBody(InputStream inputStream) {
            int dataSize;
            int len;
            while (true) {
                dataSize = _outputStream.getDataSize();
                _outputStream.expand(dataSize + 1024);
                byte[] buffer = _outputStream.getDataBuffer();
                len = buffer.length - dataSize;
                try {
                    len = inputStream.read(buffer, dataSize, len);
                    if (len > 0)
                        _outputStream.setDataSize(dataSize + len);
                    else
                        break;
                } catch (IOException e) {
                    XLog.Log.e(TAG, HttpServer.ensureNotNull(e.getMessage()));
                    break;
                }
            }
            return this;
        }

        /**
         * The body is then streamed by doWrite after the headers, and no Content-Length is added;
         * passing null turns streaming off.
         */
        public HttpServerResponse writeStream(InputStream inputStream) {
            this._bodyStream = inputStream;
            return this;
        }

        /**
         * Gives direct access to the body buffer; bytes written to it are sent as the buffered
         * body.
         */
        public OutputStream getBodyStream(int growthSize) {
            _outputStream.expand(growthSize);
            return _outputStream;
        }

        public OutputStream getBodyStream() {
            return _outputStream;
        }

        /**
         * 设置返回信息
         * @return 当前响应
         */
        public HttpServerResponse setMessage(String msg) {
            this.message = msg;
            return this;
        }

        /**
         * The action runs once in destroy, after the body stream is closed.
         */
        public HttpServerResponse setCleanUp(Runnable action) {
            this._cleanup = action;
            return this;
        }

        /**
         * Only the first getDataSize bytes of this array are valid; the array may be longer.
         */
        byte[] getData() {
            return this._outputStream.getDataBuffer();
        }

        int getDataSize() {
            return this._outputStream.getDataSize();
        }

        boolean hasUserBodyStream() {
            return this._bodyStream != null;
        }

        /**
         * Drops the buffered body while keeping the headers and status.
         */
        public HttpResponse cleanBody() {
            this._outputStream.setDataSize(0);
            return this;
        }

        /**
         * Called from the handler's clear. The output buffer goes back to the shared pool, and the
         * stream close and cleanup action run at most once because their fields are nulled first.
         */
        public void destroy() {
            if (this._outputStream != null) {
                this._outputStream.onClose();
            }

            try {
                InputStream inputStream = this._bodyStream;
                this._bodyStream = null;
                if (inputStream != null)
                    inputStream.close();
            } catch (Exception ignored) {
            }

            try {
                Runnable task = this._cleanup;
                this._cleanup = null;
                if (task != null) task.run();
            } catch (Exception ignored) {
            }
        }

        /**
         * Defaults used for plain streaming: no prefix space, no reserve and no base size.
         */
        boolean prepareUserBodyData() throws IOException {
            return this.prepareUserBodyData(0, 0, -1);
        }

        boolean prepareUserBodyData(int offset, int reserved) throws IOException {
            return this.prepareUserBodyData(offset, reserved, -1);
        }

        /**
         * Reads the next block of the body stream into the data buffer at offset, leaving the
         * reserved bytes free at the end. The block length is capped by baseSize, or by the buffer
         * length when baseSize is negative. The data size is set to the count read, so getDataSize
         * reports only this block. It returns true on every path that does not throw.
         */
        boolean prepareUserBodyData(int offset, int reserved, int baseSize) throws IOException {
            if (this._bodyStream == null) {
                return true;
            }

            if (baseSize < 0) {
                // Without a base size the buffer is grown by only 128 bytes past the offset and
                // reserve, and the block length is then bounded by the array length.
                _outputStream.expand(offset + reserved + 128);
            } else {
                _outputStream.expand(offset + reserved + baseSize);
            }

            byte[] buffer = _outputStream.getDataBuffer();

            int max = baseSize < 0 || baseSize > buffer.length ? buffer.length : baseSize;
            int readBytes = this._bodyStream.read(buffer, offset, max - offset - reserved);
            _outputStream.setDataSize(readBytes);

            return true;
        }

        /**
         * Reason phrases for common codes; any other code returns null.
         */
        static String httpMessageFromCode(int httpCode) {
            String msg = null;
            switch (httpCode) {
                case 100:
                    msg = "Continue";
                    break;
                case 200:
                    msg = "OK";
                    break;
                case 301:
                    msg = "Moved Permanently";
                    break;
                case 302:
                    msg = "Redirect";
                    break;
                case 304:
                    msg = "Not Modified";
                    break;
                case 401:
                    msg = "Unauthorized";
                    break;
                case 403:
                    msg = "Forbidden";
                    break;
                case 404:
                    msg = "Not Found";
                    break;
                case 500:
                    msg = "Internal Server Error";
                    break;
                case 501:
                    msg = "Not implemented";
                    break;
                case 502:
                    msg = "Proxy Error";
                    break;

            }

            return msg;
        }

    }
}
