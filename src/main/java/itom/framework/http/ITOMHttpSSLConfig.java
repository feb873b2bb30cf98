/*
 * Holds process-wide TLS socket strategies in static fields behind a lazily created singleton.
 * Creating the instance runs init, which builds a strategy that accepts any certificate without
 * hostname checks, plus two strategies from a default "SSL" context, one with hostname
 * verification and one without. setTrustManagerSSLContext records a caller's context and rebuilds
 * those two strategies from its protocols and cipher suites. getTlsStrategy makes a new strategy
 * from that context with a caller-given hostname verifier, or returns the stored trust-store
 * strategy when no context is set.
 */
package itom.framework.http;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;

import org.apache.hc.client5.http.ssl.DefaultClientTlsStrategy;
import org.apache.hc.client5.http.ssl.HttpsSupport;
import org.apache.hc.client5.http.ssl.NoopHostnameVerifier;
import org.apache.hc.client5.http.ssl.TlsSocketStrategy;
import org.apache.hc.client5.http.ssl.TrustAllStrategy;
import org.apache.hc.core5.reactor.ssl.SSLBufferMode;
import org.apache.hc.core5.ssl.SSLContexts;

/**
 * Strategy to connect to resource with SSL support
 */
public class ITOMHttpSSLConfig {

    private static ITOMHttpSSLConfig instance;
    /**
     * Null until setTrustManagerSSLContext runs; getTlsStrategy branches on it.
     */
    private static SSLContext sslContext;

    private static TlsSocketStrategy trustAllStrategy;
    private static TlsSocketStrategy trustStoreStrategy;
    private static TlsSocketStrategy trustStoreStrategyWithoutHNV;

    private static final Logger LOGGER = Logger.getLogger(ITOMHttpSSLConfig.class.getName());

    private ITOMHttpSSLConfig(){
        init();
    }

    public static synchronized ITOMHttpSSLConfig getInstance(){
        if (instance == null) {
            instance = new ITOMHttpSSLConfig();
        }
        return instance;
    }

    void init() {
        // If a build throws, the fields assigned before the failure keep their new values and the
        // rest stay as they were, which is null on the first run.
        try {
            SSLContext trustAllContext = SSLContexts.custom().loadTrustMaterial(new TrustAllStrategy()).build();
            trustAllStrategy = new DefaultClientTlsStrategy(trustAllContext, NoopHostnameVerifier.INSTANCE);
            // This constructor form takes no verifier argument, unlike the strategy built on the
            // next line.
            trustStoreStrategy = new DefaultClientTlsStrategy(SSLContexts.custom().setProtocol("SSL").build());
            trustStoreStrategyWithoutHNV = new DefaultClientTlsStrategy(SSLContexts.custom().setProtocol("SSL").build(), NoopHostnameVerifier.INSTANCE);
        }catch (Exception e){
            LOGGER.log(Level.SEVERE, "ITOMHttpSSLConfig.init() :: Error occurred while initializing default SSL strategy", e);
        }
    }

    public void setTrustManagerSSLContext(SSLContext sslContext) {
        // The static fields are replaced without synchronization, and the new values apply to
        // every later caller of the getters.
        ITOMHttpSSLConfig.sslContext = sslContext;

        SSLParameters sslParameters = sslContext.getDefaultSSLParameters();
        // Falls back to the system protocols and cipher suites only when the context returns no
        // default parameters.
        String[] protocols = (sslParameters != null) ? sslParameters.getProtocols() : HttpsSupport.getSystemProtocols();
        String[] cipherSuites = (sslParameters != null) ? sslParameters.getCipherSuites() : HttpsSupport.getSystemCipherSuits();

        trustStoreStrategy = new DefaultClientTlsStrategy(
                sslContext,
                protocols,
                cipherSuites,
                SSLBufferMode.STATIC,
                HttpsSupport.getDefaultHostnameVerifier());

        // Uses the same protocols and cipher suites as the strategy above; the only difference is
        // that no hostname check is made.
        trustStoreStrategyWithoutHNV = new DefaultClientTlsStrategy(
                sslContext,
                protocols,
                cipherSuites,
                SSLBufferMode.STATIC,
                NoopHostnameVerifier.INSTANCE);

        LOGGER.log(Level.INFO, "ITOMHttpSSLConfig.setTrustManagerSSLContext() :: OPM SSLContext has been set");
    }

    TlsSocketStrategy getTrustAllStrategy(){
        return trustAllStrategy;
    }

    TlsSocketStrategy getTrustStoreStrategy(){
        return trustStoreStrategy;
    }

    TlsSocketStrategy getTrustStoreStrategyWithoutHNV(){
        return trustStoreStrategyWithoutHNV;
    }

    /**
     * Prepares strategy to be used for the SSL Communication
     * @param hostnameVerifier HNV for verifying host name
     */
    TlsSocketStrategy getTlsStrategy(HostnameVerifier hostnameVerifier){
        // With no context set, the hostnameVerifier argument is ignored and the shared trust-store
        // strategy is returned.
        if(sslContext == null){
            LOGGER.log(Level.WARNING, "ITOMHttpSSLConfig.getTlsStrategy() :: SSLContext is not set. Using default strategy");
            return trustStoreStrategy;
        }
        SSLParameters sslParameters = sslContext.getDefaultSSLParameters();
        String[] protocols = (sslParameters != null) ? sslParameters.getProtocols() : HttpsSupport.getSystemProtocols();
        String[] cipherSuites = (sslParameters != null) ? sslParameters.getCipherSuites() : HttpsSupport.getSystemCipherSuits();
        // A new strategy is built on every call with the given verifier; nothing is cached.
        return new DefaultClientTlsStrategy(sslContext,
                protocols,
                cipherSuites,
                SSLBufferMode.STATIC,
                hostnameVerifier);
    }
}
