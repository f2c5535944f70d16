package vi.monitoring.nodsl.base.pmon;

/**
 * Extra values of sampling points that hold personal data; reports do not show their values.
 */
public enum DataSensitiveAttributes {
	/** The account name of the user. */
	ACCOUNT_NAME("user.accountName"), //$NON-NLS-1$
	/** The role of the user. */
	ROLE_NAME("user.roleName"); //$NON-NLS-1$

	/**
	 * Must equal the name passed to setExtraValue exactly, or Monitoring reports the value
	 * unmasked.
	 */
	private final String _attributeName;

	DataSensitiveAttributes(String attributeName) {
		_attributeName = attributeName;
	}

	/** @return the name of the extra value */
	public String getAttributeName() {
		return _attributeName;
	}
}
