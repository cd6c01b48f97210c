/*
 * Extends Solr's field faceting with facet.daltalia requests, which count facet values reached by
 * following joins from the request's matching documents. Each parameter value holds a join path
 * before its first comma and the facet field after it; _handleJoins walks the path hop by hop,
 * where _join reads a field's doc values on the current documents and _getTargetDocs finds the
 * documents whose IndexingConstants.ID_DOCVALUES_FIELD term equals one of those values. A map from
 * each reached document's global id to the set of original documents behind it is carried from hop
 * to hop, so _count reports how many original documents lead to each value. String and boolean
 * fields go through global ordinals, numeric ones through raw long values.
 */
package org.daltalia.solr.facets;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.daltalia.solr.helper.IndexingConstants;
import org.daltalia.solr.helper.JoinHelper;
import org.apache.lucene.index.DocValues;
import org.apache.lucene.index.LeafReader;
import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.index.MultiDocValues;
import org.apache.lucene.index.OrdinalMap;
import org.apache.lucene.index.PostingsEnum;
import org.apache.lucene.index.SortedDocValues;
import org.apache.lucene.index.SortedNumericDocValues;
import org.apache.lucene.index.SortedSetDocValues;
import org.apache.lucene.index.TermsEnum;
import org.apache.lucene.search.ConjunctionUtils;
import org.apache.lucene.search.DocIdSet;
import org.apache.lucene.search.DocIdSetIterator;
import org.apache.lucene.search.join.SeekingTermSetTermsEnum;
import org.apache.lucene.util.Bits;
import org.apache.lucene.util.BytesRef;
import org.apache.lucene.util.BytesRefHash;
import org.apache.lucene.util.DocIdSetBuilder;
import org.apache.lucene.util.LongValues;
import org.apache.lucene.util.NumericUtils;
import org.apache.solr.common.params.SolrParams;
import org.apache.solr.common.util.NamedList;
import org.apache.solr.common.util.SimpleOrderedMap;
import org.apache.solr.handler.component.ResponseBuilder;
import org.apache.solr.request.SimpleFacets;
import org.apache.solr.request.SolrQueryRequest;
import org.apache.solr.schema.BoolField;
import org.apache.solr.schema.FieldType;
import org.apache.solr.schema.NumberType;
import org.apache.solr.schema.SchemaField;
import org.apache.solr.search.DocSet;
import org.apache.solr.search.SyntaxError;

/**
 * Built per request by DaltaliaFacetComponent; relies on the inherited searcher and global
 * parameters.
 */
class DaltaliaSimpleFacets extends SimpleFacets
{
    DaltaliaSimpleFacets(SolrQueryRequest request, DocSet docs, SolrParams params, ResponseBuilder responseBuilder)
    {
        super(request, docs, params, responseBuilder);
    }

    @Override
    public NamedList<Object> getFacetFieldCounts() throws IOException, SyntaxError
    {
        // Standard field facets are computed first; each join facet is appended to the same list
        // under its own key.
        NamedList<Object> res = super.getFacetFieldCounts();

        _handleJoins(res);

        return res;
    }

    private void _handleJoins(NamedList<Object> result) throws SyntaxError, IOException
    {
        // get all the parameters about facet.daltalia
        String[] facetJoins = global.getParams(DaltaliaFacetComponent.FACET_DALTALIA);
        // Without any facet.daltalia parameter the standard result is returned unchanged.
        if (facetJoins == null || facetJoins.length == 0)
        {
            return;
        }

        for (String facetJoin : facetJoins)
        {
            // parseParams applies local params such as key and filter exclusions, so parsed.docs
            // may differ from the main result set.
            ParsedParams parsed = parseParams(DaltaliaFacetComponent.FACET_DALTALIA, facetJoin);
            String key = parsed.key;
            String join = parsed.facetValue;

            if (parsed.docs.size() == 0)
            {
                // An empty entry keeps every requested key present in the response.
                result.add(key, new NamedList<Integer>());
                continue;
            }

            // Only the first comma splits: "author, category" gives the path "author" and the
            // facet field "category".
            int i = join.indexOf(",");
            String facetField = join.substring(i + 1).trim();

            String facetKeys = join.substring(0, i);
            String[] keys = JoinHelper.getFinalKeys(facetKeys);
            Map<LeafReaderContext, DocIdSetIterator> queryResults = new HashMap<>();

            // First traversal (documents resulting from query)
            for (LeafReaderContext leaf : searcher.getTopReaderContext().leaves())
            {
                // One iterator per leaf, over leaf-local doc ids; this map is the input of the
                // first hop.
                queryResults.put(leaf, parsed.docs.iterator(leaf));
            }

            Map<LeafReaderContext, DocIdSetIterator> docs = queryResults;
            // null marks the first hop, where each document is recorded as its own origin.
            Map<Integer, DocIdSet> correspondingResults = null;

            for (String joinField : keys)
            {
                JoinResult joinResult = _join(correspondingResults, docs, joinField);
                docs = joinResult.docs();
                // A hop that reaches no document ends the walk; the empty map then yields an empty
                // count list.
                if (docs.isEmpty())
                {
                    break;
                }
                correspondingResults = joinResult.correspondingResults();
            }
            
            NamedList<Integer> joinCount = docs.isEmpty() ? new NamedList<>() : _count(docs, correspondingResults, facetField);

            result.add(key, joinCount);
        }
    }

    private JoinResult _join(Map<Integer, DocIdSet> currentCorrespondingResults, Map<LeafReaderContext, DocIdSetIterator> docs, String field) throws IOException
    {
        // Values are collected as terms because the next step looks them up as ids.
        Matches matches = _computeMatches(docs, currentCorrespondingResults, field, true);
        BytesRefHash terms = matches.terms();
        Map<BytesRef, DocIdSet> correspondingResults = matches.correspondingResults();

        if (terms.size() == 0)
        {
            // Empty maps make the loop in _handleJoins stop.
            return new JoinResult(Map.of(), Map.of());
        }

        return _getTargetDocs(correspondingResults, terms);
    }

    private Matches _computeMatches(Map<LeafReaderContext, DocIdSetIterator> docs, Map<Integer, DocIdSet> currentCorrespondingResults, String field, boolean collectTerms) throws IOException
    {
        boolean multivalued = searcher.getSchema().getField(field).multiValued();

        GlobalOrdAndDocValues globalOrdAndDocValues = _getGlobalOrdAndDocValues(field, multivalued);

        OrdinalMap ordinalMap = globalOrdAndDocValues.ordinalMap();
        SortedSetDocValues globalDocValues = globalOrdAndDocValues.globalDocValues();

        Map<Integer, DocIdSetBuilder> resultBuilders = new HashMap<>();

        List<LeafReaderContext> leaves = searcher.getTopReaderContext().leaves();

        for (int subIndex = 0; subIndex < leaves.size(); subIndex++)
        {
            LeafReaderContext leaf = leaves.get(subIndex);

            DocIdSetIterator docsIt = docs.get(leaf);

            if (docsIt != null)
            {
                // Single-valued fields are wrapped as a singleton so one loop reads both kinds;
                // the schema flag must match how the field was indexed.
                SortedSetDocValues joinValues = multivalued ? leaf.reader().getSortedSetDocValues(field) : DocValues.singleton(DocValues.getSorted(leaf.reader(), field));

                if (joinValues != null && joinValues.getValueCount() > 0)
                {
                    // The conjunction stops only on documents that are both in the current set and
                    // carry a value, and leaves joinValues positioned there, so docValueCount and
                    // nextOrd read that document.
                    DocIdSetIterator it = ConjunctionUtils.createConjunction(List.of(joinValues, docsIt), List.of());

                    for (int docId = it.nextDoc(); docId != DocIdSetIterator.NO_MORE_DOCS; docId = it.nextDoc())
                    {
                        // Origin sets hold global ids, sized by searcher.maxDoc, while leaf
                        // iterators yield local ids.
                        int globalDocId = docId + leaf.docBase;

                        for (int i = 0; i < joinValues.docValueCount(); i++)
                        {
                            long ord = joinValues.nextOrd();
                            // Mapping to global ordinals lets the same value in different segments
                            // share one builder.
                            int globalOrd = (int) _getGlobalOrd(ord, subIndex, ordinalMap);

                            DocIdSetBuilder builder = resultBuilders.computeIfAbsent(globalOrd, o -> new DocIdSetBuilder(searcher.maxDoc()));

                            if (currentCorrespondingResults == null)
                            {
                                // First hop: the origin is the document itself.
                                builder.grow(1).add(globalDocId);
                            }
                            else
                            {
                                // Later hops: the value inherits the union of every origin
                                // document that reached this document.
                                builder.add(currentCorrespondingResults.get(globalDocId).iterator());
                            }
                        }
                    }
                }
            }
        }

        Map<BytesRef, DocIdSet> correspondingResults = new HashMap<>();
        BytesRefHash terms = collectTerms ? new BytesRefHash() : null;

        for (int ord : resultBuilders.keySet())
        {
            // The copy is needed because lookupOrd may reuse its returned BytesRef on the next
            // call.
            BytesRef term = BytesRef.deepCopyOf(globalDocValues.lookupOrd(ord));
            correspondingResults.put(term, resultBuilders.get(ord).build());
            if (terms != null)
            {
                terms.add(term);
            }
        }

        return new Matches(correspondingResults, terms);
    }

    private GlobalOrdAndDocValues _getGlobalOrdAndDocValues(String field, boolean multivalued) throws IOException
    {
        // A single merged view of the index allows term lookup by global ordinal.
        LeafReader reader = searcher.getSlowAtomicReader();

        OrdinalMap ordinalMap = null;
        SortedSetDocValues globalDocValues;

        // Optimization : getting ordinals from field
        if (multivalued)
        {
            globalDocValues = reader.getSortedSetDocValues(field);
            // An ordinal map exists only for doc values spanning several segments; otherwise it
            // stays null and _getGlobalOrd keeps segment ordinals unchanged.
            if (globalDocValues instanceof MultiDocValues.MultiSortedSetDocValues multiDocValues)
            {
                ordinalMap = multiDocValues.mapping;
            }
        }
        else
        {
            SortedDocValues docValues = reader.getSortedDocValues(field);
            globalDocValues = DocValues.singleton(docValues);
            if (docValues instanceof MultiDocValues.MultiSortedDocValues multiDocValues)
            {
                ordinalMap = multiDocValues.mapping;
            }
        }

        return new GlobalOrdAndDocValues(ordinalMap, globalDocValues);
    }

    private JoinResult _getTargetDocs(Map<BytesRef, DocIdSet> correspondingResults, BytesRefHash terms) throws IOException
    {
        // Second traversal: find the target documents by their id
        Map<LeafReaderContext, DocIdSetIterator> nextDocs = new HashMap<>();
        Map<Integer, DocIdSet> nextCorrespondingResults = new HashMap<>();

        for (LeafReaderContext leaf : searcher.getTopReaderContext().leaves())
        {
            DocIdSetBuilder builder = null;

            TermsEnum ids = leaf.reader().terms(IndexingConstants.ID_DOCVALUES_FIELD).iterator();
            // Only ids present both in this leaf and in the collected set are visited;
            // terms.sort() supplies the set in sorted order.
            SeekingTermSetTermsEnum termsEnum = new SeekingTermSetTermsEnum(ids, terms, terms.sort());

            Bits liveDocs = leaf.reader().getLiveDocs();

            PostingsEnum postings = null;
            for (BytesRef term = termsEnum.next(); term != null; term = termsEnum.next())
            {
                postings = termsEnum.postings(postings, 0);

                // Only the first live document matching the id is kept
                int doc = postings.nextDoc();
                // Deleted documents are skipped; null liveDocs means the leaf has no deletions.
                while (doc != DocIdSetIterator.NO_MORE_DOCS && liveDocs != null && !liveDocs.get(doc))
                {
                    doc = postings.nextDoc();
                }

                if (doc != DocIdSetIterator.NO_MORE_DOCS)
                {
                    if (builder == null)
                    {
                        // Created lazily so leaves without any match get no entry in nextDocs.
                        builder = new DocIdSetBuilder(leaf.reader().maxDoc());
                    }
                    builder.grow(1).add(doc);
                    int globalDocId = doc + leaf.docBase;
                    // The target document inherits the origin set gathered for its id.
                    nextCorrespondingResults.put(globalDocId, correspondingResults.get(term));
                }
            }

            if (builder != null)
            {
                nextDocs.put(leaf, builder.build().iterator());
            }
        }

        return new JoinResult(nextDocs, nextCorrespondingResults);
    }

    private Map<Long, DocIdSet> _computeNumericMatches(Map<LeafReaderContext, DocIdSetIterator> docs, Map<Integer, DocIdSet> currentCorrespondingResults, String field) throws IOException
    {
        // Numeric doc values have no global ordinals, but raw long values are equal across
        // segments and serve directly as keys.
        boolean multivalued = searcher.getSchema().getField(field).multiValued();

        // There is no global ordinal for numeric, so let's do a simpler version

        Map<Long, DocIdSetBuilder> resultBuilders = new HashMap<>();

        List<LeafReaderContext> leaves = searcher.getTopReaderContext().leaves();

        for (int subIndex = 0; subIndex < leaves.size(); subIndex++)
        {
            LeafReaderContext leaf = leaves.get(subIndex);

            DocIdSetIterator docsIt = docs.get(leaf);

            if (docsIt != null)
            {
                SortedNumericDocValues docValues = multivalued ? leaf.reader().getSortedNumericDocValues(field) : DocValues.singleton(DocValues.getNumeric(leaf.reader(), field));

                if (docValues != null)
                {
                    DocIdSetIterator it = ConjunctionUtils.createConjunction(List.of(docValues, docsIt), List.of());

                    for (int docId = it.nextDoc(); docId != DocIdSetIterator.NO_MORE_DOCS; docId = it.nextDoc())
                    {
                        int globalDocId = docId + leaf.docBase;

                        for (int i = 0; i < docValues.docValueCount(); i++)
                        {
                            long value = docValues.nextValue();

                            DocIdSetBuilder builder = resultBuilders.computeIfAbsent(value, o -> new DocIdSetBuilder(searcher.maxDoc()));

                            // Each value collects the origin documents of every document carrying
                            // it.
                            builder.add(currentCorrespondingResults.get(globalDocId).iterator());
                        }
                    }

                }
            }
        }

        Map<Long, DocIdSet> results = new HashMap<>();

        for (long value : resultBuilders.keySet())
        {
            results.put(value, resultBuilders.get(value).build());
        }

        return results;
    }

    private NamedList<Integer> _count(Map<LeafReaderContext, DocIdSetIterator> docs, Map<Integer, DocIdSet> joinResults, String field) throws IOException
    {
        SchemaField schemaField = searcher.getSchema().getField(field);
        FieldType fieldType = schemaField.getType();
        NumberType numberType = fieldType.getNumberType();
        // Non-numeric types go through ordinals; numeric types through raw values.
        if (numberType == null)
        {
            // Terms are not needed here, only the origin sets per value.
            Matches matches = _computeMatches(docs, joinResults, field, false);
            Map<BytesRef, DocIdSet> correspondingResults = matches.correspondingResults();
            SimpleOrderedMap<Integer> map = new SimpleOrderedMap<>();

            // Entries follow HashMap iteration order and are not sorted by count.
            for (BytesRef term : correspondingResults.keySet())
            {
                int count = 0;

                DocIdSetIterator it = correspondingResults.get(term).iterator();

                // Counts distinct origin documents: two final documents valued "red" with origins
                // {3,7} and {7,9} give 3.
                while (it.nextDoc() != DocIdSetIterator.NO_MORE_DOCS)
                {
                    count++;
                }

                // Boolean terms are converted from their indexed form through the field type;
                // others are read as UTF-8.
                String termName = fieldType instanceof BoolField ? fieldType.toObject(schemaField, term).toString() : term.utf8ToString();
                map.add(termName, count);
            }

            return map;
        }
        else
        {
            Map<Long, DocIdSet> correspondingResults = _computeNumericMatches(docs, joinResults, field);
            SimpleOrderedMap<Integer> map = new SimpleOrderedMap<>();

            for (long term : correspondingResults.keySet())
            {
                int count = 0;

                DocIdSetIterator it = correspondingResults.get(term).iterator();

                while (it.nextDoc() != DocIdSetIterator.NO_MORE_DOCS)
                {
                    count++;
                }

                // FLOAT and DOUBLE longs are bit patterns (4607182418800017408 gives the double 1.0),
                // in the sortable form for multi-valued fields. Every other numeric type is output
                // as the raw long.
                String actualValue = switch (numberType)
                {
                    // The int cast keeps the low 32 bits, where a float's bits are held.
                    case FLOAT -> String.valueOf(schemaField.multiValued() ? NumericUtils.sortableIntToFloat((int) term) : Float.intBitsToFloat((int) term));
                    case DOUBLE -> String.valueOf(schemaField.multiValued() ? NumericUtils.sortableLongToDouble(term) : Double.longBitsToDouble(term));
                    default -> String.valueOf(term);
                };
                map.add(actualValue, count);
            }

            return map;
        }
    }

    /**
     * Converts a segment ordinal to a global one; without a map the two are identical.
     */
    private long _getGlobalOrd(long ord, int subIndex, OrdinalMap map)
    {
        if (map == null)
        {
            return ord;
        }
        LongValues ordMap = map.getGlobalOrds(subIndex);
        return ordMap.get(ord);
    }

    private record GlobalOrdAndDocValues (OrdinalMap ordinalMap, SortedSetDocValues globalDocValues)
    {
        // Nothing
    }

    /**
     * terms is null when collectTerms is false.
     */
    private record Matches(Map<BytesRef, DocIdSet> correspondingResults, BytesRefHash terms)
    {
        // Nothing
    }

    /**
     * docs holds leaf-local iterators; correspondingResults is keyed by global doc id.
     */
    private record JoinResult(Map<LeafReaderContext, DocIdSetIterator> docs, Map<Integer, DocIdSet> correspondingResults)
    {
        // Nothing
    }
}
