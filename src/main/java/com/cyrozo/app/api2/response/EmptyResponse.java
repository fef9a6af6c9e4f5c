/*
 * Used where only the success or failure of a call matters.
 */
package com.cyrozo.app.api2.response;

public class EmptyResponse {
}
