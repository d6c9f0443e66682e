/*
 * Builds the TLS pieces used for HTTPS connections: one shared hostname verifier, and a socket
 * factory whose trust store is read from an app asset chosen by the current brand.
 */
package com.huawei.hms.framework.network.grs.h.g;

import android.content.Context;

import com.huawei.hms.framework.network.grs.GrsApp;

import secure.ssl.SecureSslSocketFactory;
import secure.ssl.SslTrustManager;
import secure.ssl.hostname.SslHostnameVerifier;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSocketFactory;

/**
 * Provides the SSLSocketFactory and HostnameVerifier used to create HTTPS connections.
 */

public class a {
    /**
     * Created once when the class loads, so every caller of a() gets the same verifier object.
     */
    private static final HostnameVerifier a = new SslHostnameVerifier();

    public static HostnameVerifier a() {
        return a;
    }

    /**
     * Each call reopens the asset and builds a new factory. Any IO, algorithm or key-management
     * failure is rethrown as AssertionError, so callers never get null.
     */
    public static SSLSocketFactory a(Context context) {
        try {
            String brand = GrsApp.getInstance().getBrand("/");
            // The brand string is prefixed directly to the asset name, so it acts as a folder
            // inside assets.
            InputStream caInputStream = context.getAssets().open(brand + "grs_sp.bks");

            SslTrustManager trustManager = new SslTrustManager(caInputStream, "");
            return new SecureSslSocketFactory(trustManager);
        } catch (IOException | NoSuchAlgorithmException | KeyManagementException e) {
            throw new AssertionError(e);
        }
    }
}
