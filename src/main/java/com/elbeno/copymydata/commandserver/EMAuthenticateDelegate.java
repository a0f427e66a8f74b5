/*
 * Callbacks for showing the verification value and reporting the authentication outcome.
 */
package com.elbeno.copymydata.commandserver;

interface EMAuthenticateDelegate {
	void authCodeUserResponseRequired(final String aMessage);
	void authenticationComplete(boolean aIsOk);
}
