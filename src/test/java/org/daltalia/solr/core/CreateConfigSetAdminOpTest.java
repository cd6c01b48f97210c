/*
 * Calls the createConfigSet core admin action through /admin/cores: a new name gets a config set
 * whose solrconfig.xml and schema.xml equal those of the daltalia-standard template, and a
 * repeated name answers already-exists; a missing or escaping name gets a 400.
 */
package org.daltalia.solr.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.nio.file.Files;
import java.nio.file.Path;

import org.daltalia.solr.SolrNodeTestCase;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Job 8: the createConfigSet core admin action.
 */
public class CreateConfigSetAdminOpTest extends SolrNodeTestCase
{
    @BeforeClass
    public static void start() throws Exception
    {
        startNode("create-config-set", Path.of("stubs", "rights.json"));
    }

    @Test
    public void createConfigSetCopiesTheTemplate() throws Exception
    {
        assertEquals("created", get("/admin/cores", "action", "createConfigSet", "name", "site2").get("result"));
        Path configsets = Path.of(node.getSolrHome(), "configsets");
        for (String file : new String[] {"solrconfig.xml", "schema.xml"})
        {
            // Each copied file must match its template file character for character.
            assertEquals(Files.readString(configsets.resolve("daltalia-standard/conf/" + file)), Files.readString(configsets.resolve("site2/conf/" + file)));
        }
        assertEquals("already-exists", get("/admin/cores", "action", "createConfigSet", "name", "site2").get("result"));
    }

    @Test
    public void createConfigSetRejectsBadNames() throws Exception
    {
        assertEquals("400 The createConfiset action must have the parameter 'name'", error(get("/admin/cores", "action", "createConfigSet")));
        // '../x' points outside configsets and '.' is configsets itself, so neither names a config
        // set inside it.
        for (String name : new String[] {"../x", "."})
        {
            assertEquals("400 The parameter 'name' must designate a config set inside the configsets directory", error(get("/admin/cores", "action", "createConfigSet", "name", name)));
        }
        // Nothing named x may appear in the Solr home, where '../x' would have led.
        assertFalse(Files.exists(Path.of(node.getSolrHome(), "x")));
    }
}
