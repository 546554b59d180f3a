/*
 * Builds an Apache HTTP SSL socket factory whose TLS context trusts the certificates in a given
 * key store, and builds that store from one certificate bundled in the app's assets.
 * getSocketFactory creates a single shared instance on first use and falls back to the library's
 * default factory if construction throws. Later calls return the cached instance. Both
 * createSocket overrides send socket creation through the custom TLS context.
 */
package com.evrolor.icam;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.apache.http.conn.ssl.SSLSocketFactory;

public class CertSslSocketFactory extends SSLSocketFactory {
	private static SSLSocketFactory instance = null;

	/**
	 * Field initializers run right after the super constructor returns, so this context exists
	 * before the constructor body initializes it.
	 */
	private SSLContext sslContext = SSLContext.getInstance("TLS");

	public CertSslSocketFactory(KeyStore truststore) throws KeyManagementException, KeyStoreException,
			NoSuchAlgorithmException, UnrecoverableKeyException {
		super(truststore);

		/* Trust only the certificates of the given trust store */
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(truststore);

		// Null key managers mean no client certificate is offered; a null SecureRandom lets the
		// provider pick its default.
		sslContext.init(null, tmf.getTrustManagers(), null);
	}

	@Override
	public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
		// Layers TLS over an already connected socket using the custom trust managers.
		return sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
	}

	@Override
	public Socket createSocket() throws IOException {
		return sslContext.getSocketFactory().createSocket();
	}

	/**
	 * Loads the X.509 server certificate from the assets storage as a File (.crt) and adds it to the KeyStore.
	 */
	public static KeyStore loadKeyStore(Context context) {
		KeyStore ks = null;

		try {
			CertificateFactory cf = CertificateFactory.getInstance("X.509");
			InputStream caStream = new BufferedInputStream(context.getAssets().open("evrolor.crt"));
			Certificate ca = cf.generateCertificate(caStream);

			/* Create a KeyStore containing our trusted CAs */
			ks = KeyStore.getInstance(KeyStore.getDefaultType());

			// Loading with nulls creates an empty store, which must happen before an entry can be
			// added.
			ks.load(null, null);
			ks.setCertificateEntry("ca", ca);

		} catch (Throwable e) {
			e.printStackTrace();
		}

		// Returns null if any step threw.
		return ks;
	}

	public static SSLSocketFactory getSocketFactory(Context context) {
		SSLSocketFactory sf = null;
		if (instance == null) {
			try {
				instance = new CertSslSocketFactory(CertSslSocketFactory.loadKeyStore(context));
				// Browser-compatible checks require the server host name to match the certificate.
				instance.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
			} catch (Throwable e) {
				e.printStackTrace();
				instance = SSLSocketFactory.getSocketFactory();
			}
			sf = instance;
		} else
			sf = instance;

		return sf;
	}

}
