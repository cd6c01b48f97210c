/*
 * Handles a core admin action that creates a config set by copying the daltalia-standard template
 * directory, found under the Solr home's configsets directory, to a sibling directory named by the
 * 'name' parameter. execute checks that the parameter is present and hands off to
 * _createConfigSet, which keeps the target inside the configsets directory and reports 'created'
 * or 'already-exists' in the response.
 */
package org.daltalia.solr.core;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.apache.commons.io.FileUtils;
import org.apache.solr.common.SolrException;
import org.apache.solr.common.params.SolrParams;
import org.apache.solr.core.CoreContainer;
import org.apache.solr.handler.admin.CoreAdminHandler;
import org.apache.solr.response.SolrQueryResponse;

/**
 * This class exposes a custom core admin command creating a config set,
 * named by the parameter 'name', as a copy of the template config set.
 */
public class CreateConfigSetAdminOp implements CoreAdminHandler.CoreAdminOp
{

    /**
     * Template directory name, resolved against the configsets directory of the Solr home.
     */
    private static final String __CONFIGSET_TEMPLATE_NAME = "daltalia-standard";

    @Override
    public void execute(CoreAdminHandler.CallInfo info) throws Exception
    {
        SolrParams params = info.req.getParams();

        String name = params.get("name");

        if (name == null)
        {
            throw new SolrException(SolrException.ErrorCode.BAD_REQUEST, "The createConfiset action must have the parameter 'name'");
        }

        _createConfigSet(name, info.rsp, info.handler.getCoreContainer());
    }

    private void _createConfigSet(String name, SolrQueryResponse rsp, CoreContainer coreContainer) throws IOException
    {
        String solrHome = coreContainer.getSolrHome();

        File solrHomeDir = new File(solrHome);
        File configsetsDir = new File(solrHomeDir, "configsets");

        Path configsetsPath = Paths.get(solrHome, "configsets").toAbsolutePath().normalize();
        Path targetPath = configsetsPath.resolve(name).normalize();
        // normalize collapses "..", so a name like "a/../../b" becomes solrHome/b, falls outside
        // configsets and is rejected; "." or an empty name resolves to configsets itself and is
        // rejected too; an absolute name replaces the base path and fails the prefix test.
        if (!targetPath.startsWith(configsetsPath) || targetPath.equals(configsetsPath))
        {
            throw new SolrException(SolrException.ErrorCode.BAD_REQUEST, "The parameter 'name' must designate a config set inside the configsets directory");
        }

        // An existing directory is never overwritten or merged; the request still succeeds and
        // only reports it.
        if (Files.notExists(targetPath))
        {
            // The whole "daltalia-standard" directory is copied recursively as the new config set.
            FileUtils.copyDirectory(new File(configsetsDir, __CONFIGSET_TEMPLATE_NAME), targetPath.toFile());
            rsp.add("result", "created");
        }
        else
        {
            rsp.add("result", "already-exists");
        }
    }
}
