/*
 * Stand-in for a Cronet engine: no Cronet implementation that runs on a JVM is served, so this
 * provider, which the real cronet-api finds by this class name, does the requests with
 * java.net.HttpURLConnection. Callbacks run on the caller's executor in Cronet's order
 * (onResponseStarted, onReadCompleted per read, then onSucceeded, onFailed or onCanceled), and
 * transport errors arrive as NetworkException codes. Only what AcsClient and its callbacks reach
 * is done; the other members that the API declares throw UnsupportedOperationException.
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

import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.NoRouteToHostException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandlerFactory;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;

/**
 * Each request is a single HttpURLConnection call run on the caller's executor, and the volatile
 * done flag lets only the first of success, failure or cancel reach the callback.
 */
public class JavaCronetProvider extends CronetProvider {

    public JavaCronetProvider(Context context) {
        super(context);
    }

    @Override
    public CronetEngine.Builder createBuilder() {
        return new CronetEngine.Builder(new EngineBuilder());
    }

    @Override
    public String getName() {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getVersion() {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean isEnabled() {
        return true;
    }

    static class EngineBuilder extends ICronetEngineBuilder {
        @Override
        public ICronetEngineBuilder addPublicKeyPins(String hostName, Set<byte[]> pinsSha256, boolean includeSubdomains, Date expirationDate) {
            throw new UnsupportedOperationException();
        }

        @Override
        public ICronetEngineBuilder addQuicHint(String host, int port, int alternatePort) {
            throw new UnsupportedOperationException();
        }

        @Override
        public ICronetEngineBuilder enableHttp2(boolean value) {
            // The value is dropped, unlike Cronet's builder, which keeps the flag for the engine
            // it builds.
            return this;
        }

        @Override
        public ICronetEngineBuilder enableHttpCache(int cacheMode, long maxSize) {
            throw new UnsupportedOperationException();
        }

        @Override
        public ICronetEngineBuilder enablePublicKeyPinningBypassForLocalTrustAnchors(boolean value) {
            throw new UnsupportedOperationException();
        }

        @Override
        public ICronetEngineBuilder enableQuic(boolean value) {
            throw new UnsupportedOperationException();
        }

        @Override
        public ICronetEngineBuilder enableSdch(boolean value) {
            throw new UnsupportedOperationException();
        }

        @Override
        public ICronetEngineBuilder setExperimentalOptions(String options) {
            throw new UnsupportedOperationException();
        }

        @Override
        public ICronetEngineBuilder setLibraryLoader(CronetEngine.Builder.LibraryLoader loader) {
            throw new UnsupportedOperationException();
        }

        @Override
        public ICronetEngineBuilder setStoragePath(String value) {
            throw new UnsupportedOperationException();
        }

        @Override
        public ICronetEngineBuilder setUserAgent(String userAgent) {
            throw new UnsupportedOperationException();
        }

        @Override
        public String getDefaultUserAgent() {
            throw new UnsupportedOperationException();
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
            throw new UnsupportedOperationException();
        }

        @Override
        public void shutdown() {
            throw new UnsupportedOperationException();
        }

        @Override
        public void startNetLogToFile(String fileName, boolean logAll) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void stopNetLog() {
            throw new UnsupportedOperationException();
        }

        @Override
        public byte[] getGlobalMetricsDeltas() {
            throw new UnsupportedOperationException();
        }

        @Override
        public URLConnection openConnection(URL url) {
            throw new UnsupportedOperationException();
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

        RequestBuilder(String url, UrlRequest.Callback callback, Executor executor) {
            this.url = url;
            this.callback = callback;
            this.executor = executor;
        }

        @Override
        public ExperimentalUrlRequest.Builder setHttpMethod(String method) {
            // Throws here, so every request stays a GET, HttpURLConnection's default, where
            // Cronet's builder accepts any method.
            throw new UnsupportedOperationException();
        }

        @Override
        public ExperimentalUrlRequest.Builder addHeader(String header, String value) {
            headers.put(header, value);
            return this;
        }

        @Override
        public ExperimentalUrlRequest.Builder disableCache() {
            throw new UnsupportedOperationException();
        }

        @Override
        public ExperimentalUrlRequest.Builder setPriority(int priority) {
            throw new UnsupportedOperationException();
        }

        @Override
        public ExperimentalUrlRequest.Builder setUploadDataProvider(UploadDataProvider provider, Executor executor) {
            throw new UnsupportedOperationException();
        }

        @Override
        public ExperimentalUrlRequest.Builder allowDirectExecutor() {
            throw new UnsupportedOperationException();
        }

        @Override
        public ExperimentalUrlRequest build() {
            return new Request(url, headers, callback, executor);
        }
    }

    static class Request extends ExperimentalUrlRequest {
        private final String url;
        private final Map<String, String> headers;
        private final UrlRequest.Callback callback;
        private final Executor executor;
        private HttpURLConnection connection;
        private InputStream body;
        private ResponseInfo info;
        private volatile boolean done;

        Request(String url, Map<String, String> headers, UrlRequest.Callback callback, Executor executor) {
            this.url = url;
            this.headers = headers;
            this.callback = callback;
            this.executor = executor;
        }

        @Override
        public void start() {
            executor.execute(() -> {
                try {
                    // HttpURLConnection follows same-protocol redirects by itself, so
                    // onRedirectReceived is never called, unlike Cronet, which hands each redirect
                    // to the callback and waits for followRedirect.
                    connection = (HttpURLConnection) new URL(url).openConnection();
                    for (Map.Entry<String, String> header : headers.entrySet()) {
                        connection.setRequestProperty(header.getKey(), header.getValue());
                    }
                    int status = connection.getResponseCode();
                    body = status < 400 ? connection.getInputStream() : connection.getErrorStream();
                    info = new ResponseInfo(status);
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
                        callback.onReadCompleted(this, info, buffer);
                    }
                } catch (Exception e) {
                    fail(e);
                }
            });
        }

        @Override
        public void followRedirect() {
            throw new UnsupportedOperationException();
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
            throw new UnsupportedOperationException();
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
        private final int status;

        ResponseInfo(int status) {
            this.status = status;
        }

        @Override
        public int getHttpStatusCode() {
            return status;
        }

        @Override
        public String getUrl() {
            throw new UnsupportedOperationException();
        }

        @Override
        public List<String> getUrlChain() {
            throw new UnsupportedOperationException();
        }

        @Override
        public String getHttpStatusText() {
            throw new UnsupportedOperationException();
        }

        @Override
        public List<Map.Entry<String, String>> getAllHeadersAsList() {
            throw new UnsupportedOperationException();
        }

        @Override
        public Map<String, List<String>> getAllHeaders() {
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean wasCached() {
            throw new UnsupportedOperationException();
        }

        @Override
        public String getNegotiatedProtocol() {
            throw new UnsupportedOperationException();
        }

        @Override
        public String getProxyServer() {
            throw new UnsupportedOperationException();
        }

        @Override
        public long getReceivedByteCount() {
            throw new UnsupportedOperationException();
        }
    }

    /**
     * A transport error, with the NetworkException code that Cronet gives for it, as the
     * callbacks read it.
     */
    static class Failure extends NetworkException {
        private final int errorCode;

        Failure(Exception cause) {
            super(cause.toString(), cause);
            // A timeout arrives as SocketTimeoutException and so falls to ERROR_OTHER here, where
            // Cronet reports ERROR_TIMED_OUT.
            if (cause instanceof UnknownHostException) {
                errorCode = ERROR_HOSTNAME_NOT_RESOLVED;
            } else if (cause instanceof ConnectException) {
                errorCode = ERROR_CONNECTION_REFUSED;
            } else if (cause instanceof NoRouteToHostException) {
                errorCode = ERROR_ADDRESS_UNREACHABLE;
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
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean immediatelyRetryable() {
            throw new UnsupportedOperationException();
        }
    }
}
