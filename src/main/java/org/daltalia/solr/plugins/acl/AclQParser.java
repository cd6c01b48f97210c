package org.daltalia.solr.plugins.acl;

import java.util.HashSet;

import org.daltalia.solr.helper.CoreHelper;
import org.daltalia.solr.plugins.AbstractQParser;
import org.apache.lucene.search.Query;
import org.apache.solr.common.params.SolrParams;
import org.apache.solr.request.SolrQueryRequest;

/**
 * Extension for the {@link org.apache.solr.search.QParserPlugin} defining the user parameters,
 * used to create a {@link AclQuery}.
 */
public class AclQParser extends AbstractQParser
{
    /** Local declared parameter when the user is anonymous */
    public static final String ANONYMOUS_PARAM = "anonymous";

    /** Local declared parameter for the login of the user */
    public static final String LOGIN_PARAM = "login";

    /** Local declared parameter for the population of the user */
    public static final String POPULATION_PARAM = "population";

    /** Local declared parameter for the comma-separated groups of the user */
    public static final String GROUPS_PARAM = "groups";

    /**
     * Default constructor
     * @param q The query string
     * @param localParameters The local params
     * @param parameters The params
     * @param request The query request
     */
    public AclQParser(String q, SolrParams localParameters, SolrParams parameters, SolrQueryRequest request)
    {
        super(q, localParameters, parameters, request);
    }

    /**
     * Builds a new AclQuery on every call, and each one is equal only to itself.
     */
    @Override
    public Query parse()
    {
        // The constructor takes population before login; swapping these two strings still compiles
        // but mismatches the user. anonymous defaults to false, and an absent login or population
        // stays null. Groups go into a set, so a repeated group counts once.
        return new AclQuery(
            req.getSearcher(),
            CoreHelper.getDaltaliaUrl(req.getCore()),
            localParams.getBool(ANONYMOUS_PARAM, false),
            localParams.get(POPULATION_PARAM),
            localParams.get(LOGIN_PARAM),
            new HashSet<>(_paramToList(GROUPS_PARAM))
        );
    }
}
