package com.jaltanex.sflogin;

import org.apache.tools.ant.BuildException;

/**
 * Args required to support refresh token flow.
 */
public class SFRefreshTokenFlowTask extends SFSessionTask {

	/**
	 * Refresh token from previous session.
	 */
	private String refresh_token;

	/**
	 * Set refresh token.
	 * @param refresh_token
	 */
	public void setRefreshToken(String refresh_token) {
		this.refresh_token = refresh_token;
	}

	@Override
	public String getPostBody() {
		return "client_id="+super.getClientId()+"&client_secret="+super.getClientSecret()+
			"&grant_type=refresh_token"+"&refresh_token="+refresh_token;
	}

	@Override
	public String getEndpoint() {
		// Combined by the base class into the login url plus "/services/oauth2/token".
		return "token";
	}

	@Override
	public void execute() throws BuildException {

		// Validate refresh token.
		if (this.refresh_token == null || this.refresh_token.equalsIgnoreCase("")) {
			throw new BuildException("Refresh Token is required for task 'SFRefreshTokenFlowTask'.");
		}

		// Runs only after the refresh token check, so no request is sent without it; the base
		// class then checks client id and secret.
		super.execute();
	}
}
