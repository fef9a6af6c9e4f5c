package com.cyrozo.app.api2.model;

/**
 * The body of a refused request.
 */
public class ApiError {

    private String errorTextLocalized;

    public String getErrorTextLocalized() {
        return errorTextLocalized;
    }
}
