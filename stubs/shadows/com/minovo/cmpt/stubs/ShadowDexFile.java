/*
 * Stand-in for the Android runtime's dex file listing (dalvik.system.DexFile.entries) under
 * Robolectric, where DexFile's native calls do nothing. On a device an app's dex file lists the
 * app's classes; here entries() lists the class names that the app's class path holds in the
 * folders and jars with the project's classes (com.minovo.cmpt), test classes included, so that
 * TstRunner can scan them. Registered for every test in src/test/resources/robolectric.properties.
 */
package com.minovo.cmpt.stubs;

import dalvik.system.DexFile;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Set;
import java.util.TreeSet;
import java.util.jar.JarFile;
import java.util.stream.Stream;

@Implements(DexFile.class)
public class ShadowDexFile extends org.robolectric.shadows.ShadowDexFile {
    private static final String PROJECT = "com/minovo/cmpt/";

    @Implementation
    protected Enumeration<String> entries() throws Exception {
        Set<String> names = new TreeSet<>();
        Enumeration<URL> roots = ShadowDexFile.class.getClassLoader().getResources(PROJECT);
        while (roots.hasMoreElements()) {
            URL url = roots.nextElement();
            if ("jar".equals(url.getProtocol())) {
                try (JarFile jar = ((JarURLConnection) url.openConnection()).getJarFile()) {
                    jar.stream().forEach(e -> add(names, e.getName()));
                }
            } else if ("file".equals(url.getProtocol())) {
                // the folder that holds com/minovo/cmpt
                Path root = Paths.get(url.toURI()).getParent().getParent().getParent();
                try (Stream<Path> files = Files.walk(root)) {
                    files.forEach(p -> add(names, root.relativize(p).toString()));
                }
            }
        }
        return Collections.enumeration(names);
    }

    private static void add(Set<String> names, String entry) {
        if (entry.endsWith(".class")) {
            names.add(entry.substring(0, entry.length() - 6).replace('/', '.').replace(File.separatorChar, '.'));
        }
    }
}
