/*
 * Encrypts text with DES under an 8-character key and carries the result as MIME Base64 text, then
 * decrypts that text back. setKey must run first, because it builds the two Cipher objects that
 * getEncrypted and getDecrypted share. On the way out, text becomes UTF-8 bytes, which are
 * encrypted and then Base64-encoded; decryption runs the same steps in reverse. Both conversions
 * return null for null or empty input.
 */
package dalvinia.lib.io;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import java.util.Base64;

public class CryptIt implements CryptInterface
{
	/**
	 * Created by setKey, one cipher per direction, so each keeps its own mode across calls.
	 */
	Cipher ecipher;
	Cipher dcipher;

	public void setKey(String key) throws IOException
	{
		// The length is counted in characters; the key bytes themselves come from getBytes below,
		// which uses the platform default charset.
		if (key.length() != 8)
		{
			throw new IOException("Encryption key must be 8 characters long");
		}
		try
		{
			// Create a DES key from the supplied key bytes
			SecretKey desKey = new SecretKeySpec(key.getBytes(),
					"DES");

			// Create the encryptor and decryptor
			ecipher = Cipher.getInstance("DES");
			dcipher = Cipher.getInstance("DES");

			ecipher.init(Cipher.ENCRYPT_MODE, desKey);
			dcipher.init(Cipher.DECRYPT_MODE, desKey);
		}
		catch (NoSuchPaddingException e)
		{
			e.printStackTrace();
		}
		catch (NoSuchAlgorithmException e)
		{
			e.printStackTrace();
		}
		catch (InvalidKeyException e)
		{
			e.printStackTrace();
		}
	}

	public String getEncrypted(String str)
	{
		byte[] utf8 = null;
		byte[] enc = null;

		// Null or empty input gives null, not the encryption of an empty string.
		if (str == null || str.length() == 0)	{ return null; }
		
		try
		{
			utf8 = str.getBytes("UTF8");
			// doFinal encrypts the whole message in one call, using the provider's default mode
			// and padding for the plain "DES" transformation.
			enc = ecipher.doFinal(utf8);
		}
		catch (BadPaddingException e)
		{
			e.printStackTrace();
		}
		catch (UnsupportedEncodingException e)
		{
			e.printStackTrace();
		}
		catch (IllegalBlockSizeException e)
		{
			e.printStackTrace();
		}
		// Encode bytes to base64 to get a string
		return Base64.getMimeEncoder().encodeToString(enc);
	}

	public String getDecrypted(String str) throws IOException
	{
		byte[] dec = null;
		byte[] utf8 = null;
		String exceptionMessage = null;

		// Mirrors getEncrypted: null or empty input yields null.
		if (str == null || str.length() == 0)	{ return null; }

		try
		{

			// Decode base64 to get bytes
			dec = Base64.getMimeDecoder().decode(str);

			// Decrypt
			utf8 = dcipher.doFinal(dec);
		}
		catch (BadPaddingException e)
		{
			e.printStackTrace();
			exceptionMessage = e.getLocalizedMessage();
		}
		catch (IllegalBlockSizeException e)
		{
			e.printStackTrace();
			exceptionMessage = e.getLocalizedMessage();
		}
		// Both decryption failures are rethrown as one IOException with the same message, so a
		// wrong key and corrupt text reach callers the same way.
		if (exceptionMessage != null)
		{
			throw new IOException(exceptionMessage);
		}
		// Read back as UTF-8 to match the encoding used in getEncrypted.
		return new String(utf8, "UTF8");
	}
}
