/*
 * Lists the states a request can be in: sent, waiting, succeeded or failed.
 */
package uk.co.gardaza.btlescan.enums;

public enum RequestStatus
{
	SENT,
	WAITING,
	SUCCESS,
	FAILED;
}
