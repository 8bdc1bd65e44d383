/*
 * Wraps another SSLSocketFactory so that each socket it creates has TLSv1.1 and TLSv1.2 as its
 * enabled protocols. Every createSocket overload forwards to the delegate and passes the result
 * through enableTLSOnSocket, and the cipher suite queries go straight to the delegate.
 * NetworkHelper.setupTls installs it only on devices older than Lollipop.
 */
package tech.velreto.tpdirect.model;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class TLSSocketFactory extends SSLSocketFactory {

    private SSLSocketFactory delegate;

    protected TLSSocketFactory(SSLSocketFactory sslSocketFactory) throws KeyManagementException, NoSuchAlgorithmException {
        this.delegate = sslSocketFactory;
    }

    /**
     * Null and non-SSL sockets come back unchanged. When the socket supports either version, its
     * enabled list is replaced by exactly TLSv1.1 and TLSv1.2, so older protocols are no longer
     * enabled on it.
     */
    protected static Socket enableTLSOnSocket(Socket socket) {
        if (socket != null && (socket instanceof SSLSocket) && isTLSServerEnabled((SSLSocket) socket)) {
            ((SSLSocket) socket).setEnabledProtocols(new String[]{"TLSv1.1", "TLSv1.2"});
        }
        return socket;
    }

    /**
     * Returns true as soon as TLSv1.1 or TLSv1.2 appears among the supported protocols, and false
     * for a list with neither.
     */
    protected static boolean isTLSServerEnabled(SSLSocket sslSocket) {
        System.out.println("__prova__ :: " + sslSocket.getSupportedProtocols().toString());
        for (String protocol : sslSocket.getSupportedProtocols()) {
            if(protocol.equals("TLSv1.1")||protocol.equals("TLSv1.2")){
                return true;
            }
        }
        return false;
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException, UnknownHostException {
        return enableTLSOnSocket(delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException, UnknownHostException {
        return enableTLSOnSocket(delegate.createSocket(host, port, localHost, localPort));
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return enableTLSOnSocket(delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return enableTLSOnSocket(delegate.createSocket(address, port, localAddress, localPort));
    }

    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
        // This form layers TLS over an already connected socket; autoClose passes through
        // unchanged.
        return enableTLSOnSocket(delegate.createSocket(socket, host, port, autoClose));
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return delegate.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return delegate.getSupportedCipherSuites();
    }
}
