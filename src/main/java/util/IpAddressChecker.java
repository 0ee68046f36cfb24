package util;

import java.util.regex.Pattern;

/**
 * Tells IP address literals from host names by their text alone; nothing is looked up.
 */
public final class IpAddressChecker {
    private static final Pattern IPV4 = Pattern.compile(
            "(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)(\\.(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)){3}");
    private static final Pattern HEX_GROUP = Pattern.compile("[0-9a-fA-F]{1,4}");

    private IpAddressChecker() {
    }

    /**
     * True for an IPv4 dotted quad or an IPv6 literal, such as "10.0.0.1" or "fe80::1".
     */
    public static boolean isIpAddress(String host) {
        return host != null && (IPV4.matcher(host).matches() || isIpv6(host));
    }

    private static boolean isIpv6(String host) {
        int compressed = host.indexOf("::");
        if (host.indexOf(':') < 0 || compressed != host.lastIndexOf("::")
                || (host.startsWith(":") && compressed != 0)
                || (host.endsWith(":") && compressed != host.length() - 2)) {
            return false;
        }
        String[] groups = host.split(":", -1);
        int count = 0;
        for (int i = 0; i < groups.length; i++) {
            String group = groups[i];
            if (group.isEmpty()) {
                continue;
            }
            // The last two groups may be written as an IPv4 address, as in "::ffff:10.0.0.1".
            if (i == groups.length - 1 && IPV4.matcher(group).matches()) {
                count += 2;
            } else if (HEX_GROUP.matcher(group).matches()) {
                count++;
            } else {
                return false;
            }
        }
        return compressed >= 0 ? count < 8 : count == 8;
    }
}
