package com.ixmetor.extremevfx.util;

import android.text.TextUtils;

import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

/**
 * Checks SHA1withRSA signatures against an RSA public key built from the joined key parts.
 */
public class LicenseVerifier {
	/**
	 * Parts of the encoded public key. They are joined and unwrapped
	 * before being passed to decodePublicKey.
	 **/
	private static String keyPart1 = "TUlJQklqQU5CZ2txaGtpRzl3MEJBUUVGQUFPQ0FROEFNSUlCQ2dLQ0FRRUF1RkRGOW0rTENPdnFSMVMyelJDSFZJ";
	private static String keyPart2	= "dk40TlU3VDlrRWZaVXZlODNEcDRxRk5FZ2RSdGw2UHFPS3hWWVE4TzlFQWpKaVNOYzYyM2lxcitJbmJoSHd0SHUx";
	private static String keyPart3	= "TDM2UXlBRmxVU3RJT01ReE4yd0ZGSm43cmJCNisxL1BXQk5rQ01XNUJ6NE5ndHFMZXlIMUt1S1YyclpKeVd1VDBk";
	private static String keyPart4	= "NUtrajV5c3MrL3pvNHNYTVNxaU8wVkVaWW5RUXo3OUZXZjY5QmNNQUVNSE1kT2ZnRCtTTHZYZ1BxQVo5QTNwN0VJ";
	private static String keyPart5	= "LzhQeXYzYS9DNDJIaXF3ZGdCT0JyNG10cnRYNDJyN1dzSFdDR3I0ell1dnFjK1pwRWZ5ajVZenIvMWxjV0RnYk8y";
	private static String keyPart6	= "M2FYelg4dGM0VGRrRTBwYk5wNVpoMXVQMm1kQzl0b";
	private static String keyPart7	= "TBxNkRNejd1R0taREdOZ1c1dUJ6NlZ3eXdJREFRQUI=";
	private static String extraPart = "MTI5OTk3NjMxNjkwNTQ3MDU3NTgu";
	
	/** 
	 * Generates a PublicKey instance from a string containing the
	 * encoded public key.
	 * 
	 * @param encodedPublicKey encoded public key
	 * @throws IllegalArgumentException if encodedPublicKey is invalid
	 */
	public static PublicKey decodePublicKey(String encodedPublicKey) {
		try {
			byte[] decodedKey = StringCodec.decode(encodedPublicKey);
			KeyFactory keyFactory = KeyFactory.getInstance("RSA");        
			return keyFactory.generatePublic(new X509EncodedKeySpec(decodedKey));
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		} catch (InvalidKeySpecException e) {
			throw new IllegalArgumentException(e);
		} catch (VerificationException e) {
			throw new IllegalArgumentException(e);
		}
	}
	
	
	/**
	 * Verifies that the signature matches the computed
	 * signature on the data.  Returns true if the data is correctly signed.
	 * 
	 * @param signedData signed data
	 * @param signature signature
	 * @return true if the data and signature match
	 */
	public static boolean verifyLicense(String signedData, String signature) {
		// Null data or an empty signature is rejected before any key is built.
		if (signedData == null) return false;
		if (!TextUtils.isEmpty(signature)) {			
			// The key is rebuilt on every call; a bad key string throws IllegalArgumentException
			// instead of returning false.
			PublicKey key = decodePublicKey(
					StringCodec.unwrap(keyPart1 + keyPart2 + keyPart3 + keyPart4
							+ keyPart5 + keyPart6 + keyPart7));
			return checkSignature(key, signedData, signature);
		}
		return false;
	}
	
	
	/**
	 * Checks that the signature is valid. Returns false if the signature does not
	 * match the publicKey.
	 * 
	 * @param publicKey PublicKey instance corresponding to the key pair used
	 *     for signing.
	 * @param signedData signed data
     * @param signature signature
	 * @return true if the signature is valid, otherwise false
	 */
	public static boolean checkSignature(PublicKey publicKey, String signedData, String signature) {
	    // Every failure, including an undecodable signature, is reported as false rather than
	    // thrown.
	    Signature sig;
		try {
			sig = Signature.getInstance("SHA1withRSA");
		    sig.initVerify(publicKey);
		    // Uses the platform default charset, so data must be signed with the same encoding.
		    sig.update(signedData.getBytes());
		    
		    if (!sig.verify(StringCodec.decode(signature))) {
		    	return false;
		    }
		    return true;
		    
		} catch (NoSuchAlgorithmException e) {
			return false;
		} catch (InvalidKeyException e) {
			return false;
		} catch (SignatureException e) {
			return false;
		} catch (VerificationException e) {
			return false;
		}
	}
	
}
