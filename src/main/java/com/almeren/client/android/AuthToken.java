package com.almeren.client.android;

/**
 * The client-side representation of an authentication token.
 *
 */
public class AuthToken implements DTOModel {

	/** The token value. */
	private String authenticationToken;
	
	/** The date/time of when the token expires. */
	private long expiresAt;

	/**
	 * Gets the authentication token value.
	 */
	public String getAuthenticationToken() {
		return authenticationToken;
	}

	/**
	 * Conversion in either direction is unsupported. Both methods throw, so this type only carries
	 * the token value.
	 */
	@Override
	public Object toModel() {
		throw new UnsupportedOperationException();
	}

	@Override
	public DTOModel fromModel(Object model) {
		throw new UnsupportedOperationException();
	}
}
