package org.valrimex.inote.util;

import org.valrimex.library.MultiFactorAuthentication;

/** Sign-in settings of the two Microsoft account types: Office 365 (work) and Outlook.com (personal). */
public class MultiFactorAuthenticationFactory {

	public static MultiFactorAuthentication getInstance(boolean isOffice365) {
		return new MultiFactorAuthentication(isOffice365 ? "organizations" : "consumers");
	}

	/** ActiveSync access to the user's mailbox, and a refresh token (offline_access). */
	public static String getScope(boolean isOffice365) {
		return (isOffice365 ? "https://outlook.office365.com" : "https://outlook.office.com")
				+ "/EAS.AccessAsUser.All offline_access";
	}
}
