package com.sap.content2go.model.entities;

import java.util.Objects;

/**
 * A named value that cards and actions share, such as a parameter a card sets for the others.
 * Two parameters are equal when both their names and their values are.
 */
public class GlobalParameter {
    private String name;
    private String value;

    public GlobalParameter(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    @Override
    public boolean equals(Object other) {
        if (other == null || !other.getClass().equals(GlobalParameter.class)) {
            return false;
        }
        GlobalParameter parameter = (GlobalParameter) other;
        return Objects.equals(parameter.name, name) && Objects.equals(parameter.value, value);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, value);
    }
}
