package utils;

/**
 * Subject DN attributes that TCCertUtil.parseDN reads. VERIFICATION is the attribute that names
 * the holder of a card, the school on an XCA card.
 */
public enum CertificateDN {
	VERIFICATION("CN");

	/**
	 * Matched without regard to case by X500PrincipalHelper.getAttribute.
	 */
	final String type;

	CertificateDN(String type) {
		this.type = type;
	}
}
