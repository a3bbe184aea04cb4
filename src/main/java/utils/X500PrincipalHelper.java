package utils;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.security.auth.x500.X500Principal;

/**
 * Reads single attributes of a certificate subject.
 */
public class X500PrincipalHelper {
	private final X500Principal principal;

	public X500PrincipalHelper(X500Principal principal) {
		this.principal = principal;
	}

	public String getCN() {
		return getAttribute("CN");
	}

	/** The value of the first attribute of this type, or null. */
	String getAttribute(String type) {
		try {
			// getRdns lists RDNs right to left of the RFC 2253 name, so "first" means first in the
			// certificate's own order.
			for (Rdn rdn : new LdapName(principal.getName()).getRdns()) {
				// Case-insensitive, so "cn" also matches "CN".
				if (rdn.getType().equalsIgnoreCase(type))
					return rdn.getValue().toString();
			}
			return null;
		} catch (InvalidNameException e) {
			// A name LdapName cannot parse is reported as IllegalArgumentException.
			throw new IllegalArgumentException(e);
		}
	}
}
