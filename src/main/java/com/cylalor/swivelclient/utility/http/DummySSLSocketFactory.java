/*
 * Wraps the socket factory of an SSLContext so that each socket it hands out is limited to one
 * protocol and, when ciphers are given, to those cipher suites. The constructor builds the context
 * around a single trust manager; in self-signed mode an anonymous subclass skips the check for a
 * one-certificate chain and passes longer chains to ActiveTrustManager. Every createSocket
 * overload delegates to the wrapped factory and then runs the socket through configure. The
 * cipher-suite getters report the wrapped factory's values unchanged.
 */
package com.cylalor.swivelclient.utility.http;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

/**
 * Makes sockets of the given protocol with the given ciphers (the context's defaults when there
 * are none). Certificates are checked through ActiveTrustManager, except that a self-signed
 * factory accepts a server's lone certificate; hostnames are still checked by DummyHostnameVerifier.
 */
public class DummySSLSocketFactory extends SSLSocketFactory {
	/**
	 * Built once in the constructor; every socket comes from it.
	 */
	private final SSLSocketFactory	factory;
	/**
	 * Used twice: to pick the SSLContext and as the only protocol enabled on each socket. The name
	 * must suit SSLSocket.setEnabledProtocols as well, or configure throws
	 * IllegalArgumentException when a socket is made.
	 */
	private final String		protocol;
	/**
	 * Null or empty leaves the context's default suites enabled.
	 */
	private final String[]		ciphers;

	public DummySSLSocketFactory(String protocol, boolean selfSigned, String[] ciphers) {
		this.protocol = protocol;
		this.ciphers = ciphers;
		// A chain of exactly one certificate passes with no check at all. A chain of any other
		// length, zero included, goes to the parent's full check.
		TrustManager trustManager = selfSigned ? new ActiveTrustManager() {
			@Override
			public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
				if (chain.length != 1)
					super.checkServerTrusted(chain, authType);
			}
		} : new ActiveTrustManager();
		// A protocol name the platform lacks, or a failed init, becomes an unchecked
		// IllegalArgumentException, so the final factory is never left unset.
		try {
			SSLContext context = SSLContext.getInstance(protocol);
			// Null key managers and a null SecureRandom leave those parts to the installed
			// providers' defaults.
			context.init(null, new TrustManager[] { trustManager }, null);
			factory = context.getSocketFactory();
		} catch (GeneralSecurityException e) {
			throw new IllegalArgumentException("Cannot set up " + protocol, e);
		}
	}

	/**
	 * The cast holds because an SSLContext's factory makes SSLSockets for every overload.
	 * setEnabledProtocols replaces the whole enabled list, so only the one protocol remains. An
	 * unsupported suite name makes setEnabledCipherSuites throw IllegalArgumentException.
	 */
	private Socket configure(Socket socket) {
		SSLSocket sslSocket = (SSLSocket) socket;
		sslSocket.setEnabledProtocols(new String[] { protocol });
		if (ciphers != null && ciphers.length > 0) {
			sslSocket.setEnabledCipherSuites(ciphers);
		}
		return sslSocket;
	}

	/**
	 * These are the context's defaults, not the ciphers field, so the list may name suites that
	 * configure later disables.
	 */
	@Override
	public String[] getDefaultCipherSuites() {
		return factory.getDefaultCipherSuites();
	}

	@Override
	public String[] getSupportedCipherSuites() {
		return factory.getSupportedCipherSuites();
	}

	/**
	 * The unconnected socket is configured before it connects, so the limits hold for its first
	 * handshake.
	 */
	@Override
	public Socket createSocket() throws IOException {
		return configure(factory.createSocket());
	}

	/**
	 * Layers TLS over an already connected socket; autoClose is passed through unchanged.
	 */
	@Override
	public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
		return configure(factory.createSocket(socket, host, port, autoClose));
	}

	@Override
	public Socket createSocket(String host, int port) throws IOException {
		return configure(factory.createSocket(host, port));
	}

	@Override
	public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
		return configure(factory.createSocket(host, port, localHost, localPort));
	}

	@Override
	public Socket createSocket(InetAddress host, int port) throws IOException {
		return configure(factory.createSocket(host, port));
	}

	@Override
	public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
		return configure(factory.createSocket(address, port, localAddress, localPort));
	}
}
