/*
 * Sends blocking HTTP GET and POST requests through one shared OkHttpClient and hands each result
 * back as a pair of the closed Response and its body text. getClient builds that client lazily on
 * first use. It parses the embedded certificate bytes and merges them with every
 * trusted-certificate entry of the device CA store into a fresh trust store. It then wires the
 * resulting X.509 trust manager into a TLS socket factory. The client is cached in a static field,
 * so later requests from any caller reuse it, and POST bodies get their media type from a short
 * keyword mapped to one of two constants.
 */
package com.talronix.mobileaccess.service.mobileEndpoints;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.AbstractMap;
import java.util.Arrays;
import java.util.Enumeration;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class MobileEndpoint {
    /**
     * Shared client, null until the first getClient call; once set, by either the custom trust
     * path or the fallback, it is never rebuilt or cleared.
     */
    private static OkHttpClient _client;
    /**
     * Media type selected by the keyword json; it declares UTF-8 as the charset.
     */
    private static final MediaType json = MediaType.parse("application/json; charset=utf-8");
    /**
     * Media type selected by the keyword urlEncoded; it carries no charset parameter.
     */
    private static final MediaType urlEncoded = MediaType.parse("application/x-www-form-urlencoded");

    /**
     * DER-encoded certificate bytes that getClient parses with an X.509 CertificateFactory and
     * adds to the trust store as an extra trust anchor; bytes that no longer parse make getClient
     * fall back to the default client.
     */
    private static final byte[] rmsRoot = new byte[] {
            (byte)0x30, (byte)0x82, (byte)0x03, (byte)0x8e, (byte)0x30, (byte)0x82, (byte)0x02, (byte)0x76,
            (byte)0xa0, (byte)0x03, (byte)0x02, (byte)0x01, (byte)0x02, (byte)0x02, (byte)0x10, (byte)0x03,
            (byte)0x3a, (byte)0xf1, (byte)0xe6, (byte)0xa7, (byte)0x11, (byte)0xa9, (byte)0xa0, (byte)0xbb,
            (byte)0x28, (byte)0x64, (byte)0xb1, (byte)0x1d, (byte)0x09, (byte)0xfa, (byte)0xe5, (byte)0x30,
            (byte)0x0d, (byte)0x06, (byte)0x09, (byte)0x2a, (byte)0x86, (byte)0x48, (byte)0x86, (byte)0xf7,
            (byte)0x0d, (byte)0x01, (byte)0x01, (byte)0x0b, (byte)0x05, (byte)0x00, (byte)0x30, (byte)0x61,
            (byte)0x31, (byte)0x0b, (byte)0x30, (byte)0x09, (byte)0x06, (byte)0x03, (byte)0x55, (byte)0x04,
            (byte)0x06, (byte)0x13, (byte)0x02, (byte)0x55, (byte)0x53, (byte)0x31, (byte)0x15, (byte)0x30,
            (byte)0x13, (byte)0x06, (byte)0x03, (byte)0x55, (byte)0x04, (byte)0x0a, (byte)0x13, (byte)0x0c,
            (byte)0x44, (byte)0x69, (byte)0x67, (byte)0x69, (byte)0x43, (byte)0x65, (byte)0x72, (byte)0x74,
            (byte)0x20, (byte)0x49, (byte)0x6e, (byte)0x63, (byte)0x31, (byte)0x19, (byte)0x30, (byte)0x17,
            (byte)0x06, (byte)0x03, (byte)0x55, (byte)0x04, (byte)0x0b, (byte)0x13, (byte)0x10, (byte)0x77,
            (byte)0x77, (byte)0x77, (byte)0x2e, (byte)0x64, (byte)0x69, (byte)0x67, (byte)0x69, (byte)0x63,
            (byte)0x65, (byte)0x72, (byte)0x74, (byte)0x2e, (byte)0x63, (byte)0x6f, (byte)0x6d, (byte)0x31,
            (byte)0x20, (byte)0x30, (byte)0x1e, (byte)0x06, (byte)0x03, (byte)0x55, (byte)0x04, (byte)0x03,
            (byte)0x13, (byte)0x17, (byte)0x44, (byte)0x69, (byte)0x67, (byte)0x69, (byte)0x43, (byte)0x65,
            (byte)0x72, (byte)0x74, (byte)0x20, (byte)0x47, (byte)0x6c, (byte)0x6f, (byte)0x62, (byte)0x61,
            (byte)0x6c, (byte)0x20, (byte)0x52, (byte)0x6f, (byte)0x6f, (byte)0x74, (byte)0x20, (byte)0x47,
            (byte)0x32, (byte)0x30, (byte)0x1e, (byte)0x17, (byte)0x0d, (byte)0x31, (byte)0x33, (byte)0x30,
            (byte)0x38, (byte)0x30, (byte)0x31, (byte)0x31, (byte)0x32, (byte)0x30, (byte)0x30, (byte)0x30,
            (byte)0x30, (byte)0x5a, (byte)0x17, (byte)0x0d, (byte)0x33, (byte)0x38, (byte)0x30, (byte)0x31,
            (byte)0x31, (byte)0x35, (byte)0x31, (byte)0x32, (byte)0x30, (byte)0x30, (byte)0x30, (byte)0x30,
            (byte)0x5a, (byte)0x30, (byte)0x61, (byte)0x31, (byte)0x0b, (byte)0x30, (byte)0x09, (byte)0x06,
            (byte)0x03, (byte)0x55, (byte)0x04, (byte)0x06, (byte)0x13, (byte)0x02, (byte)0x55, (byte)0x53,
            (byte)0x31, (byte)0x15, (byte)0x30, (byte)0x13, (byte)0x06, (byte)0x03, (byte)0x55, (byte)0x04,
            (byte)0x0a, (byte)0x13, (byte)0x0c, (byte)0x44, (byte)0x69, (byte)0x67, (byte)0x69, (byte)0x43,
            (byte)0x65, (byte)0x72, (byte)0x74, (byte)0x20, (byte)0x49, (byte)0x6e, (byte)0x63, (byte)0x31,
            (byte)0x19, (byte)0x30, (byte)0x17, (byte)0x06, (byte)0x03, (byte)0x55, (byte)0x04, (byte)0x0b,
            (byte)0x13, (byte)0x10, (byte)0x77, (byte)0x77, (byte)0x77, (byte)0x2e, (byte)0x64, (byte)0x69,
            (byte)0x67, (byte)0x69, (byte)0x63, (byte)0x65, (byte)0x72, (byte)0x74, (byte)0x2e, (byte)0x63,
            (byte)0x6f, (byte)0x6d, (byte)0x31, (byte)0x20, (byte)0x30, (byte)0x1e, (byte)0x06, (byte)0x03,
            (byte)0x55, (byte)0x04, (byte)0x03, (byte)0x13, (byte)0x17, (byte)0x44, (byte)0x69, (byte)0x67,
            (byte)0x69, (byte)0x43, (byte)0x65, (byte)0x72, (byte)0x74, (byte)0x20, (byte)0x47, (byte)0x6c,
            (byte)0x6f, (byte)0x62, (byte)0x61, (byte)0x6c, (byte)0x20, (byte)0x52, (byte)0x6f, (byte)0x6f,
            (byte)0x74, (byte)0x20, (byte)0x47, (byte)0x32, (byte)0x30, (byte)0x82, (byte)0x01, (byte)0x22,
            (byte)0x30, (byte)0x0d, (byte)0x06, (byte)0x09, (byte)0x2a, (byte)0x86, (byte)0x48, (byte)0x86,
            (byte)0xf7, (byte)0x0d, (byte)0x01, (byte)0x01, (byte)0x01, (byte)0x05, (byte)0x00, (byte)0x03,
            (byte)0x82, (byte)0x01, (byte)0x0f, (byte)0x00, (byte)0x30, (byte)0x82, (byte)0x01, (byte)0x0a,
            (byte)0x02, (byte)0x82, (byte)0x01, (byte)0x01, (byte)0x00, (byte)0xbb, (byte)0x37, (byte)0xcd,
            (byte)0x34, (byte)0xdc, (byte)0x7b, (byte)0x6b, (byte)0xc9, (byte)0xb2, (byte)0x68, (byte)0x90,
            (byte)0xad, (byte)0x4a, (byte)0x75, (byte)0xff, (byte)0x46, (byte)0xba, (byte)0x21, (byte)0x0a,
            (byte)0x08, (byte)0x8d, (byte)0xf5, (byte)0x19, (byte)0x54, (byte)0xc9, (byte)0xfb, (byte)0x88,
            (byte)0xdb, (byte)0xf3, (byte)0xae, (byte)0xf2, (byte)0x3a, (byte)0x89, (byte)0x91, (byte)0x3c,
            (byte)0x7a, (byte)0xe6, (byte)0xab, (byte)0x06, (byte)0x1a, (byte)0x6b, (byte)0xcf, (byte)0xac,
            (byte)0x2d, (byte)0xe8, (byte)0x5e, (byte)0x09, (byte)0x24, (byte)0x44, (byte)0xba, (byte)0x62,
            (byte)0x9a, (byte)0x7e, (byte)0xd6, (byte)0xa3, (byte)0xa8, (byte)0x7e, (byte)0xe0, (byte)0x54,
            (byte)0x75, (byte)0x20, (byte)0x05, (byte)0xac, (byte)0x50, (byte)0xb7, (byte)0x9c, (byte)0x63,
            (byte)0x1a, (byte)0x6c, (byte)0x30, (byte)0xdc, (byte)0xda, (byte)0x1f, (byte)0x19, (byte)0xb1,
            (byte)0xd7, (byte)0x1e, (byte)0xde, (byte)0xfd, (byte)0xd7, (byte)0xe0, (byte)0xcb, (byte)0x94,
            (byte)0x83, (byte)0x37, (byte)0xae, (byte)0xec, (byte)0x1f, (byte)0x43, (byte)0x4e, (byte)0xdd,
            (byte)0x7b, (byte)0x2c, (byte)0xd2, (byte)0xbd, (byte)0x2e, (byte)0xa5, (byte)0x2f, (byte)0xe4,
            (byte)0xa9, (byte)0xb8, (byte)0xad, (byte)0x3a, (byte)0xd4, (byte)0x99, (byte)0xa4, (byte)0xb6,
            (byte)0x25, (byte)0xe9, (byte)0x9b, (byte)0x6b, (byte)0x00, (byte)0x60, (byte)0x92, (byte)0x60,
            (byte)0xff, (byte)0x4f, (byte)0x21, (byte)0x49, (byte)0x18, (byte)0xf7, (byte)0x67, (byte)0x90,
            (byte)0xab, (byte)0x61, (byte)0x06, (byte)0x9c, (byte)0x8f, (byte)0xf2, (byte)0xba, (byte)0xe9,
            (byte)0xb4, (byte)0xe9, (byte)0x92, (byte)0x32, (byte)0x6b, (byte)0xb5, (byte)0xf3, (byte)0x57,
            (byte)0xe8, (byte)0x5d, (byte)0x1b, (byte)0xcd, (byte)0x8c, (byte)0x1d, (byte)0xab, (byte)0x95,
            (byte)0x04, (byte)0x95, (byte)0x49, (byte)0xf3, (byte)0x35, (byte)0x2d, (byte)0x96, (byte)0xe3,
            (byte)0x49, (byte)0x6d, (byte)0xdd, (byte)0x77, (byte)0xe3, (byte)0xfb, (byte)0x49, (byte)0x4b,
            (byte)0xb4, (byte)0xac, (byte)0x55, (byte)0x07, (byte)0xa9, (byte)0x8f, (byte)0x95, (byte)0xb3,
            (byte)0xb4, (byte)0x23, (byte)0xbb, (byte)0x4c, (byte)0x6d, (byte)0x45, (byte)0xf0, (byte)0xf6,
            (byte)0xa9, (byte)0xb2, (byte)0x95, (byte)0x30, (byte)0xb4, (byte)0xfd, (byte)0x4c, (byte)0x55,
            (byte)0x8c, (byte)0x27, (byte)0x4a, (byte)0x57, (byte)0x14, (byte)0x7c, (byte)0x82, (byte)0x9d,
            (byte)0xcd, (byte)0x73, (byte)0x92, (byte)0xd3, (byte)0x16, (byte)0x4a, (byte)0x06, (byte)0x0c,
            (byte)0x8c, (byte)0x50, (byte)0xd1, (byte)0x8f, (byte)0x1e, (byte)0x09, (byte)0xbe, (byte)0x17,
            (byte)0xa1, (byte)0xe6, (byte)0x21, (byte)0xca, (byte)0xfd, (byte)0x83, (byte)0xe5, (byte)0x10,
            (byte)0xbc, (byte)0x83, (byte)0xa5, (byte)0x0a, (byte)0xc4, (byte)0x67, (byte)0x28, (byte)0xf6,
            (byte)0x73, (byte)0x14, (byte)0x14, (byte)0x3d, (byte)0x46, (byte)0x76, (byte)0xc3, (byte)0x87,
            (byte)0x14, (byte)0x89, (byte)0x21, (byte)0x34, (byte)0x4d, (byte)0xaf, (byte)0x0f, (byte)0x45,
            (byte)0x0c, (byte)0xa6, (byte)0x49, (byte)0xa1, (byte)0xba, (byte)0xbb, (byte)0x9c, (byte)0xc5,
            (byte)0xb1, (byte)0x33, (byte)0x83, (byte)0x29, (byte)0x85, (byte)0x02, (byte)0x03, (byte)0x01,
            (byte)0x00, (byte)0x01, (byte)0xa3, (byte)0x42, (byte)0x30, (byte)0x40, (byte)0x30, (byte)0x0f,
            (byte)0x06, (byte)0x03, (byte)0x55, (byte)0x1d, (byte)0x13, (byte)0x01, (byte)0x01, (byte)0xff,
            (byte)0x04, (byte)0x05, (byte)0x30, (byte)0x03, (byte)0x01, (byte)0x01, (byte)0xff, (byte)0x30,
            (byte)0x0e, (byte)0x06, (byte)0x03, (byte)0x55, (byte)0x1d, (byte)0x0f, (byte)0x01, (byte)0x01,
            (byte)0xff, (byte)0x04, (byte)0x04, (byte)0x03, (byte)0x02, (byte)0x01, (byte)0x86, (byte)0x30,
            (byte)0x1d, (byte)0x06, (byte)0x03, (byte)0x55, (byte)0x1d, (byte)0x0e, (byte)0x04, (byte)0x16,
            (byte)0x04, (byte)0x14, (byte)0x4e, (byte)0x22, (byte)0x54, (byte)0x20, (byte)0x18, (byte)0x95,
            (byte)0xe6, (byte)0xe3, (byte)0x6e, (byte)0xe6, (byte)0x0f, (byte)0xfa, (byte)0xfa, (byte)0xb9,
            (byte)0x12, (byte)0xed, (byte)0x06, (byte)0x17, (byte)0x8f, (byte)0x39, (byte)0x30, (byte)0x0d,
            (byte)0x06, (byte)0x09, (byte)0x2a, (byte)0x86, (byte)0x48, (byte)0x86, (byte)0xf7, (byte)0x0d,
            (byte)0x01, (byte)0x01, (byte)0x0b, (byte)0x05, (byte)0x00, (byte)0x03, (byte)0x82, (byte)0x01,
            (byte)0x01, (byte)0x00, (byte)0x60, (byte)0x67, (byte)0x28, (byte)0x94, (byte)0x6f, (byte)0x0e,
            (byte)0x48, (byte)0x63, (byte)0xeb, (byte)0x31, (byte)0xdd, (byte)0xea, (byte)0x67, (byte)0x18,
            (byte)0xd5, (byte)0x89, (byte)0x7d, (byte)0x3c, (byte)0xc5, (byte)0x8b, (byte)0x4a, (byte)0x7f,
            (byte)0xe9, (byte)0xbe, (byte)0xdb, (byte)0x2b, (byte)0x17, (byte)0xdf, (byte)0xb0, (byte)0x5f,
            (byte)0x73, (byte)0x77, (byte)0x2a, (byte)0x32, (byte)0x13, (byte)0x39, (byte)0x81, (byte)0x67,
            (byte)0x42, (byte)0x84, (byte)0x23, (byte)0xf2, (byte)0x45, (byte)0x67, (byte)0x35, (byte)0xec,
            (byte)0x88, (byte)0xbf, (byte)0xf8, (byte)0x8f, (byte)0xb0, (byte)0x61, (byte)0x0c, (byte)0x34,
            (byte)0xa4, (byte)0xae, (byte)0x20, (byte)0x4c, (byte)0x84, (byte)0xc6, (byte)0xdb, (byte)0xf8,
            (byte)0x35, (byte)0xe1, (byte)0x76, (byte)0xd9, (byte)0xdf, (byte)0xa6, (byte)0x42, (byte)0xbb,
            (byte)0xc7, (byte)0x44, (byte)0x08, (byte)0x86, (byte)0x7f, (byte)0x36, (byte)0x74, (byte)0x24,
            (byte)0x5a, (byte)0xda, (byte)0x6c, (byte)0x0d, (byte)0x14, (byte)0x59, (byte)0x35, (byte)0xbd,
            (byte)0xf2, (byte)0x49, (byte)0xdd, (byte)0xb6, (byte)0x1f, (byte)0xc9, (byte)0xb3, (byte)0x0d,
            (byte)0x47, (byte)0x2a, (byte)0x3d, (byte)0x99, (byte)0x2f, (byte)0xbb, (byte)0x5c, (byte)0xbb,
            (byte)0xb5, (byte)0xd4, (byte)0x20, (byte)0xe1, (byte)0x99, (byte)0x5f, (byte)0x53, (byte)0x46,
            (byte)0x15, (byte)0xdb, (byte)0x68, (byte)0x9b, (byte)0xf0, (byte)0xf3, (byte)0x30, (byte)0xd5,
            (byte)0x3e, (byte)0x31, (byte)0xe2, (byte)0x8d, (byte)0x84, (byte)0x9e, (byte)0xe3, (byte)0x8a,
            (byte)0xda, (byte)0xda, (byte)0x96, (byte)0x3e, (byte)0x35, (byte)0x13, (byte)0xa5, (byte)0x5f,
            (byte)0xf0, (byte)0xf9, (byte)0x70, (byte)0x50, (byte)0x70, (byte)0x47, (byte)0x41, (byte)0x11,
            (byte)0x57, (byte)0x19, (byte)0x4e, (byte)0xc0, (byte)0x8f, (byte)0xae, (byte)0x06, (byte)0xc4,
            (byte)0x95, (byte)0x13, (byte)0x17, (byte)0x2f, (byte)0x1b, (byte)0x25, (byte)0x9f, (byte)0x75,
            (byte)0xf2, (byte)0xb1, (byte)0x8e, (byte)0x99, (byte)0xa1, (byte)0x6f, (byte)0x13, (byte)0xb1,
            (byte)0x41, (byte)0x71, (byte)0xfe, (byte)0x88, (byte)0x2a, (byte)0xc8, (byte)0x4f, (byte)0x10,
            (byte)0x20, (byte)0x55, (byte)0xd7, (byte)0xf3, (byte)0x14, (byte)0x45, (byte)0xe5, (byte)0xe0,
            (byte)0x44, (byte)0xf4, (byte)0xea, (byte)0x87, (byte)0x95, (byte)0x32, (byte)0x93, (byte)0x0e,
            (byte)0xfe, (byte)0x53, (byte)0x46, (byte)0xfa, (byte)0x2c, (byte)0x9d, (byte)0xff, (byte)0x8b,
            (byte)0x22, (byte)0xb9, (byte)0x4b, (byte)0xd9, (byte)0x09, (byte)0x45, (byte)0xa4, (byte)0xde,
            (byte)0xa4, (byte)0xb8, (byte)0x9a, (byte)0x58, (byte)0xdd, (byte)0x1b, (byte)0x7d, (byte)0x52,
            (byte)0x9f, (byte)0x8e, (byte)0x59, (byte)0x43, (byte)0x88, (byte)0x81, (byte)0xa4, (byte)0x9e,
            (byte)0x26, (byte)0xd5, (byte)0x6f, (byte)0xad, (byte)0xdd, (byte)0x0d, (byte)0xc6, (byte)0x37,
            (byte)0x7d, (byte)0xed, (byte)0x03, (byte)0x92, (byte)0x1b, (byte)0xe5, (byte)0x77, (byte)0x5f,
            (byte)0x76, (byte)0xee, (byte)0x3c, (byte)0x8d, (byte)0xc4, (byte)0x5d, (byte)0x56, (byte)0x5b,
            (byte)0xa2, (byte)0xd9, (byte)0x66, (byte)0x6e, (byte)0xb3, (byte)0x35, (byte)0x37, (byte)0xe5,
            (byte)0x32, (byte)0xb6
    };

    /**
     * Pulls the single X.509 trust manager out of an initialised factory. The check demands
     * exactly one manager of type X509TrustManager, because the OkHttp builder call in getClient
     * takes that type. Any other result throws IllegalStateException, which getClient catches and
     * answers with the fallback client.
     */
    private static X509TrustManager getTrustManager(TrustManagerFactory tmf) throws IllegalStateException {
        TrustManager[] trustManagers = tmf.getTrustManagers();
        if (trustManagers.length != 1 || !(trustManagers[0] instanceof X509TrustManager)) {
            throw new IllegalStateException(
                    "Unexpected default trust managers:" + Arrays.toString(trustManagers));
        }
        return (X509TrustManager) trustManagers[0];
    }

    /**
     * Returns an OkHttpClient. If one exists in storage it will be returned, if not one will be created.
     */
    public synchronized static OkHttpClient getClient() {
        // Fast path: after the first build, successful or not, the cached client is returned;
        // because the method is synchronized, concurrent first callers wait here instead of each
        // building its own client.
        if ( _client != null ) return _client;

        try {
            // The platform's default algorithm is used so the factory yields the same kind of
            // trust manager the system would, only fed with the custom store.
            String defaultAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(defaultAlgorithm);

            CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
            // Turns the embedded bytes into a certificate object; malformed bytes throw
            // CertificateException and end in the fallback client.
            X509Certificate rootCert = (X509Certificate)certificateFactory.generateCertificate(new ByteArrayInputStream(rmsRoot));

            // AndroidCAStore is the Android key store type that exposes the device's trusted CA
            // certificates; where that type is unavailable, getInstance throws and the catch block
            // takes over.
            KeyStore androidCAStore = KeyStore.getInstance("AndroidCAStore");
            // This store type is initialised with no stream and no password, so its contents come
            // from the platform rather than from a file.
            androidCAStore.load(null, null);
            KeyStore rmsTrustStore = KeyStore.getInstance(KeyStore.getDefaultType());
            // Loading with null creates an empty store of the default type; without this call
            // setCertificateEntry would throw KeyStoreException because the store would be
            // uninitialised.
            rmsTrustStore.load(null, null);
            // The embedded certificate goes in first under a fixed alias, so the store holds it
            // alongside the system CAs copied below.
            rmsTrustStore.setCertificateEntry("rms root", rootCert);
            Enumeration<String> aliases = androidCAStore.aliases();
            while(aliases.hasMoreElements()) {
                String alias = aliases.nextElement();
                // Entries that are not trusted-certificate entries are skipped. The effect is that
                // the client trusts every CA the device store lists plus the embedded one, not the
                // embedded one alone.
                if(androidCAStore.isCertificateEntry(alias))
                    rmsTrustStore.setCertificateEntry(alias, androidCAStore.getCertificate(alias));
            }

            // Initialising with the merged store means server chains are accepted when they lead
            // to any certificate it contains.
            tmf.init(rmsTrustStore);
            X509TrustManager x509TrustManager = getTrustManager(tmf);
            SSLContext sslContext = SSLContext.getInstance("TLS");
            TrustManager[] trustManagers = new TrustManager[]{x509TrustManager};
            // A null key manager array means no client certificate is offered, and a null random
            // source makes the context use its default; only the one trust manager is installed.
            sslContext.init(null, trustManagers, null);
            SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();
            // The same trust manager is passed next to the socket factory, so OkHttp's own
            // certificate chain handling agrees with what the handshake accepts.
            _client = new OkHttpClient.Builder()
                    .sslSocketFactory(sslSocketFactory, x509TrustManager)
                    .build();
        } catch (Exception e) {
            // Any failure in the custom setup (missing store type, unparsable certificate bytes,
            // failed trust manager check) is printed and replaced by a plain OkHttpClient with the
            // platform's default trust and without the embedded certificate. That client is cached
            // too, so the custom setup is not retried while the class stays loaded.
            e.printStackTrace();
            _client = new OkHttpClient();
        }
        return _client;
    }
    /**
     * Performs a new Get request at the given url, and returns the response as a SimpleEntry.
     * @param url Url to make the GET request to.
     */
    static AbstractMap.SimpleEntry<Response, String> get(String url) throws IOException {
        // Builds a plain GET; url throws IllegalArgumentException for a string that is not an http
        // or https URL.
        Request request = new Request.Builder().url(url).build();
        // execute blocks the calling thread until the response arrives, and network errors surface
        // as IOException. The try-with-resources closes the response on return, so the body is
        // read into a string first. Callers should take the text from the entry value and use the
        // Response key only for its status and headers.
        try (Response response = getClient().newCall(request).execute()) {
            // string reads the whole body into memory and decodes it with the charset from the
            // response Content-Type; it can be called only once per response.
            String responseStr = response.body().string();
            AbstractMap.SimpleEntry<Response, String> mapEntry = new AbstractMap.SimpleEntry<>(response, responseStr);
            return mapEntry;
        }
    }
    /**
     * Performs a new post request at the given url to provided content in given content type.
     *
     * @param url         Url to make the Post Request to.
     * @param content     The content to POST.
     * @param contentType The content type to post. "json" or "urlEncoded"
     */
    static AbstractMap.SimpleEntry<Response, String> post(String url, String content, String contentType)
            throws IOException {
        // The keyword is resolved before any network work, so an unknown contentType fails with
        // UnsupportedEncodingException without sending a request.
        RequestBody body = RequestBody.create(getMediaTypeFromContentType(contentType), content);
        Request request = new Request.Builder().url(url).post(body).build();
        // Same blocking call and read-then-close pattern as get.
        try (Response response = getClient().newCall(request).execute()) {
            String responseStr = response.body().string();
            AbstractMap.SimpleEntry<Response, String> mapEntry = new AbstractMap.SimpleEntry<>(response, responseStr);
            return mapEntry;
        }
    }

    /**
     * Same as the three-argument post, plus a Cookie request header whose value is the given
     * string sent verbatim.
     */
    static AbstractMap.SimpleEntry<Response, String> post(String url, String content, String contentType, String cookie)
            throws IOException {
        RequestBody body = RequestBody.create(getMediaTypeFromContentType(contentType), content);
        // addHeader appends rather than replaces, and the value is not parsed, so a full
        // Set-Cookie line with attributes would be sent exactly as passed.
        Request request = new Request.Builder().url(url).post(body).addHeader("Cookie", cookie).build();
        try (Response response = getClient().newCall(request).execute()) {
            String responseStr = response.body().string();
            AbstractMap.SimpleEntry<Response, String> mapEntry = new AbstractMap.SimpleEntry<>(response, responseStr);
            return mapEntry;
        }
    }

    /**
     * Maps the keyword case-insensitively: json, JSON or Json select the JSON type, and urlEncoded
     * or URLENCODED select the form type. Any other word throws UnsupportedEncodingException, an
     * IOException subtype, so it travels through the callers' IOException handling. A null keyword
     * throws NullPointerException from the equalsIgnoreCase call.
     */
    private static MediaType getMediaTypeFromContentType(String contentType) throws UnsupportedEncodingException {
        if(contentType.equalsIgnoreCase("json")){
            return json;
        }else if(contentType.equalsIgnoreCase("urlEncoded")){
            return urlEncoded;
        }else{
            throw new UnsupportedEncodingException();
        }
    }
}
