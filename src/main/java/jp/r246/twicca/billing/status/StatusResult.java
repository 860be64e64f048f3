/*
 * Error from StatusCheckTask: an HTTP status or internal code (502, 999) plus a message.
 */
package jp.r246.twicca.billing.status;

public final class StatusResult
{
	public int statusCode;
	public String message;
}
