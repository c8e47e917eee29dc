/*
 * A XOR cipher. setKey must run before either conversion, since both index into the key bytes.
 * getEncrypted turns text into lowercase hex, two digits per byte, and getDecrypted reverses this
 * with the same key.
 */
package dalvinia.lib.io;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * The cipher of config files written without the CryptIt marker: each UTF-8 byte of the value
 * XORed with the key's bytes in turn, written as hex digits.
 */
public class Crypt implements CryptInterface
{
	private byte[] key;

	public void setKey(String cryptKey) throws IOException
	{
		if (cryptKey == null || cryptKey.length() == 0)
			throw new IOException("Encryption key must not be empty");
		key = cryptKey.getBytes(StandardCharsets.UTF_8);
	}

	public String getEncrypted(String text)
	{
		if (text == null || text.length() == 0)
			return null;
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		StringBuilder hex = new StringBuilder();
		for (int i = 0; i < bytes.length; i++)
			hex.append(String.format("%02x", (bytes[i] ^ key[i % key.length]) & 0xff));
		return hex.toString();
	}

	public String getDecrypted(String encryptedText) throws IOException
	{
		if (encryptedText == null || encryptedText.length() == 0)
			return null;
		// An odd length cannot be split into two-digit pairs.
		if (encryptedText.length() % 2 != 0)
			throw new IOException("Invalid encrypted text");
		byte[] bytes = new byte[encryptedText.length() / 2];
		try
		{
			for (int i = 0; i < bytes.length; i++)
				bytes[i] = (byte) (Integer.parseInt(encryptedText.substring(2 * i, 2 * i + 2), 16) ^ key[i % key.length]);
		}
		catch (NumberFormatException e)
		{
			throw new IOException("Invalid encrypted text");
		}
		return new String(bytes, StandardCharsets.UTF_8);
	}
}
