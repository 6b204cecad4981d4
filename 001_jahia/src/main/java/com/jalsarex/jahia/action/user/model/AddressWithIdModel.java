package com.jalsarex.jahia.action.user.model;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * An address form together with the uuid of the address it updates.
 */
public class AddressWithIdModel extends AddressModel implements Serializable {
    private static final long serialVersionUID = -3129518206871345610L;

    private String uuid;

    public AddressWithIdModel(Map<String, List<String>> parameters, String uuid) {
        super(parameters);
        this.uuid = uuid;
    }

    public String getUuid() {
        return uuid;
    }
}
