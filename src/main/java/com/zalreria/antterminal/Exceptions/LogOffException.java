package com.zalreria.antterminal.Exceptions;

/**
 * Occurs when the server reports the terminal as unauthorized and it needs to log on again
 */
@SuppressWarnings("serial")
public class LogOffException extends Exception {}
