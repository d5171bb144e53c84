/*
 * Holds the Vuforia license key as one public string constant.
 */
package com.lorlevik.thingx.cordova.plugin.vuforia;

/**
 * Configuration utilities.
 */
public class Config {

	public static final String VUFORIA_KEY = "YOUR_VUFORIA_LICENSE_KEY";

}
