/*
 * Card manifest resource; dataPath names the OData file JsonUtils reads.
 */
package com.sap.content2go.model.json;

public class ResourceIdentifier {
    public String path;
    public String dataPath;

    public ImageMapping[] imageMappings;
}
