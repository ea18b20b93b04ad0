/*
 * Carries a numeric account status along with the error message for account operations, and maps
 * known status codes to fixed message names.
 */
package com.solvarex.appygeek.accounts;

public class AccountException extends Exception
{
	private int m_status;

	public AccountException(int status, String errorMessage)
	{
		super(errorMessage);
		m_status = status;
	}

	public int getStatus()
	{
		return m_status;
	}

	/**
	 * Statuses 0 to 7 map to fixed names. Any other status gives "UNKNOWN_ERROR_" followed by the
	 * number, so 12 gives "UNKNOWN_ERROR_12".
	 */
	public static String getDefaultErrorMessage(int status)
	{
		String message;
		switch (status)
		{
			case 0:
				message = "NO_STATUS";
				break;
			case 1:
				message = "NO_ACCOUNT";
				break;
			case 2:
				message = "CREATION_FAIL";
				break;
			case 3:
				message = "CREATION_OK";
				break;
			case 4:
				message = "LOGIN_FAIL";
				break;
			case 5:
				message = "LOGIN_OK";
				break;
			case 6:
				message = "WRONG_PASSWORD";
				break;
			case 7:
				message = "WAIT_FOR_CONFIRMATION";
				break;
			default:
				message = "UNKNOWN_ERROR_" + status;
				break;
		}
		return message;
	}
}
