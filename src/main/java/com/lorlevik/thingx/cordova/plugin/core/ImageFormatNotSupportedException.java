package com.lorlevik.thingx.cordova.plugin.core;

/**
 * Indicates that the given image's format is not supported
 */
public class ImageFormatNotSupportedException extends Exception {}
