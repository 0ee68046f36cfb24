package tlsverify;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import javax.security.auth.x500.X500Principal;

/**
 * Reads attribute values out of a distinguished name in its RFC 2253 form, where the most specific
 * attribute comes first.
 */
final class DistinguishedNameReader {
    private final String dn;
    private int pos;

    DistinguishedNameReader(X500Principal principal) {
        dn = principal.getName(X500Principal.RFC2253);
    }

    /**
     * The value of the most specific attribute of the given type, such as "cn", with quotes and
     * escapes undone; null when the name has none.
     */
    String findAttribute(String attributeType) {
        pos = 0;
        while (pos < dn.length()) {
            int equals = dn.indexOf('=', pos);
            if (equals < 0) {
                return null;
            }
            String type = dn.substring(pos, equals).trim();
            pos = equals + 1;
            String value = readValue();
            if (type.equalsIgnoreCase(attributeType)) {
                return value;
            }
            // Skips the ',' or '+' that ends the value.
            pos++;
        }
        return null;
    }

    /**
     * Reads from pos up to the next unescaped ',' or '+' outside quotes, which pos is left on.
     */
    private String readValue() {
        StringBuilder value = new StringBuilder();
        // Escaped bytes such as "\C3\A9" are gathered and decoded together as UTF-8.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        boolean quoted = false;
        for (; pos < dn.length(); pos++) {
            char c = dn.charAt(pos);
            if (c == '\\' && pos + 1 < dn.length()) {
                char next = dn.charAt(++pos);
                if (pos + 1 < dn.length() && isHex(next) && isHex(dn.charAt(pos + 1))) {
                    bytes.write(Integer.parseInt(dn.substring(pos, pos + 2), 16));
                    pos++;
                    continue;
                }
                c = next;
            } else if (c == '"') {
                quoted = !quoted;
                continue;
            } else if (!quoted && (c == ',' || c == '+')) {
                break;
            }
            flush(bytes, value);
            value.append(c);
        }
        flush(bytes, value);
        return value.toString();
    }

    private static void flush(ByteArrayOutputStream bytes, StringBuilder value) {
        if (bytes.size() > 0) {
            value.append(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
            bytes.reset();
        }
    }

    private static boolean isHex(char c) {
        return Character.digit(c, 16) >= 0;
    }
}
