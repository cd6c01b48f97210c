package org.daltalia.solr.helper;

import org.apache.lucene.index.FilterLeafReader;
import org.apache.lucene.index.LeafReader;
import org.apache.lucene.index.SegmentReader;

/**
 * Helper to reach the Lucene segment behind a leaf reader.
 */
public final class SegmentHelper
{
    private SegmentHelper()
    {
        // Nothing
    }

    /**
     * Get the segment reader under the given reader and its filter wrappers
     * @param reader The leaf reader
     * @return The segment reader, or null if the reader does not stand on a segment
     */
    public static SegmentReader getSegmentReader(LeafReader reader)
    {
        // unwrap strips every FilterLeafReader layer, not only the outer one, so nested wrappers
        // still reach the segment.
        LeafReader unwrapped = FilterLeafReader.unwrap(reader);
        // Any other innermost reader type gives null, which callers must handle.
        return unwrapped instanceof SegmentReader segmentReader ? segmentReader : null;
    }
}
