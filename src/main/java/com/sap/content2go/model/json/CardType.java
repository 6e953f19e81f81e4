/*
 * Gson-mapped card type holding its id, status and instance list.
 */
package com.sap.content2go.model.json;

import java.util.List;

public class CardType {
    public List<CardInstance> instances;
    public String status;
    public String id;
}
