/*
 * Decides whether a peer certificate matches the host name a connection was made to. Hosts that
 * IpAddressChecker recognizes as IP addresses are compared as text against the certificate's IP
 * subject alternative names. Any other host is matched against the DNS alternative names, allowing
 * a single leading "*." wildcard, and falls back to the subject CN only when the certificate has
 * no DNS names at all. The class has one shared instance.
 */
package tlsverify;

import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSession;
import javax.security.auth.x500.X500Principal;

import util.IpAddressChecker;

public final class CertHostVerifier implements HostnameVerifier {
    public static final CertHostVerifier INSTANCE = new CertHostVerifier();

    private CertHostVerifier() {
        // Singleton class.
    }

    // Subject alternative name types: 2 is a DNS name, 7 is an IP address.
    public static List<String> getSubjectAltNames(X509Certificate cert) {
        // IP names come first in the result, then DNS names, each list in certificate order.
        List<String> ipNames = getAltNamesOfType(cert, 7);
        List<String> dnsNames = getAltNamesOfType(cert, 2);
        List<String> altNames = new ArrayList<String>(ipNames.size() + dnsNames.size());
        altNames.addAll(ipNames);
        altNames.addAll(dnsNames);
        return altNames;
    }

    private static List<String> getAltNamesOfType(X509Certificate cert, int type) {
        List<String> result = new ArrayList<String>();
        try {
            // getSubjectAlternativeNames returns null when the certificate has no such extension,
            // which is treated the same as a parse failure: an empty list.
            Collection<List<?>> entries = cert.getSubjectAlternativeNames();
            if (entries == null) {
                return Collections.emptyList();
            }
            for (List<?> entry : entries) {
                // Entries shorter than two elements cannot hold both a type and a value, so they
                // are skipped.
                if (entry == null || entry.size() < 2) {
                    continue;
                }
                Integer altNameType = (Integer) entry.get(0);
                if (altNameType == null || altNameType != type) {
                    continue;
                }
                // For DNS names and IP addresses the standard API supplies the value as a String,
                // which is the only kind this cast accepts.
                String altName = (String) entry.get(1);
                if (altName != null) {
                    result.add(altName);
                }
            }
            return result;
        } catch (CertificateParsingException e) {
            return Collections.emptyList();
        }
    }

    /**
     * Quick and dirty pattern matching. The only pattern allowed is "*.[domain]"
     * matching one level only.
     */
    private boolean matchesHostname(String hostname, String pattern) {
        // Reject null, empty and malformed hostnames and patterns.
        if (hostname == null || hostname.length() == 0 || hostname.startsWith(".")
                || hostname.endsWith("..") || pattern == null || pattern.length() == 0
                || pattern.startsWith(".") || pattern.endsWith("..")) {
            // Empty labels are rejected up front, whether from a leading dot or a doubled trailing
            // dot.
            return false;
        }

        // Add trailing periods if needed.
        if (!hostname.endsWith(".")) {
            // Appending a dot makes "example.com" and "example.com." compare as the same name.
            hostname = hostname + '.';
        }
        if (!pattern.endsWith(".")) {
            pattern = pattern + '.';
        }

        // Lowercase the values.
        pattern = pattern.toLowerCase(Locale.US);

        // Check for exact match or valid wildcard match
        if (pattern.contains("*")) {
            // Wildcard only supported at start of domain.
            if (pattern.startsWith("*.") && pattern.indexOf('*', 1) == -1) {
                if (hostname.length() < pattern.length()) {
                    return false;
                }

                // Special case for pattern only being wildcard.
                if ("*.".equals(pattern)) {
                    return false;
                }

                // Match various parts of domain.
                String remainder = pattern.substring(1);
                if (!hostname.endsWith(remainder)) {
                    return false;
                }
                int prefixLength = hostname.length() - remainder.length();
                if (prefixLength <= 0) {
                    return true;
                }
    
                // The wildcard must not match across a dot.
                final int dot = hostname.lastIndexOf('.', prefixLength - 1);
                if (dot != -1) {
                    return false;
                }
                return true;
            }
        } else {
            return hostname.equals(pattern);
        }
        return false;
    }

    private boolean verifyCommonName(String host, X509Certificate cert) {
        host = host.toLowerCase(Locale.US);
        // The flag records whether any DNS alternative name exists. The CN is consulted only when
        // the list is empty, not when the names merely fail to match.
        boolean hasDnsNames = false;
        List<String> dnsNames = getAltNamesOfType(cert, 2);
        for (String dnsName : dnsNames) {
            hasDnsNames = true;
            if (matchesHostname(host, dnsName)) {
                return true;
            }
        }
        if (!hasDnsNames) {
            X500Principal nameDn = cert.getSubjectX500Principal();
            DistinguishedNameReader reader = new DistinguishedNameReader(nameDn);
            // The CN value found by the reader goes through the same wildcard rules as the DNS
            // names.
            String cn = reader.findAttribute("cn");
            if (cn != null) {
                return matchesHostname(host, cn);
            }
        }
        return false;
    }

    private boolean verifyIpAddress(String expectedIp, X509Certificate cert) {
        List<String> ips = getAltNamesOfType(cert, 7);
        int len = ips.size();
        for (int i = 0; i < len; i++) {
            // Compared as text ignoring case, so IPv6 hex digits in either case match, but other
            // spellings of the same address do not.
            if (expectedIp.equalsIgnoreCase(ips.get(i))) {
                return true;
            }
        }
        return false;
    }

    public boolean verifyHost(String host, X509Certificate cert) {
        // IP hosts are not lowercased and bypass matchesHostname entirely.
        if (IpAddressChecker.isIpAddress(host)) {
            return verifyIpAddress(host, cert);
        } else {
            return verifyCommonName(host, cert);
        }
    }

    @Override
    public boolean verify(final String host, final SSLSession session) {
        try {
            // The first peer certificate is the server's own. An unverified peer surfaces as an
            // SSLException and yields false.
            final X509Certificate cert = (X509Certificate) session.getPeerCertificates()[0];
            return verifyHost(host, cert);
        } catch (final SSLException e) {
            return false;
        }
    }
}
