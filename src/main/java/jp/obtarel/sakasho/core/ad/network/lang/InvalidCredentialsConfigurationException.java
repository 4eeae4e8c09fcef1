package jp.obtarel.sakasho.core.ad.network.lang;

/** The OAuth credentials a client was built with are missing or incomplete. */
public class InvalidCredentialsConfigurationException extends Exception {
	public InvalidCredentialsConfigurationException(String message) {
		super(message);
	}
}
