/*
 * Registers the multi-join parser under the name "daltalia"; each createParser call builds a new
 * DaltaliaQParser from that request's query string and parameters.
 */
package org.daltalia.solr.plugins.daltalia;

import org.apache.solr.common.params.SolrParams;
import org.apache.solr.common.util.NamedList;
import org.apache.solr.request.SolrQueryRequest;
import org.apache.solr.search.QParser;
import org.apache.solr.search.QParserPlugin;

/**
 * Daltalia Query parser plugin supporting multi-join on ID property.
 */
public class DaltaliaQParserPlugin extends QParserPlugin
{
    /** The plugin name */
    public static final String NAME = "daltalia";

    /**
     * Configuration arguments are ignored, since the parser takes all its settings from the query.
     */
    @Override
    public void init(NamedList args)
    {
        // nothing to init
    }
    @Override
    public QParser createParser(String qstr, SolrParams localParams, SolrParams params, SolrQueryRequest req)
    {
        // The parser holds one request's query and params, so a new one is built per call rather
        // than shared.
        return new DaltaliaQParser(qstr, localParams, params, req);
    }

    @Override
    public String getName()
    {
        // Queries select this parser through local params, for example {!daltalia join=...}.
        return NAME;
    }

    @Override
    public String getDescription()
    {
        return "Query parser plugin supporting multi-join on ID property.";
    }

}
