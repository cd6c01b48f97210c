package org.daltalia.solr.plugins;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.solr.common.params.SolrParams;
import org.apache.solr.request.SolrQueryRequest;
import org.apache.solr.search.QParser;

/**
 * Base of the ACL query parsers, reading lists from the local parameters.
 */
public abstract class AbstractQParser extends QParser
{
    /**
     * Default constructor
     * @param q The query string
     * @param localParameters The local params
     * @param parameters The params
     * @param request The query request
     */
    protected AbstractQParser(String q, SolrParams localParameters, SolrParams parameters, SolrQueryRequest request)
    {
        super(q, localParameters, parameters, request);
    }

    /**
     * Get the comma-separated values of a local parameter
     * @param name The name of the local parameter
     * @return The trimmed, non empty values, an empty list if the parameter is absent
     */
    protected List<String> _paramToList(String name)
    {
        // The "" default keeps split from seeing null. Split drops empty runs between commas, and
        // trim and filter drop blank tokens, so " a, ,b ," gives [a, b].
        return Arrays.stream(StringUtils.split(localParams.get(name, ""), ','))
            .map(String::trim)
            .filter(StringUtils::isNotEmpty)
            .collect(Collectors.toList());
    }
}
