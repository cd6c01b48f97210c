/*
 * STAND-IN for the host's start of a Solr node: copies the Solr home shipped in src/main/solr
 * under target/, starts the read-access stand-in on localhost:8081 with stubs/rights.json and a
 * Solr node (JettySolrRunner) on localhost:8983 with context /solr, and runs until stopped.
 */
package org.daltalia.stubs;

import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.apache.solr.embedded.JettySolrRunner;

/**
 * Starts a Solr node on a copy of the shipped Solr home, with the plug-ins on its class path.
 */
public final class NodeLauncher
{
    /** The Solr home shipped with the main code */
    public static final Path SHIPPED_SOLR_HOME = Path.of("src", "main", "solr");

    private NodeLauncher()
    {
        // Nothing
    }

    /**
     * Copy the shipped Solr home, point its core at the read-access service and start Solr
     * @param solrHome Where to copy the Solr home (replaced if present)
     * @param port The Solr port, 0 for a free one
     * @param daltaliaUrl The daltalia.url of the core frontoffice
     * @return The started node
     * @throws Exception if it can't start
     */
    public static JettySolrRunner startNode(Path solrHome, int port, String daltaliaUrl) throws Exception
    {
        FileUtils.deleteDirectory(solrHome.toFile());
        FileUtils.copyDirectory(SHIPPED_SOLR_HOME.toFile(), solrHome.toFile());

        Path coreProperties = solrHome.resolve("frontoffice").resolve("core.properties");
        Properties properties = new Properties();
        try (Reader reader = Files.newBufferedReader(coreProperties))
        {
            properties.load(reader);
        }
        properties.setProperty("daltalia.url", daltaliaUrl);
        try (Writer writer = Files.newBufferedWriter(coreProperties))
        {
            properties.store(writer, null);
        }

        JettySolrRunner node = new JettySolrRunner(solrHome.toAbsolutePath().toString(), "/solr", port);
        node.start();
        return node;
    }

    /**
     * Run the node and the read-access stand-in until stopped
     * @param args Unused
     * @throws Exception if it can't start
     */
    public static void main(String[] args) throws Exception
    {
        ReadAccessService readAccess = new ReadAccessService(8081, Path.of("stubs", "rights.json"));
        JettySolrRunner node = startNode(Path.of("target", "solr-home"), 8983, "http://localhost:" + readAccess.getPort() + "/Daltalia");
        System.out.println("Solr started at " + node.getBaseUrl() + ", read-access stand-in at http://localhost:" + readAccess.getPort() + "/Daltalia");
        Thread.currentThread().join();
    }
}
