/*
 * Gson-mapped card class holding its id, status and nested card types.
 */
package com.sap.content2go.model.json;

import java.util.List;

public class CardClass {
    public List<CardType> types;
    public String status;
    public String id;
}
