package org.daltalia.solr;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.lucene.index.DocValues;
import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.index.SortedDocValues;
import org.apache.lucene.search.Scorable;
import org.apache.lucene.search.ScoreMode;
import org.apache.lucene.search.SimpleCollector;
import org.apache.lucene.util.BytesRef;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Collector gathering the documents ids with their scores
 */
public class IdCollector extends SimpleCollector
{

    private Scorable _scorer;
    private String _keyName;

    private SortedDocValues _sortedDocValues;
    private Map<String, Float> _ids = new HashMap<>();
    private Logger _logger;

    /**
     * C'tor
     * @param keyName The id field name
     */
    public IdCollector(String keyName)
    {
        _keyName = keyName;
        _logger = LoggerFactory.getLogger(getClass());
    }

    @Override
    public void collect(int docId) throws IOException
    {
        // Documents with no value for the key field are skipped with a warning and not collected.
        if (_sortedDocValues.advanceExact(docId))
        {
            BytesRef bytes = _sortedDocValues.lookupOrd(_sortedDocValues.ordValue());
            String result = bytes.utf8ToString();
            // A key seen twice keeps the score of the last document collected.
            _ids.put(result, _scorer.score());
        }
        else
        {
            _logger.warn("Cannot advance to docId '{}'", docId);
        }
    }

    @Override
    protected void doSetNextReader(LeafReaderContext context) throws IOException
    {
        super.doSetNextReader(context);
        // Doc values are per segment, and the ids given to collect are relative to that segment,
        // so the field is reopened for each leaf. A segment without the field gives empty values.
        _sortedDocValues = DocValues.getSorted(context.reader(), _keyName);
    }

    public void setScorer(Scorable scorer) throws IOException
    {
        _scorer = scorer;
    }

    @Override
    public ScoreMode scoreMode()
    {
        // Every hit's score is read in collect, so scores must be computed.
        return ScoreMode.COMPLETE;
    }

    /**
     * Retrieves the collected IDs and their scores
     * @return the ids and their scores
     */
    public Map<String, Float> getCollectedIds()
    {
        return _ids;
    }
}
