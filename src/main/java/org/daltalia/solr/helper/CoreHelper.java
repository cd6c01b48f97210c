package org.daltalia.solr.helper;

import org.apache.solr.core.CoreDescriptor;
import org.apache.solr.core.SolrCore;

/**
 * This helper provides methods to interact with core instances.
 */
public final class CoreHelper
{
    /**
     * The URL to Daltalia instance
     */
    public static final String DALTALIA_URL_PROPERTY = "daltalia.url";

    private CoreHelper()
    {
        // Nothing to do
    }
    
    /**
     * Get the daltalia url of and Daltalia core
     * @param core The core
     * @return The daltalia url
     */
    public static String getDaltaliaUrl(SolrCore core)
    {
        // Returns null when the core does not define daltalia.url.
        return getProperty(core.getCoreDescriptor(), DALTALIA_URL_PROPERTY);
    }
    
    /**
     * Retrieve a property from a core descriptor
     * @param cd The core descriptor
     * @param propertyName The property name
     * @return The property value
     */
    public static String getProperty(CoreDescriptor cd, String propertyName)
    {
        // Reads from the descriptor's substitutable properties. Returns null when the property is
        // absent.
        return cd.getSubstitutableProperties().getProperty(propertyName, null);
    }
}
