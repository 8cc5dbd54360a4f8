/*
 * A map that carries an X.509 certificate and, from construction, holds one entry: the certificate
 * issuer's distinguished name under issuerKey.
 */
package com.apptimize;

import java.security.cert.X509Certificate;
import java.util.HashMap;

final class IssuerMap extends HashMap<String, Object> {
    private static final String issuerKey;
    IssuerMap(X509Certificate cert) {
        this.cert = cert;
        // getName gives the issuer in RFC 2253 string form; a null certificate throws here.
        this.put(IssuerMap.issuerKey, this.cert.getIssuerX500Principal().getName());
    }

    final X509Certificate cert;

    static {
        // Decodes the XOR-obfuscated key.
        char[] charArray = "".toCharArray();
        for (int i = 0; i < charArray.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 40;
                    break;
                case 1:
                    key = 99;
                    break;
                case 2:
                    key = 48;
                    break;
                case 3:
                    key = 97;
                    break;
                default:
                    key = 43;
                    break;
            }
            charArray[i] = (char) (charArray[i] ^ key);
        }

        issuerKey = new String(charArray).intern();
    }

}
