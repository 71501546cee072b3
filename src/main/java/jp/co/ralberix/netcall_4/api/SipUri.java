/*
 * Percent-escapes the user part of a SIP URI over its UTF-8 bytes.
 */
package jp.co.ralberix.netcall_4.api;

import java.nio.charset.StandardCharsets;

public final class SipUri {
    // Besides letters and digits, what the user part of a SIP URI may hold as is (RFC 3261, 25.1).
    private static final String USER_CHARS = "-_.!~*'()&=+$,;?/";

    private SipUri() {}

    /**
     * Escapes every other character of the user part as %XX of its UTF-8 bytes.
     */
    public static String encodeUser(String user) {
        StringBuilder sb = new StringBuilder();
        // Every byte of a multi-byte character is 0x80 or more, so none of them is kept and each
        // is escaped: "é" gives %C3%A9.
        for (byte b : user.getBytes(StandardCharsets.UTF_8)) {
            char c = (char) (b & 0xff);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || USER_CHARS.indexOf(c) >= 0) {
                sb.append(c);
            } else {
                // Each escape is two uppercase hex digits, so a space gives %20.
                sb.append(String.format("%%%02X", b & 0xff));
            }
        }
        return sb.toString();
    }
}
