package org.daltalia.solr.plugins.aclcompare;

import org.apache.solr.common.params.SolrParams;
import org.apache.solr.request.SolrQueryRequest;
import org.apache.solr.search.QParser;
import org.apache.solr.search.QParserPlugin;

/**
 * AclCompare Query parser plugin used to compute acl fields to easily check access right on solr core.
 */
public class AclCompareQParserPlugin extends QParserPlugin
{
    /** The plugin name */
    public static final String NAME = "aclCompare";
    
    @Override
    public QParser createParser(String qstr, SolrParams localParams, SolrParams params, SolrQueryRequest req)
    {
        // A new parser is created for each call, bound to that request's parameters and searcher.
        return new AclCompareQParser(qstr, localParams, params, req);
    }

    @Override
    public String getName()
    {
        return NAME;
    }

    @Override
    public String getDescription()
    {
        return "Query parser plugin supporting acl comparison.";
    }

}
