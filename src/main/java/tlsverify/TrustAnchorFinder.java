/*
 * Given a certificate, finds the trusted certificate whose key verifies its signature.
 * forTrustManager prefers a reflective call to a findTrustAnchorByIssuerAndSignature method
 * declared on the trust manager's own class. Otherwise it builds an index of the manager's
 * accepted issuers keyed by subject name. Both strategies return null when no issuer is found, and
 * each compares equal only to a finder of the same kind built from equal inputs.
 */
package tlsverify;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.PublicKey;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.X509TrustManager;
import javax.security.auth.x500.X500Principal;

/**
 * Finds the trusted certificate that issued a given certificate.
 */
public abstract class TrustAnchorFinder {
    /**
     * @return a new mapping from issuers to the X509Certificates that they
     * sign, using a {@code TrustManager}. If the TrustManager supports
     * the same reflective API as the Android system TrustManager, that
     * will be used. Otherwise, the {@link X509TrustManager#getAcceptedIssuers()}
     * method will be called to get the trusted certificates.
     *
     * @param tm The X509TrustManager which contains a list of trusted certificates
     */
    public static TrustAnchorFinder forTrustManager(X509TrustManager tm) {
        try {
            // getDeclaredMethod looks only at the concrete class, so an inherited method of that
            // name is not found and the index fallback is used.
            Method method = tm.getClass().getDeclaredMethod("findTrustAnchorByIssuerAndSignature",
                    X509Certificate.class);
            // Makes the method callable even if it is not public. Only NoSuchMethodException is
            // caught, so any other reflection failure propagates to the caller.
            method.setAccessible(true);
            return new ReflectiveAnchorFinder(tm, method);
        } catch (NoSuchMethodException ignored) {
            // The index is built once from the array returned here, so issuers the manager accepts
            // later are not seen.
            X509Certificate[] trustedCerts = tm.getAcceptedIssuers();
            return TrustAnchorFinder.forCertificates(trustedCerts);
        }
    }

    public static TrustAnchorFinder forCertificates(X509Certificate... trustedCerts) {
        return new IndexedAnchorFinder(trustedCerts);
    }

    public abstract X509Certificate findIssuer(X509Certificate c);

    static final class IndexedAnchorFinder extends TrustAnchorFinder {
        /**
         * Keyed by subject name, with all certificates sharing a subject kept together in
         * insertion order, so several keys under one name can all be tried.
         */
        private final Map<X500Principal, Set<X509Certificate>> certsBySubject
                = new LinkedHashMap<X500Principal, Set<X509Certificate>>();

        public IndexedAnchorFinder(X509Certificate... certs) {
            for (X509Certificate trustAnchor : certs) {
                X500Principal caDN = trustAnchor.getSubjectX500Principal();
                Set<X509Certificate> indexedPerSubject = certsBySubject.get(caDN);
                if (indexedPerSubject == null) {
                    // Sized for a single certificate per subject; the set grows if more share the
                    // name.
                    indexedPerSubject = new LinkedHashSet<X509Certificate>(1);
                    certsBySubject.put(caDN, indexedPerSubject);
                }
                indexedPerSubject.add(trustAnchor);
            }
        }

        @Override
        public X509Certificate findIssuer(X509Certificate c) {
            // The issuer name only narrows the candidates. A certificate counts as the issuer only
            // if c.verify succeeds with its public key.
            X500Principal caDN = c.getIssuerX500Principal();
            Set<X509Certificate> caCerts = certsBySubject.get(caDN);
            if (caCerts == null) {
                return null;
            }

            for (X509Certificate caCert : caCerts) {
                PublicKey publicKey = caCert.getPublicKey();
                try {
                    c.verify(publicKey);
                    return caCert;
                } catch (Exception ignored) {
                }
            }
            return null;
        }

        /**
         * Two index finders are equal when their subject-to-certificate maps are equal.
         */
        @Override
        public boolean equals(Object o) {
            return o == this || o instanceof IndexedAnchorFinder
                    && ((IndexedAnchorFinder) o).certsBySubject.equals(certsBySubject);
        }

        @Override
        public int hashCode() {
            return certsBySubject.hashCode();
        }
    }

    final static class ReflectiveAnchorFinder extends TrustAnchorFinder {
        private final X509TrustManager trustManager;
        private final Method method;

        ReflectiveAnchorFinder(X509TrustManager trustManager, Method method) {
            this.method = method;
            this.trustManager = trustManager;
        }

        @Override
        public X509Certificate findIssuer(X509Certificate c) {
            try {
                // The method returns a TrustAnchor or null. getTrustedCert can itself be null for
                // an anchor built from a name and key, and that null is passed through.
                TrustAnchor trustAnchor = (TrustAnchor) method.invoke(trustManager, c);
                return trustAnchor != null ? trustAnchor.getTrustedCert() : null;
            } catch (IllegalAccessException e) {
                // Access was granted with setAccessible in forTrustManager, so this failure is
                // treated as impossible.
                throw new AssertionError();
            } catch (InvocationTargetException ignored) {
                // An exception thrown inside the trust manager is reported as "no issuer found"
                // rather than propagated.
                return null;
            }
        }

        @Override
        public boolean equals(Object o) {
            if (o == this) {
                return true;
            } else if (!(o instanceof ReflectiveAnchorFinder)) {
                return false;
            } else {
                ReflectiveAnchorFinder other = (ReflectiveAnchorFinder) o;
                return trustManager.equals(other.trustManager) && method.equals(other.method);
            }
        }

        @Override
        public int hashCode() {
            // Combines the same two values that equals compares, so equal finders hash alike.
            return 31 * method.hashCode() + trustManager.hashCode();
        }
    }
}
