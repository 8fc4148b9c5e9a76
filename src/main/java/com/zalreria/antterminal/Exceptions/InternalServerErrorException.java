/*
 * Wraps a server error text in a checked exception whose message starts with "Internal server
 * error: ".
 */
package com.zalreria.antterminal.Exceptions;

/**
 * Exception for internal server error
 */
@SuppressWarnings("serial")
public class InternalServerErrorException extends Exception {
    public InternalServerErrorException(String errorMessage){
        super("Internal server error: " + errorMessage);
    }
}
