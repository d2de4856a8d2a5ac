/*
 * Writes a jar holding this test's package directory and a class entry named after this test, and
 * scans it through a class loader set as the thread's context loader. The scan returns this class
 * when nothing is excluded and nothing when its package is excluded. The previous context loader
 * is restored afterwards.
 */
package com.syvirel.fwk.contributions.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Classes of a package found in a jar. */
public class ClasspathContributionProviderTest {

	@Test
	public void excludedPackageInAJarIsNotScanned(@TempDir final Path dir) throws Exception {
		final String pkg = "com/syvirel/fwk/contributions/impl/";
		final Path jar = dir.resolve("classes.jar");
		try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar))) {
			out.putNextEntry(new JarEntry(pkg));
			// The entry has no content; only its name matters for the scan.
			out.putNextEntry(new JarEntry(pkg + "ClasspathContributionProviderTest.class"));
		}
		final Thread thread = Thread.currentThread();
		final ClassLoader contextLoader = thread.getContextClassLoader();
		// A null parent leaves the jar as the only source this loader looks up itself.
		try (URLClassLoader loader = new URLClassLoader(new URL[] { jar.toUri().toURL() }, null)) {
			thread.setContextClassLoader(loader);
			final String[] none = {};
			final String[] excluded = { "com.syvirel.fwk.contributions.impl" };
			// Both constructor arrays are empty here; only the second differs in the next call.
			assertEquals(List.of(getClass()), new ClasspathContributionProvider(none, none).getClasses(excluded[0]));
			assertEquals(List.of(), new ClasspathContributionProvider(none, excluded).getClasses(excluded[0]));
		} finally {
			thread.setContextClassLoader(contextLoader);
		}
	}
}
