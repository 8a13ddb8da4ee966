/*
 * Hands every socket and cipher-suite request straight to the socket factory of the JVM's default
 * SSLContext, adding no settings of its own. The delegate is fetched once in the constructor and
 * kept for the object's lifetime, so a default context installed after construction is not seen.
 * Because all five createSocket overloads and both cipher-suite getters forward their arguments
 * unchanged, the sockets, protocols and suites are exactly those the default factory would give.
 */
package lcf.weather;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

/**
 * Socket factory for the HTTPS requests, made from the default SSLContext, so the trust store the
 * runtime is set up with (javax.net.ssl.trustStore) decides which servers are trusted.
 */
class TLSSocketFactory extends SSLSocketFactory {

    private final SSLSocketFactory mFactory;

    /**
     * Fails with NoSuchAlgorithmException when the runtime cannot build a default SSLContext, so
     * no instance ever exists without a delegate.
     */
    TLSSocketFactory() throws NoSuchAlgorithmException {
        mFactory = SSLContext.getDefault().getSocketFactory();
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return mFactory.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return mFactory.getSupportedCipherSuites();
    }

    @Override
    public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
        return mFactory.createSocket(s, host, port, autoClose);
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return mFactory.createSocket(host, port);
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return mFactory.createSocket(host, port, localHost, localPort);
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return mFactory.createSocket(host, port);
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return mFactory.createSocket(address, port, localAddress, localPort);
    }
}
