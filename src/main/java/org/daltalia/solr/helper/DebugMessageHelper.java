package org.daltalia.solr.helper;

import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import org.apache.lucene.index.LeafReader;
import org.apache.lucene.index.SegmentCommitInfo;
import org.apache.lucene.index.SegmentInfos;
import org.apache.lucene.index.SegmentReader;
import org.apache.lucene.util.Version;
import org.apache.solr.search.SolrIndexSearcher;
import org.slf4j.Logger;

/**
 * Collection of useful helpers to log and debug Solr indexing.
 */
public final class DebugMessageHelper
{
    private DebugMessageHelper()
    {
        // Nothing
    }
    
    /**
     * Return the name of segment associated with the passed Lucene reader
     * 
     * @param reader
     *            The Lucene reader
     * @param targetLogger
     *            The logger where the message should be logged. Used to check its level.
     * @return The segment name
     */
    public static String segmentNameFromReader(LeafReader reader, Logger targetLogger)
    {
        // Returns null whenever debug is off, so the result is only meant for debug log arguments
        // and the reader is not unwrapped needlessly.
        if (targetLogger.isDebugEnabled())
        {
            SegmentReader segmentReader = SegmentHelper.getSegmentReader(reader);
            // Returns null when the reader cannot be resolved to a segment reader.
            return segmentReader == null ? null : segmentReader.getSegmentName();
        }
        return null;
    }
    
    // Logging-related utility methods (debugging) 
    /**
     * Return the name/id of the IndexSearcher to be used in debug logs 
     * @param searcher The searcher
     * @param targetLogger The logger where the message should be logged. Used to check its level.
     * @return A concise description of this searcher, as used in debug logs
     */
    public static String searcherName(SolrIndexSearcher searcher, Logger targetLogger)
    {
        if (targetLogger.isDebugEnabled())
        {
            String core = searcher.getCore().getName();
            try
            {
                // Reads the latest commit in the directory, which can be newer than the point in
                // time this searcher opened.
                SegmentInfos segmentInfos = SegmentInfos.readLatestCommit(searcher.getIndexReader().directory());
                int nbSegments = segmentInfos.size();
                
                String allSegmentInfoStr = StreamSupport.stream(segmentInfos.spliterator(), false)
                        .map(segmentCommitInfo -> _segmentCommitInfoToString(segmentCommitInfo, targetLogger))
                    .collect(Collectors.joining(", "));
                return String.format("Searcher[core=%s][#segments=%s][%s]", core, nbSegments, allSegmentInfoStr);
            }
            catch (IOException e)
            {
                // Failure is logged at debug level and yields null. This method never throws
                // IOException.
                targetLogger.debug("An unexpected exception occured. Unable to log segments.", e);
                return null;
            }
        }
        else
        {
            return null;
        }   
    }

    private static String _segmentCommitInfoToString(SegmentCommitInfo segmentCommitInfo, Logger targetLogger)
    {
        String name = segmentCommitInfo.info.name;
        Version version = segmentCommitInfo.info.getVersion();
        try
        {
            long size = segmentCommitInfo.sizeInBytes();
            int numDocs = segmentCommitInfo.info.maxDoc();
            int delCount = segmentCommitInfo.getDelCount();
            
            String source = segmentCommitInfo.info.getDiagnostics().get("source");
            
            // Uses the default locale's format with the grouping separator forced to '.', so
            // 1234567 prints as "1.234.567". All values formatted here are integers.
            DecimalFormat decimalFormat = (DecimalFormat) NumberFormat.getInstance();
            DecimalFormatSymbols symbols = decimalFormat.getDecimalFormatSymbols();
            symbols.setGroupingSeparator('.');
            decimalFormat.setDecimalFormatSymbols(symbols);
            
            // A null version prints as "?". A missing "source" diagnostic prints as "null".
            return name + "(version=" + (version != null ? version : "?") + ", size=" + decimalFormat.format(size) + " bytes, #docs=" + decimalFormat.format(numDocs) + ", #dels=" + decimalFormat.format(delCount) + ", source=" + source + ")";
        }
        catch (IOException e)
        {
            targetLogger.debug("An unexpected exception occured. Unable to log segment {}.", name, e);
            // One unreadable segment shows as "<error>" without hiding the others.
            return "<error>";
        }
    }

}
