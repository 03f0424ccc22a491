/*
 * Loads jar plugins with PF4J from a root directory and gathers their DataSourcePlugin extensions.
 * The constructor turns the root into a list of subdirectories that directly hold jar files and
 * hands that list to a custom jar plugin manager. start() then loads and starts the plugins and
 * caches the extensions, so getDataSourcePlugins returns null until start() has run. Extension
 * lookup adds a service-provider finder that logs a failing plugin instead of aborting the search.
 */
package com.mellanix.baize.core.plugin;

import com.mellanix.baize.common.util.CollectionUtils;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.pf4j.DefaultExtensionFinder;
import org.pf4j.ExtensionFinder;
import org.pf4j.ExtensionWrapper;
import org.pf4j.JarPluginManager;
import org.pf4j.PluginManager;
import org.pf4j.PluginWrapper;
import org.pf4j.ServiceProviderExtensionFinder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @description: 插件管理
 */

public class PluginManagerWrapper {
    private static final Logger log = LoggerFactory.getLogger(PluginManagerWrapper.class);
    
    private PluginManager pluginManager;
    private String pluginsFile;
    
    /**
     * Set only by start(); it stays null before that.
     */
    private List<DataSourcePlugin> plugins;
    
    public PluginManagerWrapper(String pluginsFile) {
        this.pluginsFile = pluginsFile;
        pluginManager = new CustomJarPluginManager(new File(pluginsFile).toPath());
    }
    
    public void start() {
        // Plugins must be loaded and started before their extensions are requested, so these three
        // calls keep this order.
        pluginManager.loadPlugins();
        pluginManager.startPlugins();
        plugins = pluginManager.getExtensions(DataSourcePlugin.class);
        
        List<PluginWrapper> pluginWrappers = pluginManager.getPlugins();
        for (PluginWrapper pluginWrapper : pluginWrappers) {
            log.info("load plugins: {}", pluginWrapper.getDescriptor());
        }
        
        for (DataSourcePlugin plugin : plugins) {
            log.info("load data source plugin: {}", plugin.sourceType());
        }
    }
    
    /**
     * Returns the cached list itself, which is null before start().
     */
    public List<DataSourcePlugin> getDataSourcePlugins() {
        return plugins;
    }
    
    public static class CustomJarPluginManager extends JarPluginManager {
        
        /**
         * Walks the roots depth-first and keeps each directory that directly holds a regular .jar
         * file. Plain files, and directories without jars, are dropped, but subdirectories are
         * still searched. For root/a/x.jar and root/b/c/y.jar the result holds root/a and
         * root/b/c, while root and root/b are left out.
         */
        private static List<Path> expandPath(List<Path> paths) {
            List<Path> pathList = new ArrayList<>();
            for (Path path : paths) {
                if (path.toFile().isDirectory()) {
                    File[] files = path.toFile().listFiles();
                    // listFiles gives null when the directory cannot be read, and such a directory
                    // is skipped.
                    if (Objects.nonNull(files)) {
                        List<File> fileList = Arrays.asList(files);
                        List<File> jars = fileList.stream().filter(f -> !f.isDirectory() && f.getName().endsWith(".jar")).toList();
                        if (CollectionUtils.isNotEmpty(jars)) {
                            pathList.add(path);
                        }
                        List<Path> dirs = fileList.stream().filter(File::isDirectory).map(File::toPath).toList();
                        if (CollectionUtils.isNotEmpty(dirs)) {
                            pathList.addAll(expandPath(dirs));
                        }
                    }
                }
            }
            return pathList;
        }
        
        public CustomJarPluginManager(Path... pluginsRoots) {
            super(expandPath(Arrays.asList(pluginsRoots)).toArray(new Path[0]));
        }
        
        @Override
        protected ExtensionFinder createExtensionFinder() {
            // The cast assumes the inherited finder is a DefaultExtensionFinder, to which the
            // extra finder is appended.
            DefaultExtensionFinder extensionFinder = (DefaultExtensionFinder) super.createExtensionFinder();
            extensionFinder.add(new PluginsServiceProviderExtensionFinder(this));
            return extensionFinder;
        }
        
    }
    
    /*
     * Service provider extension finder that ignores classpath storages and
     * logs, instead of propagating, errors raised while finding the
     * extensions of a plugin.
     */
    public static class PluginsServiceProviderExtensionFinder extends ServiceProviderExtensionFinder {
        
        public PluginsServiceProviderExtensionFinder(PluginManager pluginManager) {
            super(pluginManager);
        }
        
        public Map<String, Set<String>> readClasspathStorages() {
            return Collections.emptyMap();
        }
        
        @Override
        public <T> List<ExtensionWrapper<T>> find(Class<T> type, String pluginId) {
            try {
                return super.find(type, pluginId);
            } catch (Exception e) {
                // A failure in one plugin yields no extensions for that plugin rather than
                // stopping the whole lookup.
                log.error("find extension error of plugin: " + pluginId, e);
                return Collections.emptyList();
            }
        }
    }
}
