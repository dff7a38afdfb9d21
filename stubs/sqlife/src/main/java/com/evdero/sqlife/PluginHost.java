package com.evdero.sqlife;

// Stand-in for the host application's plug-in loader: each plug-in folder (its jar and its driver
// jars) becomes its own module layer over the host's; its Plugin, WebPlugin and bundle providers
// are found with ServiceLoader, its bundle merged, and onLoad called. When a folder's jars cannot
// all be modules (a shaded driver jar, or two jars of one module name), the plug-in's own jar
// stays a module and the others go on a class loader under the layer, where the plug-in's class
// loader finds them, as on a class path.

import com.evdero.common.ResourceBundleHolder;
import com.evdero.common.plugin.Plugin;
import com.evdero.sqlife.base.TabPlugin;
import com.evdero.web.base.JdbcUrlParser;
import com.evdero.web.base.WebPlugin;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.module.Configuration;
import java.lang.module.FindException;
import java.lang.module.ModuleFinder;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Driver;
import java.util.ArrayList;
import java.util.List;
import java.util.ServiceLoader;
import java.util.Set;
import java.util.spi.ResourceBundleProvider;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public final class PluginHost {

  private PluginHost() {
  }

  /** A loaded plug-in: its layer, its desktop plug-in and its web plug-in (null if it has none). */
  public record Loaded(ModuleLayer layer, TabPlugin plugin, WebPlugin web) {

    /** The plug-in's JDBC URL parser, or null. */
    public JdbcUrlParser parser() {

      return web instanceof JdbcUrlParser p ? p : plugin instanceof JdbcUrlParser p ? p : null;
    }
  }

  /** The plug-in folders under a checkout: NNN_name/target/plugin. */
  public static List<Path> pluginDirs(Path root) {

    try (Stream<Path> s = Files.list(root)) {
      return s.filter(p -> p.getFileName().toString().matches("\\d{3}_.+"))
              .map(p -> p.resolve("target/plugin")).filter(Files::isDirectory).sorted().toList();
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  public static List<Loaded> load(List<Path> dirs) {

    return dirs.stream().map(PluginHost::load).toList();
  }

  public static Loaded load(Path dir) {

    List<Path> modular = new ArrayList<>();
    List<URL> plain = new ArrayList<>();
    try (Stream<Path> jars = Files.list(dir)) {
      List<Path> all = jars.filter(p -> p.toString().endsWith(".jar")).sorted().toList();
      boolean asModules;
      try {
        ModuleFinder.of(dir).findAll();
        asModules = true;
      } catch (FindException e) {
        asModules = false;
      }
      for (Path jar : all) {
        if (asModules || providesPlugin(jar)) {
          modular.add(jar);
        } else {
          plain.add(jar.toUri().toURL());
        }
      }
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
    ClassLoader system = ClassLoader.getSystemClassLoader();
    ClassLoader parent = plain.isEmpty() ? system : new URLClassLoader(plain.toArray(URL[]::new), system);
    ModuleFinder finder = ModuleFinder.of(modular.toArray(Path[]::new));
    Set<String> names = finder.findAll().stream().map(r -> r.descriptor().name()).collect(Collectors.toSet());
    ModuleLayer boot = ModuleLayer.boot();
    Configuration cf = boot.configuration().resolve(finder, ModuleFinder.of(), names);
    ModuleLayer layer = boot.defineModulesWithOneLoader(cf, parent);
    services(layer, ResourceBundleProvider.class).forEach(ResourceBundleHolder::merge);
    // Loading the plug-in's drivers registers them with DriverManager (onUnload deregisters them).
    services(layer, Driver.class).forEach(driver -> { });
    if (parent != system) {
      ServiceLoader.load(Driver.class, parent).stream().filter(p -> p.type().getClassLoader() == parent).forEach(ServiceLoader.Provider::get);
    }
    Plugin plugin = services(layer, Plugin.class).findFirst()
            .orElseThrow(() -> new IllegalStateException("No plug-in in " + dir + " " + names));
    if (!(plugin instanceof TabPlugin tabPlugin)) {
      throw new IllegalStateException(plugin.getClass().getName() + " is not a TabPlugin");
    }
    plugin.onLoad();
    return new Loaded(layer, tabPlugin, services(layer, WebPlugin.class).findFirst().orElse(null));
  }

  /** Whether the jar is a module that provides a plug-in. */
  private static boolean providesPlugin(Path jar) {

    try {
      return ModuleFinder.of(jar).findAll().stream()
              .anyMatch(r -> r.descriptor().provides().stream().anyMatch(p -> p.service().equals(Plugin.class.getName())));
    } catch (FindException e) {
      return false;
    }
  }

  /** The providers of a service that this layer's own modules declare. */
  private static <S> Stream<S> services(ModuleLayer layer, Class<S> service) {

    return ServiceLoader.load(layer, service).stream()
            .filter(p -> p.type().getModule().getLayer() == layer)
            .map(ServiceLoader.Provider::get);
  }
}
