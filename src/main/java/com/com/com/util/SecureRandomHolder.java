/*
 * Holds one SHA1Random generator, created once when the class initializes and shared by getRandom,
 * generateSeed and fillBytes.
 */
package com.com.com.util;

import com.rsa.jsafe.JSAFE_SecureRandom;

import java.security.NoSuchAlgorithmException;
import java.security.ProviderException;

public class SecureRandomHolder {
	
	private static String algorithm="SHA1Random";
	private static String provider="Java";
	private static JSAFE_SecureRandom instance = null;
	static {
		try {
			instance = JSAFE_SecureRandom.getInstance(algorithm,provider);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			// Throwing from the static block makes class initialization fail, so no method ever
			// runs with a null instance.
			throw new ProviderException(algorithm + " is not available", e);
		}
	}
	
	public static JSAFE_SecureRandom getRandom(){
		return instance;
	}
	
	public static SecureRandomHolder create(){
		return new SecureRandomHolder();
	}
	
	byte[] generateSeed(int size){
		return instance.generateSeed(size);
	}
	
	void fillBytes(byte[] b){
		instance.nextBytes(b);
	}

}
