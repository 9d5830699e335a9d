/*
 * Provides static random helpers on top of JSAFE_SecureRandom, using the SHA1Random algorithm from
 * the Java provider. Every method asks JSAFE_SecureRandom.getInstance for a generator on each call
 * and uses it once. No generator is kept in a field, so calls share no state here. A missing
 * algorithm becomes an unchecked ProviderException, except in setSeed2, which only prints the
 * stack trace.
 */
package com.com.com.util;

import com.com.com.cybersource.BaseSecurityException;
import com.rsa.jsafe.JSAFE_SecureRandom;

import java.security.NoSuchAlgorithmException;
import java.security.ProviderException;

public class RandomSource {
 private static String algorithm="SHA1Random";
 private static String provider="Java";
	 /**
	  * Returns 128 bytes by delegating to generateSeed2.
	  */
	 public static byte[] randomBytes(){
	  return generateSeed2(128);
	 }
	 
   public static byte[] generateSeed2(int size){
    // This zero array is only a placeholder: on success the generator's output replaces it, and on
    // failure the method throws, so zeros are never returned.
    byte[] seed= new byte[size];
    BaseSecurityException.logTime(5,"start of random gen class" );
    JSAFE_SecureRandom random;
    try {
     random = JSAFE_SecureRandom.getInstance(algorithm,provider);
     seed = random.generateSeed(size);
    } catch (NoSuchAlgorithmException e) {
     e.printStackTrace();
     // Wrapping the checked NoSuchAlgorithmException in ProviderException keeps checked exceptions
     // out of every caller's signature.
     throw new ProviderException(algorithm + " is not available", e);

    }
    
    BaseSecurityException.logTime(5,"end of random gen class" );

    return seed;
 
   }
   
  /**
   * Set the seed for the pseudo-random number generator.
   *
   * @param newSeed seed for this pseudo-random number generator.
   */
   public static void setSeed2(long newSeed){
    JSAFE_SecureRandom random;
    try {
     random = JSAFE_SecureRandom.getInstance(algorithm,provider);
     // The seed goes only to the generator fetched on this call.
     random.setSeed(newSeed);
    } catch (NoSuchAlgorithmException e) {
     // Nothing is rethrown here, so a missing algorithm leaves setSeed2 returning normally with
     // nothing seeded.
     e.printStackTrace();

    }
   }

   public static void fillRandom(byte[] bytes){
    try {
     JSAFE_SecureRandom random = JSAFE_SecureRandom.getInstance(algorithm,provider);
     random.nextBytes(bytes);
    } catch (NoSuchAlgorithmException e) {
     e.printStackTrace();
     throw new ProviderException(algorithm + " is not available", e);

    }
   }
   
   public static int randomInt(int max){
    try {
     JSAFE_SecureRandom random = JSAFE_SecureRandom.getInstance(algorithm,provider);
     return random.nextInt(max);
    } catch (NoSuchAlgorithmException e) {
     e.printStackTrace();
     throw new ProviderException(algorithm + " is not available", e);

    }
   }

   public static long randomLong(){
    try {
     JSAFE_SecureRandom random = JSAFE_SecureRandom.getInstance(algorithm,provider);
     return random.nextLong();
    } catch (NoSuchAlgorithmException e) {
     e.printStackTrace();
     throw new ProviderException(algorithm + " is not available", e);

    }
   }
   
   public static boolean randomBoolean(){
    try {
     JSAFE_SecureRandom random = JSAFE_SecureRandom.getInstance(algorithm,provider);
     return random.nextBoolean();
    } catch (NoSuchAlgorithmException e) {
     e.printStackTrace();
     throw new ProviderException(algorithm + " is not available", e);

    }
   }
   
   public static double randomDouble(){
    try {
     JSAFE_SecureRandom random = JSAFE_SecureRandom.getInstance(algorithm,provider);
     return random.nextDouble();
    } catch (NoSuchAlgorithmException e) {
     e.printStackTrace();
     throw new ProviderException(algorithm + " is not available", e);
    }
   } 
}
