/*
 * Checks that documents sent through the ignore-autocommit chain stay hidden past the auto soft
 * commit time, and show only once some other commit happens.
 */
package org.daltalia.solr.update;

import static org.junit.Assert.assertEquals;

import java.nio.file.Path;
import java.util.List;

import org.daltalia.solr.SolrNodeTestCase;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Job 6: updates through the ignore-autocommit chain wait for an explicit commit.
 */
public class IgnoreAutoCommitTest extends SolrNodeTestCase
{
    @BeforeClass
    public static void start() throws Exception
    {
        startNode("ignore-autocommit", Path.of("stubs", "rights.json"));
    }

    @Test
    public void ignoreAutoCommitChainWaitsForACommit() throws Exception
    {
        update("/frontoffice/update?update.chain=ignore-autocommit", "[{\"id\":\"ignored\"}]");
        // Three times the auto soft commit time of the config set
        Thread.sleep(3000);
        assertEquals(List.of(), ids("q", "*:*"));

        // This document goes through the default chain, so the auto soft commit picks it up. That
        // commit also makes the earlier pending document visible.
        update("/frontoffice/update", "[{\"id\":\"auto\"}]");
        Thread.sleep(3000);
        assertEquals(List.of("auto", "ignored"), ids("q", "*:*"));

        update("/frontoffice/update?update.chain=ignore-autocommit", "[{\"id\":\"committed\"}]");
        // An empty batch is enough to carry commit=true.
        update("/frontoffice/update?commit=true", "[]");
        assertEquals(List.of("auto", "committed", "ignored"), ids("q", "*:*"));
    }
}
