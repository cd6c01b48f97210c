package org.daltalia.solr.helper;

/**
 * A Daltalia object document of a segment: its Daltalia id and its index in the segment.
 */
public class DaltaliaObjectDocumentInfo
{
    /**
     * Both values are kept as given, with no check; the index only means something together with
     * the segment it came from.
     */
    private final String _id;
    private final int _index;

    /**
     * Constructor
     * @param id The Daltalia id of the document
     * @param index The index of the document in its segment
     */
    public DaltaliaObjectDocumentInfo(String id, int index)
    {
        _id = id;
        _index = index;
    }

    /**
     * Get the Daltalia id of the document
     * @return the id
     */
    public String getId()
    {
        return _id;
    }

    /**
     * Get the index of the document in its segment
     * @return the index
     */
    public int getIndex()
    {
        return _index;
    }
}
