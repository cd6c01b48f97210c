package org.daltalia.solr.update;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.lucene.index.MergePolicy;
import org.apache.lucene.index.OneMergeWrappingMergePolicy;
import org.apache.lucene.index.SegmentCommitInfo;
import org.apache.solr.core.SolrResourceLoader;
import org.apache.solr.index.MergePolicyFactoryArgs;
import org.apache.solr.index.WrapperMergePolicyFactory;
import org.apache.solr.schema.IndexSchema;

/**
 * A Solr merge policy factory that keeps a list of the source segments in the Lucene index segment.
 * The names of the segments that are merged into another segment are tracked in the diagnostics of the newly created segment.
 */
public class SegmentsAwareMergePolicyFactory extends WrapperMergePolicyFactory
{

    /**
     * Constructor
     * @param resourceLoader the resource loader to find the wrapped merge policy
     * @param args the arguments of the class as define in solrconfig.xml
     * @param schema the schema
     */
    public SegmentsAwareMergePolicyFactory(SolrResourceLoader resourceLoader, MergePolicyFactoryArgs args, IndexSchema schema)
    {
        super(resourceLoader, args, schema);
    }


    @Override
    protected MergePolicy getMergePolicyInstance(MergePolicy wrappedMP)
    {
        // Each merge the wrapped policy selects is rebuilt from its segment list, so the wrapped
        // policy still decides which segments get merged.
        return new OneMergeWrappingMergePolicy(wrappedMP, merge -> new SegmentsAwareOneMerge(merge.segments));
    }

    /**
     * A merge that keeps in its diagnostics the names of the merged segments.
     */
    public static class SegmentsAwareOneMerge extends MergePolicy.OneMerge
    {
        /** The diagnostics key holding the names of the merged segments */
        public static final String MERGED_SEGMENTS = "mergedSegments";

        /** The separator between the names of the merged segments */
        public static final String MERGED_SEGMENTS_SEPARATOR = ";";

        /**
         * Constructor
         * @param segments segments to be merged to build the result segment
         */
        SegmentsAwareOneMerge(List<SegmentCommitInfo> segments)
        {
            super(segments);
        }

        /**
         * Records the source segment names in the new segment's diagnostics under
         * "mergedSegments". For example, merging segments _0, _1 and _2 stores "_0;_1;_2". The
         * names appear in the order of the merge's segment list.
         */
        @Override
        public void setMergeInfo(SegmentCommitInfo info)
        {
            // Keep the origin segments names
            info.info.addDiagnostics(Map.of(MERGED_SEGMENTS, segments.stream().map(i -> i.info.name).collect(Collectors.joining(MERGED_SEGMENTS_SEPARATOR))));
            // The diagnostics are added before delegating, so they are already on the info when it
            // is stored as this merge's result.
            super.setMergeInfo(info);
        }

    }

}
