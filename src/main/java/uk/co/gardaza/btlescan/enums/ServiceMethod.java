/*
 * Names the service calls: login, registration and several password recovery or entry operations.
 */
package uk.co.gardaza.btlescan.enums;

public enum ServiceMethod 
{
	Login,
	Registration,
	RenewPassword,
	ForgotMyPassword,
	ForgotMyMeterPassword,
	InsertMeterPassword;
}
