/*
 * Three plain strings mapping an original image name, through a type, to a mapped one.
 */
package com.sap.content2go.model.json;

public class ImageMapping {
    public String original;
    public String type;
    public String mapped;
}
