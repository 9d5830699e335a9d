/*
 * Wraps the JSAFE_Recode Base64 engine to encode and decode bytes and strings. Each codec call
 * gets a fresh recoder and runs init, then one update over the whole input, then final. The output
 * goes into a buffer sized by getOutputBufferSize, the recoder is cleared, and the buffer is
 * trimmed to the bytes actually written. String variants convert through UTF-8 and fall back to
 * the platform charset only if UTF-8 is reported unsupported. Library failures print diagnostics
 * when BaseSecurityException.debugLevel exceeds 5 and are rethrown as the codec's own exceptions.
 */
package com.com.com.Base64;

import com.com.com.cybersource.Base64DecodingException;
import com.com.com.cybersource.Base64EncodingException;
import com.com.com.cybersource.Base64InstantiationException;
import com.com.com.cybersource.BaseSecurityException;
import com.rsa.jsafe.JSAFE_InputException;
import com.rsa.jsafe.JSAFE_InvalidParameterException;
import com.rsa.jsafe.JSAFE_InvalidUseException;
import com.rsa.jsafe.JSAFE_Recode;
import com.rsa.jsafe.JSAFE_UnimplementedException;

import java.io.UnsupportedEncodingException;

/**
 *This class makes RSA's Base64 Encoding Decoding logic available. 
 *
 */
public class Base64Codec {

	
	/**
	 * Returns src itself, not a copy, when the range covers the whole array. Otherwise it copies
	 * count bytes from start into a new array. For example, with an 8-byte src, (0, 8) returns the
	 * same array and (0, 5) returns a new 5-byte array.
	 */
	public static byte[] copyRange(byte[] src, int start, int count) {
		
		if (start == 0 && count == src.length)
			return src;
		byte[] dst = new byte[count];
		System.arraycopy(src, start, dst, 0, count);
		return dst;
	}
	
	/**
	 * Keeps the first len bytes, so callers may get back the very array they passed in when len
	 * equals its length.
	 */
	public static byte[] truncate(byte[] src, int len) {
		return copyRange(src, 0, len);
	}
	

	public static String encodeString(String data) throws Base64EncodingException, Base64InstantiationException, JSAFE_InvalidUseException {
		try{
		// The input goes through UTF-8 bytes, but the encoded bytes become a String with the
		// platform default charset.
		return new String (encode(data.getBytes("utf-8")));
		}
		catch(UnsupportedEncodingException e){
			// Reached only if UTF-8 is reported unsupported; the platform charset is then used for
			// the input too.
			return new String (encode(data.getBytes()));
		}
	}

	public static String encodeToString(byte[] data) throws Base64EncodingException, Base64InstantiationException, JSAFE_InvalidUseException {
		return new String (encode(data));
	}

	public static String encodeToStringNoWrap(byte[] data) throws Base64EncodingException, Base64InstantiationException, JSAFE_InvalidUseException {
		return new String (encodeNoWrap(data));
	}

	public static byte[] encodeStringToBytes(String data) throws Base64EncodingException, Base64InstantiationException, JSAFE_InvalidUseException {
		try{
		return encode(data.getBytes("utf-8"));
		}
		catch(UnsupportedEncodingException e){
			return encode(data.getBytes());
		}
	}

	public static byte[] encodeBytes(byte[] data) throws Base64EncodingException, Base64InstantiationException, JSAFE_InvalidUseException {
		return encode(data);
	}

	/**
	 * Encoding runs as getInstance, encodeInit, encodeUpdate, encodeFinal, clearSensitiveData,
	 * then a trim of the output buffer.
	 */
	public static byte[] encode(byte[] data) throws Base64EncodingException, Base64InstantiationException, JSAFE_InvalidUseException {

		JSAFE_Recode r;

		try {
			// A new recoder per call means no recoder state carries over between calls.
			r = JSAFE_Recode.getInstance("Base64", "Java");
		} 
		catch (JSAFE_UnimplementedException e) {
			
		    // Diagnostics print only above level 5; the exception is thrown at every level.
		    if (BaseSecurityException.debugLevel>5)
			{
		    	System.out.println(" Base64 Encode: Unimplemented exception error due to base64 or java");
				e.printStackTrace();
				
			}
		    throw new Base64InstantiationException("Error getting instance");
		}
		 catch (JSAFE_InvalidParameterException e) {
			
			 if (BaseSecurityException.debugLevel>5)
				{
				 System.out.println("Base64 Encode: Invalid Parameter exception error due to base64 or java");
		    	e.printStackTrace();
		    				
				}
			 throw new Base64InstantiationException("Error getting instance");
		}

		r.encodeInit();

		// The buffer is sized by the recoder for the full input length, and off counts bytes
		// actually written, so the final trim can shorten it.
		int outSize = r.getOutputBufferSize(data.length);
		byte[] outData = new byte[outSize];
		int off = 0;

		try {
			// The whole input goes in one update. The returned byte count advances off so
			// encodeFinal writes after the update output rather than over it.
			off += r.encodeUpdate(data, 0, data.length, outData, off);
		} catch (JSAFE_InvalidUseException e) {
			
			 if (BaseSecurityException.debugLevel>5)
				{
					System.out.println("Base64 Encode: Invalid object use in encode update");
				e.printStackTrace();
				
				}
			 throw new Base64EncodingException("Error Updating");
			 }

		
		try {
			off += r.encodeFinal(outData, off);
		} catch (JSAFE_InvalidUseException e) {
			
			 if (BaseSecurityException.debugLevel>5)
				{
					System.out.println("Base64 Encode: Invalid object use exception in encode final ");
				e.printStackTrace();
				
				}
			 throw new Base64EncodingException("Error Finalizing.");
		}
		
		
		r.clearSensitiveData();
			
		// Trims to off; if off equals outSize, outData itself is returned.
		return truncate(outData, off);
	}

	public static byte[] encodeNoWrap(byte[] data) throws Base64EncodingException, Base64InstantiationException, JSAFE_InvalidUseException {

		JSAFE_Recode r;

		try {
			// Uses the "Base64-0" recoder name rather than the "Base64" used by encode and decode;
			// the remaining steps match encode.
			r = JSAFE_Recode.getInstance("Base64-0", "Java");
		} catch (JSAFE_UnimplementedException e) {
			
		    if (BaseSecurityException.debugLevel>5)
			{
		    	System.out.println(" Base64 Encode: Unimplemented exception error due to base64 or java");
				e.printStackTrace();
				
			}
		    throw new Base64InstantiationException("Error getting instance");			
			
		} catch (JSAFE_InvalidParameterException e) {
			
			if (BaseSecurityException.debugLevel>5)
			{
				System.out.println("Base64 Encode: Invalid Parameter exception error due to base64 or java");
		    	e.printStackTrace();
		    				
			}
			throw new Base64InstantiationException("Error getting instance");	
		}

		r.encodeInit();

		int outSize = r.getOutputBufferSize(data.length);
		byte[] outData = new byte[outSize];
		int off = 0;

		try {
			
			off += r.encodeUpdate(data, 0, data.length, outData, off);
			
		} catch (JSAFE_InvalidUseException e) {
			
			if (BaseSecurityException.debugLevel>5)
			{
				System.out.println("Base64 Encode: Invalid object use in encode update");
		    	e.printStackTrace();
		    				
			}
			throw new Base64EncodingException("Error Updating");
			
		}

		try {
			off += r.encodeFinal(outData, off);
		} catch (JSAFE_InvalidUseException e) {
			
			 if (BaseSecurityException.debugLevel>5)
				{
					System.out.println("Base64 Encode: Invalid object use exception in encode final ");
				e.printStackTrace();
				
				}
			 throw new Base64EncodingException("Error Finalizing.");
		}
		
		
		r.clearSensitiveData();
		
		return truncate(outData, off);
	}

	/**
	 * The decoded bytes are read as UTF-8, as encodeString writes them. The fallback to the
	 * platform charset only runs if UTF-8 is reported unsupported.
	 */
	public static String decodeString(String data) throws Base64DecodingException, Base64InstantiationException, JSAFE_InvalidUseException {
		try{
		// Both directions use UTF-8 here, so text produced by encodeString comes back as the same
		// characters.
		return new String (decode(data.getBytes("utf-8")), "utf-8");
		}
		catch(UnsupportedEncodingException e){
			return new String (decode(data.getBytes()));
		}
	}

	public static String decodeToString(byte[] data) throws Base64DecodingException, Base64InstantiationException, JSAFE_InvalidUseException {
		// Unlike decodeString, the decoded bytes are read with the platform default charset.
		return new String (decode(data));
	}

	public static byte[] decodeStringToBytes(String data) throws Base64DecodingException, Base64InstantiationException, JSAFE_InvalidUseException {
		try{
			// The Base64 text is converted to bytes as UTF-8 before decoding.
			return decode(data.getBytes("utf-8"));
			}
			catch(UnsupportedEncodingException e){
				return decode(data.getBytes());
			}

	}
	
	public static byte[] decode(byte[] data) throws Base64DecodingException, Base64InstantiationException, JSAFE_InvalidUseException {

		JSAFE_Recode r;
		try {
			// Uses the same recoder name as encode.
			r = JSAFE_Recode.getInstance("Base64", "Java"); 
		} catch (JSAFE_UnimplementedException e) {
			
			if (BaseSecurityException.debugLevel>5)
			{
		    	System.out.println(" Base64 Decode: Unimplemented exception error due to base64 or java");
		    	e.printStackTrace();
		    				
			}
			throw new Base64InstantiationException("Error getting instance");	
			
		} catch (JSAFE_InvalidParameterException e) {
			
			
			if (BaseSecurityException.debugLevel>5)
			{
				System.out.println("Base64 Decode: Invalid Parameter exception error due to base64 or java");
		    	e.printStackTrace();
		    				
			}
			throw new Base64InstantiationException("Error getting instance");		
			
		}

		r.decodeInit();

		// The buffer is sized from the encoded length. Decoded output is shorter, so off ends
		// below outSize and the trim matters: 8 Base64 characters without padding decode to 6
		// bytes.
		int outSize = r.getOutputBufferSize(data.length);
		byte[] outData = new byte[outSize];
		int off = 0;

		try {
			
			// off starts at 0, so this is the byte count from the update step, and decodeFinal
			// writes after it.
			off = off + r.decodeUpdate(data, 0, data.length, outData, off);
			
		}  catch (JSAFE_InvalidUseException e) {
			
			if (BaseSecurityException.debugLevel>5)
			{
				System.out.println("Base64 Decode: Invalid object use in decode update");
		    	e.printStackTrace();
		    				
			}
			throw new Base64DecodingException("Error Updating");
		    
		} 
		catch (JSAFE_InputException e ) {
			
			if (BaseSecurityException.debugLevel>5)
			{
			System.out.println("Base64 Decode: Invalid input data in decode update");
			e.printStackTrace();
			
			}
			
			
			// Malformed input and recoder misuse both surface as Base64DecodingException with the
			// same message.
			throw new Base64DecodingException("Error Updating");
			
		}
	
		try {
			off = off + r.decodeFinal(outData, off);
		} catch (JSAFE_InvalidUseException e) {
			
			 if (BaseSecurityException.debugLevel>5)
				{
					System.out.println("Base64 Encode: Invalid object use exception in encode final ");
				e.printStackTrace();
				
				}
			 throw new Base64DecodingException("Error Finalizing");
			 
		} catch (JSAFE_InputException e) {
		
			if (BaseSecurityException.debugLevel>5)
			{
			System.out.println("Base64 Decode: Invalid input data in encode final ");
			e.printStackTrace();
		
			}
			
			// Input rejected at the final step is reported with the same exception type as misuse
			// at that step.
			throw new Base64DecodingException("Error Finalizing");
			
			
		}
			
		r.clearSensitiveData();
		// The result holds only the decoded bytes written by the update and final steps.
		return truncate(outData, off);
	}

}
