/*
 * Holds one KeyChain alias with its certificate chain and private key, read once by fromAlias, and
 * answers a TLS handshake's key-manager queries from them. Every client-alias choice returns that
 * alias, whatever key types or issuers the server lists. The chain and key are given out only for
 * that exact alias, and nothing is offered for the server side.
 */
package org.valrimex.library;

import android.content.Context;
import android.security.KeyChain;
import android.security.KeyChainException;

import java.net.Socket;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.X509ExtendedKeyManager;

/** Offers the client certificate stored in Android's KeyChain under one alias. */
public class KeyChainKeyManager extends X509ExtendedKeyManager {

	private final String alias;
	private final X509Certificate[] chain;
	private final PrivateKey key;

	private KeyChainKeyManager(String alias, X509Certificate[] chain, PrivateKey key) {
		this.alias = alias;
		this.chain = chain;
		this.key = key;
	}

	/** Reads the key and chain from the KeyChain: not on the main thread. */
	public static KeyManager fromAlias(Context context, String alias) throws KeyChainException, InterruptedException {
		X509Certificate[] chain = KeyChain.getCertificateChain(context, alias);
		PrivateKey key = KeyChain.getPrivateKey(context, alias);
		// Either part missing makes the alias unusable, so the call fails instead of building a
		// manager that would hand out null.
		if (chain == null || key == null)
			throw new KeyChainException("No client certificate for alias " + alias);
		return new KeyChainKeyManager(alias, chain, key);
	}

	@Override
	public String chooseClientAlias(String[] keyTypes, Principal[] issuers, Socket socket) {
		return alias;
	}

	@Override
	public String chooseEngineClientAlias(String[] keyTypes, Principal[] issuers, SSLEngine engine) {
		return alias;
	}

	@Override
	public String[] getClientAliases(String keyType, Principal[] issuers) {
		return new String[] { alias };
	}

	@Override
	public X509Certificate[] getCertificateChain(String a) {
		// A null or different alias gets null, since alias.equals of it is false.
		return alias.equals(a) ? chain : null;
	}

	@Override
	public PrivateKey getPrivateKey(String a) {
		return alias.equals(a) ? key : null;
	}

	@Override
	public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
		// Returning null means this manager never supplies a server identity.
		return null;
	}

	@Override
	public String[] getServerAliases(String keyType, Principal[] issuers) {
		return null;
	}
}
