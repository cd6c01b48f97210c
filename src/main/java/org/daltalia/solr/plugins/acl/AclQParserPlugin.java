/*
 * Registers under the name acl the factory that hands each {!acl ...} query to AclQParser, whose
 * parse builds an AclQuery keeping only the documents the given user may read.
 */
package org.daltalia.solr.plugins.acl;

import org.apache.solr.common.params.SolrParams;
import org.apache.solr.request.SolrQueryRequest;
import org.apache.solr.search.QParser;
import org.apache.solr.search.QParserPlugin;

/**
 * Acl Query parser plugin filtering the documents a user may read.
 */
public class AclQParserPlugin extends QParserPlugin
{
    /** The plugin name */
    public static final String NAME = "acl";

    @Override
    public QParser createParser(String qstr, SolrParams localParams, SolrParams params, SolrQueryRequest req)
    {
        // A new parser per query, since it carries that request's parameters and searcher.
        return new AclQParser(qstr, localParams, params, req);
    }

    @Override
    public String getName()
    {
        return NAME;
    }

    @Override
    public String getDescription()
    {
        return "Query parser plugin filtering the documents a user may read.";
    }
}
