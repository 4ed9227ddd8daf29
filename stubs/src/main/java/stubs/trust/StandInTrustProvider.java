/*
 * Not a server: the trust setting the app's JVM needs for the IoT hub stand-in. iot-device-client 1.34.0 builds the
 * SSLContext of its MQTT connection from a key store holding only the roots built into the library
 * (IotHubCertificateManager), so the JVM's javax.net.ssl.trustStore is never asked. This JCA provider offers the trust
 * manager factory "StandInPKIX", which does what PKIX does but always also trusts the certificates of the JVM's
 * trust store (javax.net.ssl.trustStore, which up.sh makes with the stand-ins' CA). The app's JVM selects it through
 * -Djava.security.properties=stubs/target/tls/standin.security (written by up.sh:
 * security.provider.<n>=stubs.trust.StandInTrustProvider and ssl.TrustManagerFactory.algorithm=StandInPKIX) with
 * stubs/target/stand-ins-trust.jar on its class path. Nothing in the app's code changes.
 */
package stubs.trust;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.Provider;
import java.security.cert.Certificate;
import java.util.Collections;

import javax.net.ssl.ManagerFactoryParameters;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.TrustManagerFactorySpi;

public final class StandInTrustProvider extends Provider {

    public StandInTrustProvider() {
        super("StandInTrust", "1.0", "PKIX trust that always includes the JVM trust store");
        put("TrustManagerFactory.StandInPKIX", Factory.class.getName());
    }

    public static final class Factory extends TrustManagerFactorySpi {

        private final TrustManagerFactory pkix;

        public Factory() throws Exception {
            pkix = TrustManagerFactory.getInstance("PKIX");
        }

        @Override
        protected void engineInit(KeyStore given) throws KeyStoreException {
            try {
                KeyStore anchors = KeyStore.getInstance("PKCS12");
                anchors.load(null, null);
                int n = 0;
                for (KeyStore store : new KeyStore[] {given, jvmTrustStore()}) {
                    if (store != null) {
                        for (String alias : Collections.list(store.aliases())) {
                            Certificate certificate = store.getCertificate(alias);
                            if (certificate != null) {
                                anchors.setCertificateEntry("anchor-" + n++, certificate);
                            }
                        }
                    }
                }
                pkix.init(anchors);
            } catch (KeyStoreException e) {
                throw e;
            } catch (Exception e) {
                throw new KeyStoreException(e);
            }
        }

        @Override
        protected void engineInit(ManagerFactoryParameters spec) throws java.security.InvalidAlgorithmParameterException {
            pkix.init(spec);
        }

        @Override
        protected TrustManager[] engineGetTrustManagers() {
            return pkix.getTrustManagers();
        }

        /** The trust store the JVM's default SSL setup reads (javax.net.ssl.trustStore, else the JDK's own). */
        private static KeyStore jvmTrustStore() throws Exception {
            String path = System.getProperty("javax.net.ssl.trustStore");
            if (path == null) {
                File security = new File(System.getProperty("java.home"), "lib/security");
                File jsseCacerts = new File(security, "jssecacerts");
                path = (jsseCacerts.exists() ? jsseCacerts : new File(security, "cacerts")).getPath();
            }
            if (path.equals("NONE") || !new File(path).exists()) {
                return null;
            }
            String type = System.getProperty("javax.net.ssl.trustStoreType", KeyStore.getDefaultType());
            String password = System.getProperty("javax.net.ssl.trustStorePassword");
            KeyStore store = KeyStore.getInstance(type);
            try (InputStream in = new FileInputStream(path)) {
                store.load(in, password == null ? null : password.toCharArray());
            }
            return store;
        }
    }
}
