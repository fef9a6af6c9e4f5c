/*
 * The profile answer, whose data decodes straight into User.
 */
package com.cyrozo.app.api2.response;

import com.cyrozo.app.api2.model.User;

public class UserResponse extends ApiResponse<User> {
}
