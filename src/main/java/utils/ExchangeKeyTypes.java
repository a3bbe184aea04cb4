package utils;

/**
 * What the actions keep from the exchange with the school server: the AES key derived from the
 * shared secret, and the encrypted content the server answered with.
 */
public enum ExchangeKeyTypes {
	ShareAESKey,
	EncryptedContent
}
