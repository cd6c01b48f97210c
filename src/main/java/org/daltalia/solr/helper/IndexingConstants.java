package org.daltalia.solr.helper;

/**
 * Constants used during indexation
 *
 */
public interface IndexingConstants
{
    /**
     * Field with the document id.
     */
    String ID_FIELD = "id";
    
    /**
     * Field with the document values 
     */
    String ID_DOCVALUES_FIELD = "id_dv";
}
