/*
 * Checks host-name matching and trust-anchor lookup against certificates read from the test
 * resources under /tls. The expected answers here set the rules: names are matched
 * case-insensitively, a wildcard covers one label, the common name is a fallback only, and an
 * issuer must have really signed the certificate.
 */
package tlsverify

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import java.security.KeyStore
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

/** Certificates made with keytool: a test CA, leaves it signed, and one signed by an impostor of it. */
class TlsVerifyTest {
    /**
     * Reads /tls/<name>.cer from the test classpath. A missing resource fails at once with a
     * NullPointerException from !!.
     */
    private fun cert(name: String) = javaClass.getResourceAsStream("/tls/$name.cer")!!.use {
        CertificateFactory.getInstance("X.509").generateCertificate(it) as X509Certificate
    }

    private val verifier = CertHostVerifier.INSTANCE

    @Test
    fun hostsAreCheckedAgainstTheCertificatesNames() {
        // DNS: www.example.com, *.wild.example.com; IP: 10.0.0.1; CN: ignored.example.org
        val leaf = cert("leaf")
        assertTrue(verifier.verifyHost("www.example.com", leaf))
        assertTrue(verifier.verifyHost("WWW.Example.com", leaf))
        // The wildcard stands for exactly one label, so "a.b.wild.example.com" and the bare
        // "wild.example.com" both fail below.
        assertTrue(verifier.verifyHost("a.wild.example.com", leaf))
        assertTrue(verifier.verifyHost("10.0.0.1", leaf))
        assertFalse(verifier.verifyHost("a.b.wild.example.com", leaf))
        assertFalse(verifier.verifyHost("wild.example.com", leaf))
        // This name is the certificate's CN, but the test expects it to count for nothing because
        // the certificate lists DNS names.
        assertFalse(verifier.verifyHost("ignored.example.org", leaf))
        assertFalse(verifier.verifyHost("10.0.0.3", leaf))
    }

    @Test
    fun theSubjectCommonNameCountsOnlyWithoutDnsNamesAndNeverForAnIp() {
        assertTrue(verifier.verifyHost("cn-only.example.com", cert("cn-only")))
        assertFalse(verifier.verifyHost("other.example.com", cert("cn-only")))
        assertFalse(verifier.verifyHost("10.0.0.2", cert("ip-cn")))
    }

    @Test
    fun theTrustAnchorIsTheCaThatSignedTheCertificate() {
        val ca = cert("ca")
        val finder = TrustAnchorFinder.forCertificates(ca)
        // assertEquals relies on X509Certificate.equals, which compares the encoded forms, so an
        // equal copy of the CA also passes.
        assertEquals(ca, finder.findIssuer(cert("leaf")))
        // Issued in the CA's name, but signed by another key.
        assertNull(finder.findIssuer(cert("stranger")))
    }

    @Test
    fun theJvmsDefaultTrustManagerFindsItsOwnRoots() {
        val factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
        // A null KeyStore makes the factory load the JVM's default trust store.
        factory.init(null as KeyStore?)
        val trustManager = factory.trustManagers.filterIsInstance<X509TrustManager>().first()
        // Picks the first self-signed accepted issuer. first throws NoSuchElementException if the
        // JVM's store has none.
        val root = trustManager.acceptedIssuers.first { it.subjectX500Principal == it.issuerX500Principal }
        assertNotNull(TrustAnchorFinder.forTrustManager(trustManager).findIssuer(root))
        // The test CA is not in the JVM's store, so its leaf has no anchor there.
        assertNull(TrustAnchorFinder.forTrustManager(trustManager).findIssuer(cert("leaf")))
    }
}
