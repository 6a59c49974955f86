/*
 * Wraps the socket factory of an SSLContext built from the given key and trust managers. Every
 * createSocket overload passes the delegate's socket to enable, which turns on each supported
 * protocol whose name starts with "TLS" and, while the static allCiphers flag is set, every
 * supported cipher suite. The flag is shared by all instances and read when a socket is made, so
 * setAllCiphers affects only sockets created afterwards.
 */
package org.valrimex.library;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.ArrayList;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Sockets with every TLS version the platform supports enabled (older devices leave newer ones
 * off), and with setAllCiphers every supported cipher suite.
 */
public class TLSSocketFactory extends SSLSocketFactory {

	private static boolean allCiphers = false;

	private final SSLSocketFactory delegate;

	public TLSSocketFactory(KeyManager[] keyManagers, X509TrustManager[] trustManagers, SecureRandom random) throws GeneralSecurityException {
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(keyManagers, trustManagers, random);
		delegate = context.getSocketFactory();
	}

	public static void setAllCiphers(boolean value) {
		allCiphers = value;
	}

	@Override
	public String[] getDefaultCipherSuites() {
		// With allCiphers set, the default list reported to callers equals the supported list,
		// which matches what enable sets on each socket.
		return allCiphers ? delegate.getSupportedCipherSuites() : delegate.getDefaultCipherSuites();
	}

	@Override
	public String[] getSupportedCipherSuites() {
		return delegate.getSupportedCipherSuites();
	}

	private Socket enable(Socket socket) {
		// Sockets that are not an SSLSocket pass through unchanged.
		if (socket instanceof SSLSocket) {
			SSLSocket ssl = (SSLSocket) socket;
			ArrayList<String> protocols = new ArrayList<String>();
			for (String protocol : ssl.getSupportedProtocols()) {
				// Names such as "SSLv3" are left out, so a supported set of {SSLv3, TLSv1,
				// TLSv1.2} becomes {TLSv1, TLSv1.2}.
				if (protocol.startsWith("TLS"))
					protocols.add(protocol);
			}
			ssl.setEnabledProtocols(protocols.toArray(new String[0]));
			if (allCiphers)
				ssl.setEnabledCipherSuites(ssl.getSupportedCipherSuites());
		}
		return socket;
	}

	@Override
	public Socket createSocket() throws IOException {
		return enable(delegate.createSocket());
	}

	@Override
	public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
		return enable(delegate.createSocket(s, host, port, autoClose));
	}

	@Override
	public Socket createSocket(String host, int port) throws IOException {
		return enable(delegate.createSocket(host, port));
	}

	@Override
	public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
		return enable(delegate.createSocket(host, port, localHost, localPort));
	}

	@Override
	public Socket createSocket(InetAddress host, int port) throws IOException {
		return enable(delegate.createSocket(host, port));
	}

	@Override
	public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
		return enable(delegate.createSocket(address, port, localAddress, localPort));
	}
}
