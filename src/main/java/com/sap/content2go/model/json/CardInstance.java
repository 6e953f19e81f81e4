/*
 * Gson-mapped card instance holding its id, status and category.
 */
package com.sap.content2go.model.json;

public class CardInstance {
    public String category;
    public String status;
    public String id;
}
