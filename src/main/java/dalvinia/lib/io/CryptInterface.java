/*
 * Declares string encryption and decryption under a key that setKey must set first.
 */
package dalvinia.lib.io;

import java.io.IOException;

public interface CryptInterface
{
	public void setKey(String crypt_key) throws IOException;
	
	public String getEncrypted(String text);

	public String getDecrypted(String encrypted_text) throws IOException;
}
