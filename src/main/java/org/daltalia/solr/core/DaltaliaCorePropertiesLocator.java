package org.daltalia.solr.core;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.daltalia.solr.helper.CoreHelper;
import org.apache.solr.common.SolrException;
import org.apache.solr.core.CoreContainer;
import org.apache.solr.core.CoreDescriptor;
import org.apache.solr.core.CorePropertiesLocator;
import org.apache.solr.core.NodeConfig;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This custom {@link CorePropertiesLocator} can change the property of a core
 */
public class DaltaliaCorePropertiesLocator extends CorePropertiesLocator
{

    private static Logger __logger = LoggerFactory.getLogger(DaltaliaCorePropertiesLocator.class);

    /** The root directory of cores */
    protected final Path _rootDirectory;

    /**
     * Create the locator of the node, as Solr does for the coresLocator of solr.xml.
     * @param nodeConfig The node configuration
     */
    public DaltaliaCorePropertiesLocator(NodeConfig nodeConfig)
    {
        this(nodeConfig.getCoreRootDirectory());
    }

    /**
     * Create a new {@link DaltaliaCorePropertiesLocator} instance.
     * @param coreDiscoveryRoot The root directory of cores
     */
    public DaltaliaCorePropertiesLocator(Path coreDiscoveryRoot)
    {
        super(coreDiscoveryRoot);

        _rootDirectory = coreDiscoveryRoot;
    }

    /**
     * Change a property of a core
     * @param cc One of the defined core containers
     * @param cd The core description to change
     * @param propertyName the property to change
     * @param newPropertyValue The new value of passed property
     * @return <code>true</code> if modified
     */
    public boolean changePropertyValue(CoreContainer cc, CoreDescriptor cd, String propertyName, String newPropertyValue)
    {
        String currentPropertyVal = CoreHelper.getProperty(cd, propertyName);
        // A null newPropertyValue fails here. An unset current value (null) never equals it, so
        // the file is rewritten. An equal value leaves both the file and the descriptor untouched
        // and returns false.
        if (newPropertyValue.equals(currentPropertyVal))
        {
            return false;
        }

        // Update the property
        synchronized (cd)
        {
            Properties p = buildCoreProperties(cd);
            p.put(propertyName, newPropertyValue);

            // Write modified properties
            Path tmpPropertiesFile = _rootDirectory.resolve(cd.getInstanceDir()).resolve("core.properties.new");
            // A .new file left from an earlier interrupted write is removed first. If it can't be
            // deleted, the call stops before core.properties is touched.
            _ensureFileDoNotExist(tmpPropertiesFile);

            // The properties go to a temporary file first, so a failing store leaves the existing
            // core.properties as it was.
            try (Writer os = new OutputStreamWriter(Files.newOutputStream(tmpPropertiesFile), StandardCharsets.UTF_8))
            {
                p.store(os, "Written by " + getClass().getSimpleName());
            }
            catch (IOException e)
            {
                __logger.error("Couldn't persist core properties to {}", tmpPropertiesFile, e);
                throw new SolrException(SolrException.ErrorCode.SERVER_ERROR, "Couldn't persist core properties to " + tmpPropertiesFile.toAbsolutePath().toString() + " : " + e.getMessage());
            }

            Path toOverridePropertiesFile = _rootDirectory.resolve(cd.getInstanceDir()).resolve("core.properties");
            // The descriptor is updated only after the file has been replaced. A failure up to
            // here leaves the in-memory state unchanged.
            _rename(tmpPropertiesFile, toOverridePropertiesFile);

            // Update Core Descriptor
            _updateCoreDescriptor(cd, propertyName, newPropertyValue);
        }

        return true;
    }

    private void _ensureFileDoNotExist(Path file)
    {
        if (Files.exists(file))
        {
            try
            {
                Files.delete(file);
            }
            catch (Exception e)
            {
                __logger.error("Couldn't delete temporary core properties {}", file, e);
                throw new SolrException(SolrException.ErrorCode.SERVER_ERROR, "Couldn't delete temporary core properties " + file.toAbsolutePath().toString() + " : " + e.getMessage());
            }
        }
    }

    /**
     * The target is deleted before the move, so it must already exist. If the move then fails,
     * only the .new file remains in the instance directory.
     */
    private void _rename(Path oldFile, Path newFile)
    {
        try
        {
            Files.delete(newFile);
        }
        catch (Exception e)
        {
            __logger.error("Couldn't delete current core properties {}", newFile, e);
            throw new SolrException(SolrException.ErrorCode.SERVER_ERROR, "Couldn't delete current core properties " + newFile.toAbsolutePath().toString() + " : " + e.getMessage());
        }

        try
        {
            Files.move(oldFile, newFile);
        }
        catch (Exception e)
        {
            __logger.error("Couldn't rename temporary core properties {} to real core properties {}", oldFile, newFile, e);
            throw new SolrException(SolrException.ErrorCode.SERVER_ERROR, "Couldn't rename temporary core properties " + oldFile.toAbsolutePath().toString() + " to real core properties " + newFile.toAbsolutePath().toString() + " : " + e.getMessage());
        }

    }

    /**
     * The persistable user properties are changed before the check below. If the property is not
     * already substitutable, the exception comes after both the file and those properties have
     * changed.
     */
    private void _updateCoreDescriptor(CoreDescriptor cd, String propertyName, String newPropertyValue)
    {
        // Update persistable user properties (so the new properties will survive an unload/load)
        Properties userProperties = cd.getPersistableUserProperties();
        userProperties.put(propertyName, newPropertyValue);

        // Update substitutable properties (so the new properties will survive a core reload)
        if (cd.getSubstitutableProperties().containsKey(propertyName))
        {
            cd.getSubstitutableProperties().setProperty(propertyName, newPropertyValue);
        }
        else
        {
            // The property is expected to be already known as a substitutable property
            throw new IllegalStateException("Should not happen");
        }
        // Does not update cloud descriptor
    }
}
