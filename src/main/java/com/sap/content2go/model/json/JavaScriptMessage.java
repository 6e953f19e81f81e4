/*
 * Gson-mapped JavaScript message with a command name and its attributes.
 */
package com.sap.content2go.model.json;

public class JavaScriptMessage {
    public String command;
    public JsMessageAttributes attributes;
}
