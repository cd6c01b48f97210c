package org.daltalia.solr.update;

import java.io.IOException;

import org.apache.solr.update.AddUpdateCommand;
import org.apache.solr.update.DeleteUpdateCommand;
import org.apache.solr.update.MergeIndexesCommand;
import org.apache.solr.update.UpdateCommand;
import org.apache.solr.update.processor.UpdateRequestProcessor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A Solr {@link UpdateRequestProcessor} that ignores auto-commit
 * To block the autocommit, the {@link UpdateCommand#IGNORE_AUTOCOMMIT} flag is set on add, delete and merge-indexes commands.
 */
public class IgnoreAutoCommitUpdateProcessor extends UpdateRequestProcessor
{
    private static final Logger __LOGGER = LoggerFactory.getLogger(IgnoreAutoCommitUpdateProcessor.class);

    /**
     * Constructor
     * @param nextProcessor the next processer that should handle the update command
     */
    public IgnoreAutoCommitUpdateProcessor(UpdateRequestProcessor nextProcessor)
    {
        super(nextProcessor);
    }

    @Override
    public void processAdd(AddUpdateCommand cmd) throws IOException
    {
        // The flag must be set before passing the command on, so that later processors and the
        // update handler see it.
        _ignoreAutoCommit(cmd);
        super.processAdd(cmd);
    }

    @Override
    public void processDelete(DeleteUpdateCommand cmd) throws IOException
    {
        _ignoreAutoCommit(cmd);
        super.processDelete(cmd);
    }

    @Override
    public void processMergeIndexes(MergeIndexesCommand cmd) throws IOException
    {
        _ignoreAutoCommit(cmd);
        super.processMergeIndexes(cmd);
    }

    private void _ignoreAutoCommit(UpdateCommand cmd)
    {
        __LOGGER.debug("Ignoring autocommit for command '{}'", cmd);
        // A bitwise OR keeps any flags already set by the client or by earlier processors in the
        // chain; assigning the flag directly would drop them.
        cmd.setFlags(cmd.getFlags() | UpdateCommand.IGNORE_AUTOCOMMIT);
    }

}
