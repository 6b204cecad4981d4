package com.jalsarex.jahia.validation;

import static org.junit.Assert.assertEquals;

import com.jalsarex.jahia.action.user.model.UpdateAccountModel;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.validation.ConstraintViolation;
import javax.validation.Validation;
import javax.validation.Validator;

import org.junit.Test;

public class AccountRulesTest {

    private final Validator validator = Validation.buildDefaultValidatorFactory().getValidator();

    /** The propertyName of each class-level violation, as the account actions read it. */
    private Set<String> classLevelErrors(String password, String confirm) {
        Map<String, List<String>> parameters = new HashMap<String, List<String>>();
        parameters.put("password", Collections.singletonList(password));
        parameters.put("passwordConfirm", Collections.singletonList(confirm));
        parameters.put("birthdate", Collections.singletonList("1990-05-17"));
        UpdateAccountModel model = new UpdateAccountModel(parameters);
        model.setBirthdateFormat("yyyy-MM-dd");
        model.setMinPasswordLength(6);
        Set<String> names = new HashSet<String>();
        for (ConstraintViolation<UpdateAccountModel> violation : validator.validate(model)) {
            if (violation.getPropertyPath().toString().isEmpty()) {
                names.add((String) violation.getConstraintDescriptor().getAttributes().get("propertyName"));
            }
        }
        return names;
    }

    @Test
    public void passwordMustMatchItsConfirmationAndReachTheMinimumLength() {
        assertEquals(Collections.emptySet(), classLevelErrors("secret1", "secret1"));
        assertEquals(Collections.singleton("passwordConfirm"), classLevelErrors("secret1", "secret2"));
        assertEquals(Collections.singleton("password"), classLevelErrors("abc", "abc"));
        assertEquals(new HashSet<String>(Arrays.asList("password", "passwordConfirm")), classLevelErrors("abc", "abd"));
    }
}
