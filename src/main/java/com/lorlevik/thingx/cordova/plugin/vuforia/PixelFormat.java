package com.lorlevik.thingx.cordova.plugin.vuforia;

/**
 * Enum for pixel formats.
 */
public enum PixelFormat {
	/**
	 * Every nonzero code is a single bit. A combined mask matches no constant and is mapped to
	 * UNKNOWN_FORMAT.
	 */
	UNKNOWN_FORMAT(0),  /* Unknown format */
	RGB565(1),  /* 16 bits per pixel */
	RGB888(2),  /* 24 bits per pixel */
	GRAYSCALE(4),  /* 8 bits grayscale */
	RGBA8888(16),  /* 32 bits per pixel */
	NV21(32),  /* YUV420sp; Cr (V) sample first in memory */
	NV12(64),  /* YUV420sp; Cb (U) sample first in memory */
	YV12(128),  /* Cr (V) plane first in memory */
	YUV420P(256),  /* planar YUV420 format */
	YUYV(512);  /* interleaved YUV422 format */
	
	private final int statusCode;
	
	private PixelFormat(int statusCode) {
		this.statusCode = statusCode;
	}
	
	/**
	 * Matches exact values only and returns UNKNOWN_FORMAT, never null, when nothing matches.
	 */
	public static PixelFormat getPixelFormat(int statusCode) {
		for (PixelFormat val: values()) {
			if (statusCode == val.statusCode) {
				return val;
			}
		}
		return UNKNOWN_FORMAT;
	}
}
