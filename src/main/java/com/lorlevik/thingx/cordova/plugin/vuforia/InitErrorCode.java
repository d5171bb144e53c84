/*
 * Maps integer status codes from Vuforia initialization to named constants;
 * getVuforiaInitStatusCode scans every constant in declaration order and returns the first match.
 */
package com.lorlevik.thingx.cordova.plugin.vuforia;

/**
 * Enum for status codes returned from Vuforia initialization.
 */
public enum InitErrorCode {
	INIT_DEVICE_NOT_SUPPORTED(-2),
	INIT_NO_CAMERA_ACCESS(-3),
	INIT_LICENSE_ERROR_MISSING_KEY(-4),
	INIT_LICENSE_ERROR_INVALID_KEY(-5),
	INIT_LICENSE_ERROR_NO_NETWORK_PERMANENT(-6),
	INIT_LICENSE_ERROR_NO_NETWORK_TRANSIENT(-7),
	INIT_LICENSE_ERROR_CANCELED_KEY(-8),
	INIT_LICENSE_ERROR_PRODUCT_TYPE_MISMATCH(-9),
	INIT_EXTERNAL_DEVICE_NOT_DETECTED(-10),
	INIT_VUFORIA_DRIVER_FAILED(-11),
	INIT_LICENSE_ERROR_BAD_REQUEST(-12),
	UNKNOWN(-1000);
	
	private final int statusCode;
	
	private InitErrorCode(int statusCode) {
		this.statusCode = statusCode;
	}
	
	public static InitErrorCode getVuforiaInitStatusCode(int statusCode) {
		for (InitErrorCode val: values()) {
			if (statusCode == val.statusCode) {
				return val;
			}
		}
		// Any code without a constant, such as 0 or -13, falls through to UNKNOWN, so callers
		// never get null; -4, for example, returns INIT_LICENSE_ERROR_MISSING_KEY.
		return UNKNOWN;
	}
}
