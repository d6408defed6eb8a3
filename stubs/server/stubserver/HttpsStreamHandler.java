// Stands in for Android's https connections, which Robolectric leaves to the JDK's: the Facebook SDK sets
// chunked streaming mode on every Graph connection, which Android's connection lets a GET carry but the
// JDK's turns into "cannot write to a URLConnection if doOutput=false". Its connections are the JDK's
// own, except that the chunked mode is applied only once the request has a body (setDoOutput(true)).
// StubServer.start() installs it as the JVM's handler of https URLs.
package stubserver;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;
import java.security.Permission;
import java.security.Principal;
import java.security.cert.Certificate;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocketFactory;

public class HttpsStreamHandler extends URLStreamHandler implements URLStreamHandlerFactory {
    /** Made before the factory is set: a URL made in its context keeps the JDK's own handler. */
    private static URL jdk;

    /** Sets the JVM's factory once; another class loader's copy may have set it already. */
    static synchronized void install() throws MalformedURLException {
        if (jdk != null) return;
        jdk = new URL("https://localhost/");
        try {
            URL.setURLStreamHandlerFactory(new HttpsStreamHandler());
        } catch (Error e) {
            // another class loader's copy of this class set it
        }
    }

    public URLStreamHandler createURLStreamHandler(String protocol) {
        return protocol.equals("https") ? this : null;
    }

    protected URLConnection openConnection(URL url) throws IOException {
        return new Connection((HttpsURLConnection) new URL(jdk, url.toString()).openConnection());
    }

    static class Connection extends HttpsURLConnection {
        private final HttpsURLConnection c;
        private int chunkLength = -1;

        Connection(HttpsURLConnection c) {
            super(c.getURL());
            this.c = c;
        }

        /**
         * Unlike the JDK's HttpURLConnection, which turns on chunked mode at once and then fails a
         * bodiless GET with "cannot write to a URLConnection if doOutput=false" when its response
         * is read, this only keeps the chunk length and passes it on now if output is already on.
         */
        public void setChunkedStreamingMode(int chunkLength) {
            this.chunkLength = chunkLength;
            if (c.getDoOutput()) c.setChunkedStreamingMode(chunkLength);
        }

        /**
         * A chunk length kept by an earlier setChunkedStreamingMode reaches the wrapped connection
         * here, once the request has a body; turning output off leaves the wrapped connection's
         * mode as it was.
         */
        public void setDoOutput(boolean doOutput) {
            c.setDoOutput(doOutput);
            if (doOutput && chunkLength != -1) c.setChunkedStreamingMode(chunkLength);
        }

        public void connect() throws IOException { c.connect(); }
        public void disconnect() { c.disconnect(); }
        public boolean usingProxy() { return c.usingProxy(); }
        public URL getURL() { return c.getURL(); }
        public InputStream getInputStream() throws IOException { return c.getInputStream(); }
        public OutputStream getOutputStream() throws IOException { return c.getOutputStream(); }
        public InputStream getErrorStream() { return c.getErrorStream(); }
        public int getResponseCode() throws IOException { return c.getResponseCode(); }
        public String getResponseMessage() throws IOException { return c.getResponseMessage(); }
        public void setRequestMethod(String method) throws java.net.ProtocolException { c.setRequestMethod(method); }
        public String getRequestMethod() { return c.getRequestMethod(); }
        public void setRequestProperty(String key, String value) { c.setRequestProperty(key, value); }
        public void addRequestProperty(String key, String value) { c.addRequestProperty(key, value); }
        public String getRequestProperty(String key) { return c.getRequestProperty(key); }
        public Map<String, List<String>> getRequestProperties() { return c.getRequestProperties(); }
        public String getHeaderField(String name) { return c.getHeaderField(name); }
        public String getHeaderField(int n) { return c.getHeaderField(n); }
        public String getHeaderFieldKey(int n) { return c.getHeaderFieldKey(n); }
        public Map<String, List<String>> getHeaderFields() { return c.getHeaderFields(); }
        public int getHeaderFieldInt(String name, int def) { return c.getHeaderFieldInt(name, def); }
        public long getHeaderFieldLong(String name, long def) { return c.getHeaderFieldLong(name, def); }
        public long getHeaderFieldDate(String name, long def) { return c.getHeaderFieldDate(name, def); }
        public String getContentType() { return c.getContentType(); }
        public String getContentEncoding() { return c.getContentEncoding(); }
        public int getContentLength() { return c.getContentLength(); }
        public long getContentLengthLong() { return c.getContentLengthLong(); }
        public long getDate() { return c.getDate(); }
        public long getExpiration() { return c.getExpiration(); }
        public long getLastModified() { return c.getLastModified(); }
        public Object getContent() throws IOException { return c.getContent(); }
        public Permission getPermission() throws IOException { return c.getPermission(); }
        public boolean getDoOutput() { return c.getDoOutput(); }
        public void setDoInput(boolean doInput) { c.setDoInput(doInput); }
        public boolean getDoInput() { return c.getDoInput(); }
        public void setUseCaches(boolean useCaches) { c.setUseCaches(useCaches); }
        public boolean getUseCaches() { return c.getUseCaches(); }
        public void setDefaultUseCaches(boolean useCaches) { c.setDefaultUseCaches(useCaches); }
        public boolean getDefaultUseCaches() { return c.getDefaultUseCaches(); }
        public void setAllowUserInteraction(boolean allow) { c.setAllowUserInteraction(allow); }
        public boolean getAllowUserInteraction() { return c.getAllowUserInteraction(); }
        public void setIfModifiedSince(long time) { c.setIfModifiedSince(time); }
        public long getIfModifiedSince() { return c.getIfModifiedSince(); }
        public void setConnectTimeout(int timeout) { c.setConnectTimeout(timeout); }
        public int getConnectTimeout() { return c.getConnectTimeout(); }
        public void setReadTimeout(int timeout) { c.setReadTimeout(timeout); }
        public int getReadTimeout() { return c.getReadTimeout(); }
        public void setFixedLengthStreamingMode(int length) { c.setFixedLengthStreamingMode(length); }
        public void setFixedLengthStreamingMode(long length) { c.setFixedLengthStreamingMode(length); }
        public void setInstanceFollowRedirects(boolean follow) { c.setInstanceFollowRedirects(follow); }
        public boolean getInstanceFollowRedirects() { return c.getInstanceFollowRedirects(); }
        public String getCipherSuite() { return c.getCipherSuite(); }
        public Certificate[] getLocalCertificates() { return c.getLocalCertificates(); }
        public Certificate[] getServerCertificates() throws SSLPeerUnverifiedException { return c.getServerCertificates(); }
        public Principal getPeerPrincipal() throws SSLPeerUnverifiedException { return c.getPeerPrincipal(); }
        public Principal getLocalPrincipal() { return c.getLocalPrincipal(); }
        public void setHostnameVerifier(HostnameVerifier v) { c.setHostnameVerifier(v); }
        public HostnameVerifier getHostnameVerifier() { return c.getHostnameVerifier(); }
        public void setSSLSocketFactory(SSLSocketFactory f) { c.setSSLSocketFactory(f); }
        public SSLSocketFactory getSSLSocketFactory() { return c.getSSLSocketFactory(); }
        public String toString() { return c.toString(); }
    }
}
