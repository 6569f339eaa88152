/*
 * Status values that StatusCallback.onStatusChanged receives; each constant carries no data of its
 * own.
 */
package com.weldarix.osa.prm.callback;

public enum EnrollStatus {
	EnrollInit, EnrollSuccess, EnrollFailed, VerifyImageSuccess, VerifyImageFailed, VerifyImageNextVerifySms, SmsSuccess, SmsFailed, SmsFailedNextVerifyImage, VerifyFailedNextUnkown, VerifyFailedNextUpdated, SmsFrequently, SmsTime, TelError, QuickEnroll, EnrollNetWorkError, EnrollNoSim
}
