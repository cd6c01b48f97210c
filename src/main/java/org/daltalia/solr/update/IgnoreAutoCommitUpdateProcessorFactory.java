/*
 * Creates an IgnoreAutoCommitUpdateProcessor for each update request, placed before the given next
 * processor, so add, delete and merge-indexes commands go on with the ignore-autocommit flag set.
 */
package org.daltalia.solr.update;

import org.apache.solr.request.SolrQueryRequest;
import org.apache.solr.response.SolrQueryResponse;
import org.apache.solr.update.processor.UpdateRequestProcessor;
import org.apache.solr.update.processor.UpdateRequestProcessorFactory;

/**
 * Factory for a Solr {@link UpdateRequestProcessor} that ignores auto-commit
 * @see IgnoreAutoCommitUpdateProcessor
 */
public class IgnoreAutoCommitUpdateProcessorFactory extends UpdateRequestProcessorFactory
{
    @Override
   public UpdateRequestProcessor getInstance(SolrQueryRequest req, SolrQueryResponse rsp, UpdateRequestProcessor next)
   {
       // Handing over next lets each flagged command continue down the rest of the processor
       // chain.
       return new IgnoreAutoCommitUpdateProcessor(next);
   }
}
