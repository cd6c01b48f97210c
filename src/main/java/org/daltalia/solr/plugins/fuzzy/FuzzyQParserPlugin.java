package org.daltalia.solr.plugins.fuzzy;

import org.apache.solr.common.params.SolrParams;
import org.apache.solr.request.SolrQueryRequest;
import org.apache.solr.search.QParser;
import org.apache.solr.search.QParserPlugin;

/**
 * Fuzzy Query parser plugin making the terms of the query fuzzy according to their length.
 */
public class FuzzyQParserPlugin extends QParserPlugin
{
    /** The plugin name */
    public static final String NAME = "fuzzy";

    @Override
    public QParser createParser(String qstr, SolrParams localParams, SolrParams params, SolrQueryRequest req)
    {
        // A new parser per request, with its local and request parameters.
        return new FuzzyQParser(qstr, localParams, params, req);
    }

    @Override
    public String getName()
    {
        // The name used in local parameters, as in {!fuzzy}.
        return NAME;
    }

    @Override
    public String getDescription()
    {
        return "Query parser plugin making the terms of the query fuzzy.";
    }
}
