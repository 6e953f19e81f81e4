package com.sap.content2go.model.json;

/**
 * A named link; label stays null when read from a bare string.
 */
public class Website {

    public String label; // website name label
    public String url; //  website URL
}
