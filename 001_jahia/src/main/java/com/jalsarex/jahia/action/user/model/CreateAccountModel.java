/*
 * Extends AddressModel with the data needed to create an account: email, password and its
 * confirmation, birthdate, and a flag for creating a shipping address. Field annotations check
 * single values. The three class-level constraints compare properties by name: password against
 * minPasswordLength, password against passwordConfirm, and birthdate against birthdateFormat. The
 * map constructor fills the address fields first through super, then the account fields.
 * minPasswordLength and birthdateFormat are never read from the parameters; they keep their
 * defaults unless a setter is called.
 */
package com.jalsarex.jahia.action.user.model;

import com.jalsarex.jahia.validation.FieldMatch;
import com.jalsarex.jahia.validation.MatchDateFormat;
import com.jalsarex.jahia.validation.MinLength;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import org.hibernate.validator.constraints.Email;
import org.hibernate.validator.constraints.NotBlank;

/**
 * Each annotation names bean properties by string. Renaming a getter such as getPasswordConfirm or
 * getBirthdateFormat must keep these strings in step.
 */
@MinLength.List({
        @MinLength(text = "password", length = "minPasswordLength", propertyName = "password", message = "{create.account.error.password.short}")
})
@FieldMatch.List({
        @FieldMatch(first = "password", second = "passwordConfirm", propertyName = "passwordConfirm", message = "{create.account.error.passwordConfirm.bad.password}")
})
@MatchDateFormat.List({
        @MatchDateFormat(date = "birthdate", format = "birthdateFormat", propertyName = "birthdate", message = "{create.account.error.birthdate.bad.format}")
})
public class CreateAccountModel extends AddressModel implements Serializable {
    private static final long serialVersionUID = 4046002764519568523L;

    @NotBlank(message = "{create.account.error.email.empty}")
    @Email
    private String email;
    @NotBlank(message = "{create.account.error.password.empty}")
    private String password;
    // Has no field constraint; it is checked only by the class-level FieldMatch.
    private String passwordConfirm;
    @NotBlank(message = "{create.account.error.birthdate.empty}")
    private String birthdate;
    // Stored as a string, "false" by default; the constructor only ever changes it to "true".
    private String createShippingAddress = "false";
    // With the default 0, the MinLength check has no real minimum until setMinPasswordLength is
    // called before validation.
    private Integer minPasswordLength = 0;
    private String birthdateFormat = "yyyy-MM-dd";

    // Parses birthdate with the current birthdateFormat and returns null on a ParseException.
    // SimpleDateFormat is lenient by default, so with "yyyy-MM-dd" the value "2020-02-30" rolls
    // over to 1 March 2020 instead of failing.
    public Calendar getBirthdateAsCalendar() {
        SimpleDateFormat sdf = new SimpleDateFormat(this.birthdateFormat);
        Calendar birthdateAsCalendar = Calendar.getInstance();
        try {
            birthdateAsCalendar.setTime(sdf.parse(this.birthdate));
            return birthdateAsCalendar;
        } catch (ParseException e) {
            return null;
        }
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = cleanHtml(email);
    }

    public String getPassword() {
        return password;
    }

    // Unlike the other setters, the password is stored as typed without cleanHtml, so spaces and
    // angle brackets are kept.
    public void setPassword(String password) {
        this.password = password;
    }

    public String getPasswordConfirm() {
        return passwordConfirm;
    }

    public void setPasswordConfirm(String passwordConfirm) {
        this.passwordConfirm = passwordConfirm;
    }

    public String getBirthdate() {
        return birthdate;
    }

    public void setBirthdate(String birthdate) {
        this.birthdate = cleanHtml(birthdate);
    }

    public String getCreateShippingAddress() {
        return createShippingAddress;
    }

    public void setCreateShippingAddress(String createShippingAddress) {
        this.createShippingAddress = cleanHtml(createShippingAddress);
    }

    public Integer getMinPasswordLength() {
        return minPasswordLength;
    }

    public void setMinPasswordLength(Integer minPasswordLength) {
        this.minPasswordLength = minPasswordLength;
    }

    public String getBirthdateFormat() {
        return birthdateFormat;
    }

    public void setBirthdateFormat(String birthdateFormat) {
        this.birthdateFormat = birthdateFormat;
    }

    public CreateAccountModel(Map<String, List<String>> parameters) {
        super(parameters);

        if (parameters.containsKey("email")) {
            List<String> field = parameters.get("email");
            if (!field.isEmpty()) {
                this.setEmail(field.get(0));
            }
        }
        if (parameters.containsKey("password")) {
            List<String> field = parameters.get("password");
            if (!field.isEmpty()) {
                this.setPassword(field.get(0));
            }
        }
        if (parameters.containsKey("passwordConfirm")) {
            List<String> field = parameters.get("passwordConfirm");
            if (!field.isEmpty()) {
                this.setPasswordConfirm(field.get(0));
            }
        }
        if (parameters.containsKey("birthdate")) {
            List<String> field = parameters.get("birthdate");
            if (!field.isEmpty()) {
                this.setBirthdate(field.get(0));
            }
        }
        if (parameters.containsKey("createShippingAddress")) {
            List<String> field = parameters.get("createShippingAddress");
            if (!field.isEmpty()) {
                // Any non-empty value list sets "true", whatever the value is. For example,
                // createShippingAddress=false in the request still yields "true".
                this.setCreateShippingAddress("true");
            }
        }
    }
}
