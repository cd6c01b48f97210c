package org.daltalia.solr.plugins.aclcompare;

import java.util.List;

import org.daltalia.solr.helper.AllowedUsers;
import org.daltalia.solr.helper.CoreHelper;
import org.daltalia.solr.plugins.AbstractQParser;
import org.apache.lucene.search.Query;
import org.apache.solr.common.params.SolrParams;
import org.apache.solr.request.SolrQueryRequest;
import org.apache.solr.search.SolrIndexSearcher;
import org.apache.solr.search.SyntaxError;

/**
 * Extension for the {@link QParserPlugin} defining specific AclCompare parameters,
 * used to create a {@link AclCompareQuery}.
 */
public class AclCompareQParser extends AbstractQParser 
{
    /** Local declared parameter when anonymous is allowed */
    public static final String ANONYMOUS_PARAM = "anonymous";
    
    /** Local declared parameter when any connected is allowed */
    public static final String ANY_CONNECTED_PARAM = "anyConnected";
    
    /** Local declared parameter when a list of users is given */
    public static final String ALLOWED_USERS_PARAM = "allowedUsers";
    
    /** Parameter to give a list of denied users to be used in comparison */
    public static final String DENIED_USERS_PARAM = "deniedUsers";
    
    /** Parameter to give a list of allowed groups to be used in comparison */
    public static final String ALLOWED_GROUPS_PARAM = "allowedGroups";
    
    /** Parameter to give a list of denied groups to be used in comparison */
    public static final String DENIED_GROUPS_PARAM = "deniedGroups";
    
    /**
     * Default constructor
     * @param q The query string
     * @param localParameters The local params
     * @param parameters The params
     * @param request The query request
     */
    public AclCompareQParser(String q, SolrParams localParameters, SolrParams parameters, SolrQueryRequest request)
    {
        super(q, localParameters, parameters, request);
    }
    
    @Override
    public Query parse() throws SyntaxError
    {
        // Both flags default to false when absent, so a request without them is compared only on
        // its explicit user and group lists.
        boolean anonymous = localParams.getBool(ANONYMOUS_PARAM, false);
        boolean anyConnected = localParams.getBool(ANY_CONNECTED_PARAM, false);  
        List<String> allowedUsers = _paramToList(ALLOWED_USERS_PARAM);    
        List<String> deniedUsers = _paramToList(DENIED_USERS_PARAM);
        List<String> allowedGroups = _paramToList(ALLOWED_GROUPS_PARAM);
        List<String> deniedGroups = _paramToList(DENIED_GROUPS_PARAM);
        
        // This object holds the rights to compare against; AclCompareQueryWeight checks each
        // indexed document's own rights against it.
        AllowedUsers allowedUsersObj = new AllowedUsers(anonymous, anyConnected, allowedUsers, deniedUsers, allowedGroups, deniedGroups);
        
        SolrIndexSearcher searcher = req.getSearcher();
        // The Daltalia URL is resolved from the core and passed down to the weight, which uses it
        // when per-document rights must be fetched from the Daltalia application.
        String daltaliaUrl = CoreHelper.getDaltaliaUrl(req.getCore());
        return new AclCompareQuery(searcher, daltaliaUrl, allowedUsersObj);
    }
}
