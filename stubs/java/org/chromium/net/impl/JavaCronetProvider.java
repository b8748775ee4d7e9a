/*
 * Stand-in for a Cronet engine: no Cronet implementation that runs on a JVM is served, so this
 * provider, which the real cronet-api finds by this class name, does the requests with
 * java.net.HttpURLConnection. Callbacks run on the caller's executor in Cronet's order
 * (onResponseStarted, onReadCompleted per read, then onSucceeded, onFailed or onCanceled), and
 * transport errors arrive as NetworkException codes.
 */
package org.chromium.net.impl;

import android.content.Context;

import org.chromium.net.BidirectionalStream;
import org.chromium.net.CronetEngine;
import org.chromium.net.CronetProvider;
import org.chromium.net.ExperimentalBidirectionalStream;
import org.chromium.net.ExperimentalCronetEngine;
import org.chromium.net.ExperimentalUrlRequest;
import org.chromium.net.ICronetEngineBuilder;
import org.chromium.net.NetworkException;
import org.chromium.net.UploadDataProvider;
import org.chromium.net.UrlRequest;
import org.chromium.net.UrlResponseInfo;

import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.NoRouteToHostException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandlerFactory;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;

public class JavaCronetProvider extends CronetProvider {
    private static final String VERSION = "113.5672.61";

    public JavaCronetProvider(Context context) {
        super(context);
    }

    @Override
    public CronetEngine.Builder createBuilder() {
        return new CronetEngine.Builder(new EngineBuilder());
    }

    @Override
    public String getName() {
        return PROVIDER_NAME_FALLBACK;
    }

    @Override
    public String getVersion() {
        return VERSION;
    }

    @Override
    public boolean isEnabled() {
        return true;
    }

    static class EngineBuilder extends ICronetEngineBuilder {
        @Override
        public ICronetEngineBuilder addPublicKeyPins(String hostName, Set<byte[]> pinsSha256, boolean includeSubdomains, Date expirationDate) {
            return this;
        }

        @Override
        public ICronetEngineBuilder addQuicHint(String host, int port, int alternatePort) {
            return this;
        }

        @Override
        public ICronetEngineBuilder enableHttp2(boolean value) {
            return this;
        }

        @Override
        public ICronetEngineBuilder enableHttpCache(int cacheMode, long maxSize) {
            return this;
        }

        @Override
        public ICronetEngineBuilder enablePublicKeyPinningBypassForLocalTrustAnchors(boolean value) {
            return this;
        }

        @Override
        public ICronetEngineBuilder enableQuic(boolean value) {
            return this;
        }

        @Override
        public ICronetEngineBuilder enableSdch(boolean value) {
            return this;
        }

        @Override
        public ICronetEngineBuilder setExperimentalOptions(String options) {
            return this;
        }

        @Override
        public ICronetEngineBuilder setLibraryLoader(CronetEngine.Builder.LibraryLoader loader) {
            return this;
        }

        @Override
        public ICronetEngineBuilder setStoragePath(String value) {
            return this;
        }

        @Override
        public ICronetEngineBuilder setUserAgent(String userAgent) {
            return this;
        }

        @Override
        public String getDefaultUserAgent() {
            return "Cronet/" + VERSION;
        }

        @Override
        public ExperimentalCronetEngine build() {
            return new Engine();
        }
    }

    static class Engine extends ExperimentalCronetEngine {
        @Override
        public ExperimentalUrlRequest.Builder newUrlRequestBuilder(String url, UrlRequest.Callback callback, Executor executor) {
            return new RequestBuilder(url, callback, executor);
        }

        @Override
        public String getVersionString() {
            return "Cronet/" + VERSION;
        }

        @Override
        public void shutdown() {
        }

        @Override
        public void startNetLogToFile(String fileName, boolean logAll) {
        }

        @Override
        public void stopNetLog() {
        }

        @Override
        public byte[] getGlobalMetricsDeltas() {
            return new byte[0];
        }

        @Override
        public URLConnection openConnection(URL url) throws IOException {
            return url.openConnection();
        }

        @Override
        public URLStreamHandlerFactory createURLStreamHandlerFactory() {
            throw new UnsupportedOperationException();
        }

        @Override
        public ExperimentalBidirectionalStream.Builder newBidirectionalStreamBuilder(String url, BidirectionalStream.Callback callback, Executor executor) {
            throw new UnsupportedOperationException();
        }
    }

    static class RequestBuilder extends ExperimentalUrlRequest.Builder {
        private final String url;
        private final UrlRequest.Callback callback;
        private final Executor executor;
        private final Map<String, String> headers = new LinkedHashMap<>();
        private String method = "GET";

        RequestBuilder(String url, UrlRequest.Callback callback, Executor executor) {
            this.url = url;
            this.callback = callback;
            this.executor = executor;
        }

        @Override
        public ExperimentalUrlRequest.Builder setHttpMethod(String method) {
            this.method = method;
            return this;
        }

        @Override
        public ExperimentalUrlRequest.Builder addHeader(String header, String value) {
            headers.put(header, value);
            return this;
        }

        @Override
        public ExperimentalUrlRequest.Builder disableCache() {
            return this;
        }

        @Override
        public ExperimentalUrlRequest.Builder setPriority(int priority) {
            return this;
        }

        @Override
        public ExperimentalUrlRequest.Builder setUploadDataProvider(UploadDataProvider provider, Executor executor) {
            throw new UnsupportedOperationException();
        }

        @Override
        public ExperimentalUrlRequest.Builder allowDirectExecutor() {
            return this;
        }

        @Override
        public ExperimentalUrlRequest build() {
            return new Request(url, method, headers, callback, executor);
        }
    }

    static class Request extends ExperimentalUrlRequest {
        private final String url;
        private final String method;
        private final Map<String, String> headers;
        private final UrlRequest.Callback callback;
        private final Executor executor;
        private HttpURLConnection connection;
        private InputStream body;
        private ResponseInfo info;
        private volatile boolean done;

        Request(String url, String method, Map<String, String> headers, UrlRequest.Callback callback, Executor executor) {
            this.url = url;
            this.method = method;
            this.headers = headers;
            this.callback = callback;
            this.executor = executor;
        }

        @Override
        public void start() {
            executor.execute(() -> {
                try {
                    connection = (HttpURLConnection) new URL(url).openConnection();
                    connection.setRequestMethod(method);
                    for (Map.Entry<String, String> header : headers.entrySet()) {
                        connection.setRequestProperty(header.getKey(), header.getValue());
                    }
                    int status = connection.getResponseCode();
                    body = status < 400 ? connection.getInputStream() : connection.getErrorStream();
                    info = new ResponseInfo(url, status, connection.getResponseMessage(), connection.getHeaderFields());
                    if (!done) {
                        callback.onResponseStarted(this, info);
                    }
                } catch (Exception e) {
                    fail(e);
                }
            });
        }

        @Override
        public void read(ByteBuffer buffer) {
            executor.execute(() -> {
                try {
                    byte[] chunk = new byte[buffer.remaining()];
                    int n = body == null ? -1 : body.read(chunk);
                    if (done) {
                        return;
                    }
                    if (n < 0) {
                        done = true;
                        connection.disconnect();
                        callback.onSucceeded(this, info);
                    } else {
                        buffer.put(chunk, 0, n);
                        info.received += n;
                        callback.onReadCompleted(this, info, buffer);
                    }
                } catch (Exception e) {
                    fail(e);
                }
            });
        }

        @Override
        public void followRedirect() {
            // HttpURLConnection follows redirects by itself, so none is reported.
        }

        @Override
        public void cancel() {
            if (done) {
                return;
            }
            done = true;
            if (connection != null) {
                connection.disconnect();
            }
            executor.execute(() -> callback.onCanceled(this, info));
        }

        @Override
        public boolean isDone() {
            return done;
        }

        @Override
        public void getStatus(UrlRequest.StatusListener listener) {
            listener.onStatus(done ? UrlRequest.Status.INVALID : UrlRequest.Status.IDLE);
        }

        private void fail(Exception e) {
            if (done) {
                return;
            }
            done = true;
            if (connection != null) {
                connection.disconnect();
            }
            callback.onFailed(this, info, new Failure(e));
        }
    }

    static class ResponseInfo extends UrlResponseInfo {
        private final String url;
        private final int status;
        private final String statusText;
        private final Map<String, List<String>> headers = new LinkedHashMap<>();
        private long received;

        ResponseInfo(String url, int status, String statusText, Map<String, List<String>> headerFields) {
            this.url = url;
            this.status = status;
            this.statusText = statusText;
            for (Map.Entry<String, List<String>> header : headerFields.entrySet()) {
                if (header.getKey() != null) {
                    headers.put(header.getKey(), header.getValue());
                }
            }
        }

        @Override
        public String getUrl() {
            return url;
        }

        @Override
        public List<String> getUrlChain() {
            return Collections.singletonList(url);
        }

        @Override
        public int getHttpStatusCode() {
            return status;
        }

        @Override
        public String getHttpStatusText() {
            return statusText;
        }

        @Override
        public List<Map.Entry<String, String>> getAllHeadersAsList() {
            List<Map.Entry<String, String>> list = new ArrayList<>();
            for (Map.Entry<String, List<String>> header : headers.entrySet()) {
                for (String value : header.getValue()) {
                    list.add(new AbstractMap.SimpleImmutableEntry<>(header.getKey(), value));
                }
            }
            return list;
        }

        @Override
        public Map<String, List<String>> getAllHeaders() {
            return headers;
        }

        @Override
        public boolean wasCached() {
            return false;
        }

        @Override
        public String getNegotiatedProtocol() {
            return "http/1.1";
        }

        @Override
        public String getProxyServer() {
            return null;
        }

        @Override
        public long getReceivedByteCount() {
            return received;
        }
    }

    /**
     * A transport error, with the NetworkException code that Cronet gives for it.
     */
    static class Failure extends NetworkException {
        private final int errorCode;

        Failure(Exception cause) {
            super(cause.toString(), cause);
            if (cause instanceof UnknownHostException) {
                errorCode = ERROR_HOSTNAME_NOT_RESOLVED;
            } else if (cause instanceof ConnectException) {
                errorCode = ERROR_CONNECTION_REFUSED;
            } else if (cause instanceof NoRouteToHostException) {
                errorCode = ERROR_ADDRESS_UNREACHABLE;
            } else if (cause instanceof SocketTimeoutException) {
                errorCode = ERROR_TIMED_OUT;
            } else {
                errorCode = ERROR_OTHER;
            }
        }

        @Override
        public int getErrorCode() {
            return errorCode;
        }

        @Override
        public int getCronetInternalErrorCode() {
            return 0;
        }

        @Override
        public boolean immediatelyRetryable() {
            return false;
        }
    }
}
