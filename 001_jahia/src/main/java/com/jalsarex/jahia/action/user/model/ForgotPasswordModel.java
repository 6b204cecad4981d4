/*
 * Form bean for a password-reset request with one e-mail field; @Email lets null and empty values
 * pass, so @NotBlank is what rejects a missing address.
 */
package com.jalsarex.jahia.action.user.model;

import java.io.Serializable;

import org.hibernate.validator.constraints.Email;
import org.hibernate.validator.constraints.NotBlank;

public class ForgotPasswordModel implements Serializable {
    private static final long serialVersionUID = -1527093460874621145L;

    @NotBlank(message = "{forgotPassword.error.email.empty}")
    @Email
    private String email;

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }
}
