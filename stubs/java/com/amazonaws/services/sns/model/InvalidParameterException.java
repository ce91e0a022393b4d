// Stand-in for the Amazon SNS error raised for an invalid request parameter.
package com.amazonaws.services.sns.model;

public class InvalidParameterException extends RuntimeException {
    public InvalidParameterException(String message) {
        super(message);
    }

    public String getErrorMessage() {
        return getMessage();
    }
}
