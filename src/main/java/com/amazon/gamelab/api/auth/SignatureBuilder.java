/*
 * Computes a request signature by collecting the HTTP verb, full path, timestamp, body and private
 * key through chained setters. createSignature joins these five values with newlines, hashes the
 * result with SHA-256 and Base64-encodes the digest without line breaks. Any value left unset
 * enters the hash as the text "null".
 */
package com.amazon.gamelab.api.auth;

import android.util.Base64;

import com.amazon.gamelab.api.util.Web;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Utility class to generate an appropriate signature for a Web request.
 */
public class SignatureBuilder {
	@SuppressWarnings("unused")
	private static final String TAG = SignatureBuilder.class.getSimpleName();
	
	public static final String TIME_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";
	
	private String httpVerb;
	private String fullPath;
	private String timestamp;
	private String body;
	private String privateKey;
	
	public SignatureBuilder withPrivateKey(String privateKey) throws SignatureBuilderException {
		this.privateKey = privateKey;
		return this;
	}
	
	/**
	 * Uses the enum constant's toString as the verb text.
	 */
	public SignatureBuilder withHttpMethod(Web.HttpMethod httpMethod) {
		return withHttpVerb(httpMethod.toString());
	}
	
	public SignatureBuilder withHttpVerb(String httpVerb) {
		this.httpVerb = httpVerb;
		return this;
	}
	
	public SignatureBuilder withFullPath(String fullPath) {
		this.fullPath = fullPath;
		return this;
	}
	
	public SignatureBuilder withTimestamp(String timestamp) {
		this.timestamp = timestamp;
		return this;
	}
	
	public SignatureBuilder withBody(String body) {
		this.body = body;
		return this;
	}
	
	/**
	 * Produce the Base64 representation of the hash (using SHA-256) of the concatenated string of http verb, full path, timestamp, body and the private key
	 * @return String
	 * @throws SignatureBuilderException
	 */
	public String createSignature() throws SignatureBuilderException {
		String signature = null;
		try {
			byte[] hash = createHash();
			if (hash != null) {
				signature =  Base64.encodeToString(hash, Base64.NO_WRAP);
			}
		} catch (NoSuchAlgorithmException e) {
			// Wraps a missing SHA-256 provider in the builder's own exception type.
			throw new SignatureBuilderException("SHA-256 unsupported", e);
		}
		
		return signature;
	}

	private byte[] createHash() throws NoSuchAlgorithmException {
		// For example, verb GET, path /a, timestamp t, no body and key k give
		// "GET\n/a\nt\nnull\nk", because StringBuilder appends a null field as "null".
		StringBuilder stringToSign = new StringBuilder(String.valueOf(httpVerb)).append("\n")
				.append(fullPath).append("\n").append(timestamp).append("\n")
				.append(body).append("\n").append(privateKey);
		MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
		// getBytes without arguments encodes with the platform default charset.
		byte[] result = messageDigest.digest(stringToSign.toString().getBytes());
		return result;
	}
}
