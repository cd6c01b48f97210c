/*
 * Sets the repository URL property of the frontoffice core through the node's cores locator, then
 * checks the new value in core.properties, in the live core and after a reload; writing the same
 * value again must return false and leave the file as it was.
 */
package org.daltalia.solr.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.solr.core.CoreContainer;
import org.apache.solr.core.CoreDescriptor;
import org.apache.solr.core.SolrCore;
import org.daltalia.solr.SolrNodeTestCase;
import org.daltalia.solr.helper.CoreHelper;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Job 9: the node's cores locator persists a changed core property.
 */
public class DaltaliaCorePropertiesLocatorTest extends SolrNodeTestCase
{
    @BeforeClass
    public static void start() throws Exception
    {
        startNode("cores-locator", Path.of("stubs", "rights.json"));
    }

    @Test
    public void changePropertyValuePersistsTheProperty() throws Exception
    {
        CoreContainer cc = node.getCoreContainer();
        // The cast holds only when the node's Solr home configures this locator.
        DaltaliaCorePropertiesLocator locator = (DaltaliaCorePropertiesLocator) cc.getCoresLocator();
        CoreDescriptor cd = cc.getCoreDescriptor("frontoffice");
        Path coreProperties = Path.of(node.getSolrHome(), "frontoffice", "core.properties");

        assertTrue(locator.changePropertyValue(cc, cd, "daltalia.url", "http://localhost:1/Changed"));
        // Properties files escape ':' with a backslash, so the stored line is searched in its
        // escaped form.
        assertTrue(Files.readString(coreProperties).contains("daltalia.url=http\\://localhost\\:1/Changed"));
        try (SolrCore core = cc.getCore("frontoffice"))
        {
            assertEquals("http://localhost:1/Changed", CoreHelper.getDaltaliaUrl(core));
        }
        // After a reload the core is built again from its descriptor, so the value must outlast
        // the running core.
        cc.reload("frontoffice");
        try (SolrCore core = cc.getCore("frontoffice"))
        {
            assertEquals("http://localhost:1/Changed", CoreHelper.getDaltaliaUrl(core));
        }

        String written = Files.readString(coreProperties);
        assertFalse(locator.changePropertyValue(cc, cc.getCoreDescriptor("frontoffice"), "daltalia.url", "http://localhost:1/Changed"));
        assertEquals(written, Files.readString(coreProperties));
    }
}
