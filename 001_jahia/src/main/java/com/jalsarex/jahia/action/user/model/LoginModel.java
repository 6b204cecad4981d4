/*
 * Login form bean whose two fields are checked by bean validation before the credentials are used;
 * each blank field gets its own message key, resolved from the message bundle.
 */
package com.jalsarex.jahia.action.user.model;

import java.io.Serializable;

import org.hibernate.validator.constraints.Email;
import org.hibernate.validator.constraints.NotBlank;

public class LoginModel implements Serializable {
    private static final long serialVersionUID = 6230961838514730962L;

    @NotBlank(message = "{authentication.error.email.empty}")
    @Email
    private String email;
    /**
     * Only blankness is checked here; no length rule applies at login.
     */
    @NotBlank(message = "{authentication.error.password.empty}")
    private String password;

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
