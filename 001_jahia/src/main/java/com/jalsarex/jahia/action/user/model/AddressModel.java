/*
 * Holds a postal address read from request parameters and checked with Bean Validation
 * annotations. Every setter passes its value through cleanHtml, so the constraints always check
 * the rendered text, not the raw input. The map constructor reads only the first value of each
 * known key, and keys it does not know are ignored. CreateAccountModel extends this class and so
 * inherits the address fields, the constraints and cleanHtml.
 */
package com.jalsarex.jahia.action.user.model;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import javax.validation.constraints.Pattern;

import net.htmlparser.jericho.Renderer;
import net.htmlparser.jericho.Segment;
import net.htmlparser.jericho.Source;

import org.hibernate.validator.constraints.NotBlank;
import org.hibernate.validator.constraints.NotEmpty;

public class AddressModel implements Serializable {
    private static final long serialVersionUID = 25811249283422595L;

    @NotEmpty(message = "{address.civility.empty}")
    @Pattern(regexp = "(MR|MRS)")
    private String civility;
    @NotBlank(message = "{address.firstname.empty}")
    private String firstname;
    @NotBlank(message = "{address.lastname.empty}")
    private String lastname;
    /**
     * The phone pattern allows an optional prefix of "00" or "+" followed by 2 or 3 digits. After
     * it come at least two groups of 1 to 3 digits, each optionally preceded by "-" or a
     * whitespace character. For example, "+33-6-12" is the prefix "+33" plus the groups "-6" and
     * "-12". A bare "5" fails because it forms only one group.
     */
    @NotBlank(message = "{address.phone.empty}")
    @Pattern(regexp = "(0{2}|\\+\\d{2,3})?([-\\s]?\\d{1,3}){2,}", message = "{address.phone.invalid}")
    private String phone;
    @NotBlank(message = "{address.road.empty}")
    private String road;
    /**
     * road2, extra and substate carry no constraint, so they may stay null.
     */
    private String road2;
    private String extra;
    @NotEmpty(message = "{address.country.empty}")
    private String country;
    @NotEmpty(message = "{address.state.empty}")
    private String state;
    private String substate;
    @NotBlank(message = "{address.city.empty}")
    private String city;
    @NotBlank(message = "{address.zip.empty}")
    private String postalCode;

    public String getCivility() {
        return civility;
    }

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

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = cleanHtml(phone);
    }

    public String getRoad() {
        return road;
    }

    public void setRoad(String road) {
        this.road = cleanHtml(road);
    }

    public String getRoad2() {
        return road2;
    }

    public void setRoad2(String road2) {
        this.road2 = cleanHtml(road2);
    }

    public String getExtra() {
        return extra;
    }

    public void setExtra(String extra) {
        this.extra = cleanHtml(extra);
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = cleanHtml(country);
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = cleanHtml(state);
    }

    public String getSubstate() {
        return substate;
    }

    public void setSubstate(String substate) {
        this.substate = cleanHtml(substate);
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = cleanHtml(city);
    }

    public String getPostalCode() {
        return postalCode;
    }

    public void setPostalCode(String postalCode) {
        this.postalCode = cleanHtml(postalCode);
    }

    /**
     * Leaves every field null, so the required fields fail validation until their setters are
     * called.
     */
    public AddressModel() {
    }

    /**
     * A key that is absent or maps to an empty list leaves its field null, and extra values after
     * the first are dropped.
     */
    public AddressModel(Map<String, List<String>> parameters) {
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
        if (parameters.containsKey("phone")) {
            List<String> field = parameters.get("phone");
            if (!field.isEmpty()) {
                this.setPhone(field.get(0));
            }
        }
        if (parameters.containsKey("road")) {
            List<String> field = parameters.get("road");
            if (!field.isEmpty()) {
                this.setRoad(field.get(0));
            }
        }
        if (parameters.containsKey("road2")) {
            List<String> field = parameters.get("road2");
            if (!field.isEmpty()) {
                this.setRoad2(field.get(0));
            }
        }
        if (parameters.containsKey("extra")) {
            List<String> field = parameters.get("extra");
            if (!field.isEmpty()) {
                this.setExtra(field.get(0));
            }
        }
        if (parameters.containsKey("country")) {
            List<String> field = parameters.get("country");
            if (!field.isEmpty()) {
                this.setCountry(field.get(0));
            }
        }
        if (parameters.containsKey("state")) {
            List<String> field = parameters.get("state");
            if (!field.isEmpty()) {
                this.setState(field.get(0));
            }
        }
        if (parameters.containsKey("substate")) {
            List<String> field = parameters.get("substate");
            if (!field.isEmpty()) {
                this.setSubstate(field.get(0));
            }
        }
        if (parameters.containsKey("city")) {
            List<String> field = parameters.get("city");
            if (!field.isEmpty()) {
                this.setCity(field.get(0));
            }
        }
        if (parameters.containsKey("postalCode")) {
            List<String> field = parameters.get("postalCode");
            if (!field.isEmpty()) {
                this.setPostalCode(field.get(0));
            }
        }
    }

    /**
     * Null passes straight through, so unset fields stay null for the emptiness checks. Newlines
     * become "<br/>" and spaces become "&nbsp;" before Jericho's Renderer turns the markup into
     * text. Other tags in the input are dropped from the rendered result. Only "\n" is converted;
     * "\r" is left to the renderer.
     */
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
