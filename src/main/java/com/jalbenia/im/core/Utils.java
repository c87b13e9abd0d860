/*
 * Static helpers: getRawType reduces a reflection Type to its Class, and trustCerts sets up TLS
 * that accepts both the platform CAs and one X.509 certificate read from the app's assets.
 * trustCerts loads that certificate and wraps it in a hostname verifier and a trust manager. It
 * installs the verifier as the HttpsURLConnection default and builds an OkHttpClient with both,
 * which becomes socket.io's default web socket and call factory. If the asset cannot be read, the
 * certificate is null and both checks use platform behavior alone.
 */
package com.jalbenia.im.core;

import android.content.Context;

import okhttp3.OkHttpClient;

import com.jalbenia.im.core.helper.Lo;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import io.socket.client.IO;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Array;
import java.lang.reflect.GenericArrayType;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.lang.reflect.WildcardType;
import java.security.GeneralSecurityException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.Arrays;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class Utils {
    /**
     * Captured at class load, before trustCerts replaces the default, so the custom verifier can
     * delegate to the platform one instead of to itself.
     */
    private static final HostnameVerifier PLATFORM_HOSTNAME_VERIFIER = HttpsURLConnection.getDefaultHostnameVerifier();

    public Utils() {
    }

    /**
     * A Class is returned as is and a parameterized type gives its raw class (List<String> gives
     * List). For a generic array, the component's raw class is found recursively, so
     * List<String>[] gives List[]. A type variable gives Object, and a wildcard uses its first
     * upper bound, so ? extends Number gives Number. Any other Type implementation throws.
     */
    public static Class getRawType(Type type) {
        if(type == null) {
            throw new NullPointerException("type == null");
        } else if(type instanceof Class) {
            Lo.g("Type is a normal class");
            return (Class)type;
        } else if(type instanceof ParameterizedType) {
            Lo.g("Type is ParameterizedType");
            Type rawType = ((ParameterizedType)type).getRawType();
            if(!(rawType instanceof Class)) {
                throw new IllegalArgumentException();
            } else {
                return (Class)rawType;
            }
        } else if(type instanceof GenericArrayType) {
            Lo.g("Type is GenericArrayType");
            Type componentType = ((GenericArrayType)type).getGenericComponentType();
            // The zero-length array exists only to obtain the array class for the component.
            return Array.newInstance(getRawType(componentType), 0).getClass();
        } else if(type instanceof TypeVariable) {
            return Object.class;
        } else if(type instanceof WildcardType) {
            Lo.g("Type is WildcardType");
            // Java always reports at least one upper bound, Object for ? and for ? super X, so
            // index 0 is present.
            return getRawType(((WildcardType)type).getUpperBounds()[0]);
        } else {
            throw new IllegalArgumentException("Expected a Class, ParameterizedType, or GenericArrayType, but <" + type + "> is of type " + type.getClass().getName());
        }
    }

    public static void trustCerts(final Context context) {
        // Default asset name; the file is read from the app's assets.
        trustCerts(context, "we-meeting.crt");
    }

    public static void trustCerts(final Context context, final String assetName) {
        final java.security.cert.X509Certificate serverCert = loadCertificate(context, assetName);
        HostnameVerifier hv = serverHostnameVerifier(serverCert);
        // Installed process-wide for HttpsURLConnection before the try, so it stays in place even
        // if building the OkHttp client fails below.
        HttpsURLConnection.setDefaultHostnameVerifier(hv);

        // Install a trust manager that accepts the platform CAs and the bundled server certificate
        try {
            X509TrustManager trustManager = serverTrustManager(serverCert);
            SSLContext sc = null;
            sc = SSLContext.getInstance("SSL");
            // No key managers means no client certificate is offered; the single trust manager
            // decides server trust.
            sc.init(null, new TrustManager[]{trustManager}, new java.security.SecureRandom());
            OkHttpClient client = new OkHttpClient.Builder()
                    .hostnameVerifier(hv)
                    .sslSocketFactory(sc.getSocketFactory(), trustManager)
                    .build();
            // Both setters get the same client, so socket.io's web socket and HTTP calls share
            // these TLS settings.
            IO.setDefaultOkHttpWebSocketFactory(client);
            IO.setDefaultOkHttpCallFactory(client);
        } catch (KeyManagementException e) {
            // Failures are only printed; the IO defaults are then left as they were.
            ThrowableExtension.printStackTrace(e);
        } catch (NoSuchAlgorithmException e) {
            ThrowableExtension.printStackTrace(e);
        } catch (GeneralSecurityException e) {
            ThrowableExtension.printStackTrace(e);
        } catch (IOException e) {
            ThrowableExtension.printStackTrace(e);
        }
    }

    /**
     * Returns null on any failure, such as a missing asset or bad encoding, and callers treat null
     * as no bundled certificate; finally closes the stream either way.
     */
    private static java.security.cert.X509Certificate loadCertificate(Context context, String assetName) {
        InputStream in = null;
        try {
            in = context.getResources().getAssets().open(assetName);
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            return (java.security.cert.X509Certificate) cf.generateCertificate(in);
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * A null keystore makes the factory use the system default CAs, while a given keystore limits
     * trust to its entries; the first X509 manager found is returned.
     */
    private static X509TrustManager platformTrustManager(KeyStore keyStore) throws GeneralSecurityException {
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(keyStore);
        for (TrustManager tm : tmf.getTrustManagers()) {
            if (tm instanceof X509TrustManager) {
                return (X509TrustManager) tm;
            }
        }
        throw new KeyStoreException("No X509TrustManager available");
    }

    private static X509TrustManager serverTrustManager(final java.security.cert.X509Certificate serverCert)
            throws GeneralSecurityException, IOException {
        final X509TrustManager platform = platformTrustManager(null);
        X509TrustManager bundled = null;
        if (serverCert != null) {
            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            // A KeyStore must be loaded before entries can be set; load with nulls creates an
            // empty one holding only the server entry.
            keyStore.load(null, null);
            keyStore.setCertificateEntry("server", serverCert);
            bundled = platformTrustManager(keyStore);
        }
        // Final copy so the anonymous class can capture it.
        final X509TrustManager serverBundled = bundled;
        return new X509TrustManager() {
            public java.security.cert.X509Certificate[] getAcceptedIssuers() {
                // Appends the bundled certificate to the platform issuers, so 150 platform issuers
                // give 151.
                java.security.cert.X509Certificate[] issuers = platform.getAcceptedIssuers();
                if (serverCert == null) {
                    return issuers;
                }
                java.security.cert.X509Certificate[] all = Arrays.copyOf(issuers, issuers.length + 1);
                all[issuers.length] = serverCert;
                return all;
            }

            public void checkClientTrusted(
                    java.security.cert.X509Certificate[] certs, String authType) throws CertificateException {
                // Client certificates are checked against platform trust only.
                platform.checkClientTrusted(certs, authType);
            }

            public void checkServerTrusted(
                    java.security.cert.X509Certificate[] certs, String authType) throws CertificateException {
                // The chain is tried against platform CAs first. Only when that fails and a
                // bundled certificate exists is the chain checked against a keystore holding just
                // that certificate, and its exception then propagates.
                try {
                    platform.checkServerTrusted(certs, authType);
                } catch (CertificateException e) {
                    if (serverBundled == null) {
                        throw e;
                    }
                    serverBundled.checkServerTrusted(certs, authType);
                }
            }
        };
    }

    private static HostnameVerifier serverHostnameVerifier(final java.security.cert.X509Certificate serverCert) {
        return new HostnameVerifier() {
            @Override
            public boolean verify(String hostname, SSLSession session) {
                // The standard name check comes first; failing that, the connection is accepted
                // when the peer's leaf certificate equals the bundled one, whatever the hostname.
                if (PLATFORM_HOSTNAME_VERIFIER.verify(hostname, session)) {
                    return true;
                }
                if (serverCert == null) {
                    return false;
                }
                try {
                    Certificate[] peer = session.getPeerCertificates();
                    // peer[0] is the server's own certificate, first in the chain; a null or empty
                    // chain gives false.
                    return peer != null && peer.length > 0 && serverCert.equals(peer[0]);
                } catch (SSLPeerUnverifiedException e) {
                    return false;
                }
            }
        };
    }


}
