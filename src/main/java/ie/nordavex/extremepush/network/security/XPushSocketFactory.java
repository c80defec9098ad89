/*
 * Builds a TLS socket factory whose server checks are decided by one X509TrustManager supplied by
 * the caller. The constructor makes the SSLContext once and keeps only its socket factory. Every
 * overridden method then forwards unchanged to that factory, so each socket it creates uses the
 * same trust manager during its handshake.
 */
package ie.nordavex.extremepush.network.security;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.GeneralSecurityException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * TLS socket factory for the server connection: every handshake is checked by the given trust
 * manager (TrustManagerHandler's, which validates the chain and the pinned public keys).
 */
public class XPushSocketFactory extends SSLSocketFactory {

    private final SSLSocketFactory mDelegate;

    /**
     * Throws GeneralSecurityException when the platform has no TLS context or the context cannot
     * be initialised, so no half-built factory is ever returned.
     */
    public XPushSocketFactory(X509TrustManager trustManager) throws GeneralSecurityException {
        SSLContext sslContext = SSLContext.getInstance("TLS");
        // Null key managers mean no client certificate is offered, and a null SecureRandom lets
        // the provider use its default source.
        sslContext.init(null, new TrustManager[]{trustManager}, null);
        mDelegate = sslContext.getSocketFactory();
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return mDelegate.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return mDelegate.getSupportedCipherSuites();
    }

    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
        // Layers TLS over an already connected socket; with autoClose true, closing the TLS socket
        // also closes that underlying socket.
        return mDelegate.createSocket(socket, host, port, autoClose);
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return mDelegate.createSocket(host, port);
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return mDelegate.createSocket(host, port, localHost, localPort);
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return mDelegate.createSocket(host, port);
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return mDelegate.createSocket(address, port, localAddress, localPort);
    }
}
