/*
 * Holds the editable account fields (civility, names, birthdate and an optional new password),
 * filled from request parameters. It does not extend AddressModel but carries its own identical
 * cleanHtml, which the name and birthdate setters apply. It repeats CreateAccountModel's
 * class-level checks with update.* message keys. Those checks tie password to minPasswordLength
 * and passwordConfirm, and tie birthdate to birthdateFormat. birthdateFormat has no default and
 * the constructor never sets it, so it must be set before validation or parsing.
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

import javax.validation.constraints.Pattern;

import net.htmlparser.jericho.Renderer;
import net.htmlparser.jericho.Segment;
import net.htmlparser.jericho.Source;

import org.hibernate.validator.constraints.NotEmpty;

/**
 * These property names are matched by string to getters on this class, so renaming a getter must
 * update them.
 */
@MinLength.List({
        @MinLength(text = "password", length = "minPasswordLength", propertyName = "password", message = "{update.account.error.password.short}")
})
@FieldMatch.List({
        @FieldMatch(first = "password", second = "passwordConfirm", propertyName = "passwordConfirm", message = "{update.account.error.passwordConfirm.bad.password}")
})
@MatchDateFormat.List({
        @MatchDateFormat(date = "birthdate", format = "birthdateFormat", propertyName = "birthdate", message = "{update.account.error.birthdate.bad.format}")
})
public class UpdateAccountModel implements Serializable {
    private static final long serialVersionUID = 8612127853464601496L;
    // Null until setBirthdateFormat is called; getBirthdateAsCalendar passes it straight to
    // SimpleDateFormat.
    private String birthdateFormat;
    // The password has no field constraint here, unlike account creation, so it may be left out of
    // the request.
    private String password;
    private String passwordConfirm;
    private Integer minPasswordLength = 0;
    // These @NotEmpty checks have no message keys, so default messages are reported.
    // Whitespace-only values pass.
    @NotEmpty
    @Pattern(regexp = "(MR|MRS)")
    private String civility;
    @NotEmpty
    private String firstname;
    @NotEmpty
    private String lastname;
    @NotEmpty
    private String birthdate;

    // Reads only civility, firstname, lastname, password, passwordConfirm and birthdate, each from
    // its first value. Absent keys or empty lists leave the field null.
    public UpdateAccountModel(Map<String, List<String>> parameters) {
        if (parameters.containsKey("civility")) {
            List<String> field = parameters.get("civility");
            if (!field.isEmpty()) {
                this.setCivility(field.get(0));
            }
        }
        if (parameters.containsKey("firstname")) {
            List<String> field = parameters.get("firstname");
            if (!field.isEmpty()) {
                this.setFirstname(field.get(0));
            }
        }
        if (parameters.containsKey("lastname")) {
            List<String> field = parameters.get("lastname");
            if (!field.isEmpty()) {
                this.setLastname(field.get(0));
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
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getPasswordConfirm() {
        return passwordConfirm;
    }

    public void setPasswordConfirm(String passwordConfirm) {
        this.passwordConfirm = passwordConfirm;
    }

    public String getBirthdateFormat() {
        return birthdateFormat;
    }

    public void setBirthdateFormat(String birthdateFormat) {
        this.birthdateFormat = birthdateFormat;
    }

    // Same parsing as CreateAccountModel: lenient, with null on a ParseException. It depends on
    // birthdateFormat having been set first.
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

    public String getCivility() {
        return civility;
    }

    // Civility is cleaned before the @Pattern check, so only a value that renders to exactly "MR"
    // or "MRS" passes.
    public void setCivility(String civility) {
        this.civility = cleanHtml(civility);
    }

    public String getFirstname() {
        return firstname;
    }

    public void setFirstname(String firstname) {
        this.firstname = cleanHtml(firstname);
    }

    public String getLastname() {
        return lastname;
    }

    public void setLastname(String lastname) {
        this.lastname = cleanHtml(lastname);
    }

    public String getBirthdate() {
        return birthdate;
    }

    public void setBirthdate(String birthdate) {
        this.birthdate = cleanHtml(birthdate);
    }

    public Integer getMinPasswordLength() {
        return minPasswordLength;
    }

    public void setMinPasswordLength(Integer minPasswordLength) {
        this.minPasswordLength = minPasswordLength;
    }

    // Same steps as AddressModel.cleanHtml. Because this class does not inherit it, a change to
    // one copy does not reach the other.
    protected String cleanHtml(String htmlString) {
        if (htmlString == null) {
            return null;
        }

        // Strip all HTML tags
        String text = htmlString.replaceAll("\n", "<br/>");
        text = text.replaceAll(" ", "&nbsp;");
        net.htmlparser.jericho.Source htmlSource = new net.htmlparser.jericho.Source(text);
        Segment htmlSeg = new Segment(htmlSource, 0, htmlSource.length());
        Renderer htmlRend = new Renderer(htmlSeg);

        return htmlRend.toString();
    }
}
