package com.cyrozo.app.api2.response;

/**
 * An answer that carries its data under "data".
 */
public class ApiResponse<T> {

    private T data;

    public T getData() {
        return data;
    }
}
