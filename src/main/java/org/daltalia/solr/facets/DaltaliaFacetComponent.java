package org.daltalia.solr.facets;

import org.apache.solr.common.params.SolrParams;
import org.apache.solr.handler.component.FacetComponent;
import org.apache.solr.handler.component.ResponseBuilder;
import org.apache.solr.request.SimpleFacets;
import org.apache.solr.request.SolrQueryRequest;
import org.apache.solr.search.DocSet;

/**
 * Custom facet component
 */
public class DaltaliaFacetComponent extends FacetComponent
{
    /** The parameter for an Daltalia-specific facet. */
    public static final String FACET_DALTALIA = "facet.daltalia";

    @Override
    protected SimpleFacets newSimpleFacets(SolrQueryRequest req, DocSet docSet, SolrParams params, ResponseBuilder rb)
    {
        // Swaps in DaltaliaSimpleFacets, so facet.daltalia parameters are counted alongside the
        // standard field facets.
        return new DaltaliaSimpleFacets(req, docSet, params, rb);
    }
}
