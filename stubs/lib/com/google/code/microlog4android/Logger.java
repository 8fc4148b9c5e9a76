package com.google.code.microlog4android;

/**
 * Stand-in for the microlog4android Logger, which no package registry serves. MyLogger only
 * declares a field of this type and calls none of its members.
 */
public class Logger {
}
