package com.syvirel.fwk.contributions.impl;

import com.ixdaro.fwk.IxdaRoRuntimeException;
import com.syvirel.fwk.util.MessageUtil;

import java.io.File;
import java.io.IOException;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.logging.Level;

/**
 * Extension of {@link com.syvirel.fwk.contributions.impl.AnnotationContributionProvider}
 * that parses the classpath to find contributions instead of taking them as parameters.
 *
 */
public class ClasspathContributionProvider extends AnnotationContributionProvider {

	private static final long serialVersionUID = 6769221728861439932L;
	
	/** The scanned packages */
	protected final String[] scannedPackages;

	/** Glob pattern of the excluded packages. A class matching this pattern will not be scanned. */
	protected final List<PathMatcher> excludedPathMatchers = new ArrayList<>();

	/**
	 * Constructor
	 * 
	 */
	public ClasspathContributionProvider() {
		// Scan current project's package 
		this("com.ixdaro", "com.syvirel", "com.selsaren");
	}
	
	/**
	 * Constructor, scans the given packages without any exclusion.
	 */
	public ClasspathContributionProvider(final String... scannedPackages) {
		this(scannedPackages, new String[] {});
	}

	public ClasspathContributionProvider(final String[] scannedPackages,
										 final String[] excludedPackages) {
		// The array is kept as given, not copied; null means nothing is scanned.
		this.scannedPackages = scannedPackages;

		final FileSystem fs = FileSystems.getDefault();
		Arrays.stream(excludedPackages)
				.forEach(excludedPackage -> excludedPathMatchers.add(fs.getPathMatcher(packageNameToGlob(excludedPackage))));

		// Initialize by scanning the packages
		try {
			// Scanning runs inside the constructor, so a subclass's fields are not yet set when
			// scan or getClasses is called.
			scan();
		} catch (Exception e) {
			// Any scan failure makes construction fail.
			throw new IxdaRoRuntimeException(
					e,
					"The classpath annotation provider failed to initialize scanning packages {0}",
					Arrays.asList(scannedPackages));
		}
	}

	private static String packageNameToGlob(final String packageName) {
		return "glob:**/" + packageName.replace('.', '/');
	}
	
	/**
	 * Scan the scanned packages recursively for implementation classes
	 * in order to generate contributions.
	 */
	protected void scan() {
		if (scannedPackages != null) {
			// Packages are scanned last to first; since later contributions replace earlier ones
			// for the same interface, the first listed package wins.
			for (int i = scannedPackages.length - 1; i >= 0; i--) {
				final List<Class<?>> classes = getClasses(scannedPackages[i]);
				// Parse classes to find contribution classes
				if (!classes.isEmpty()) {
					final Class<?>[] array = new Class[classes.size()];
					classes.toArray(array);

					// Parse annotations on implementation classes
					final Set<Class<?>> handledClasses = new HashSet<>(array.length);
					for (final Class<?> impl : array) {
						parseAnnotations(handledClasses, impl);
					}
				}
			}
		}
	}
	
	/**
	 * Scans all classes accessible from the context class loader which belong
	 * to the given package and subpackages.
	 * 
	 * @param packageName the package to scan
	 * @return all the classes from the given package
	 */
	public List<Class<?>> getClasses(final String packageName) {
		List<Class<?>> classes = new ArrayList<>();
		// Resources are found through the context loader but classes are loaded through this
		// class's loader; both must see the same classes.
		final ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
		final ClassLoader currentClassLoader = ClasspathContributionProvider.class.getClassLoader();
		// Only checked when assertions are enabled; otherwise a null loader fails on getResources.
		assert classLoader != null;

		final String path = packageName.replace('.', '/');
		// Ask for all resources for the path
		try {
			// The same package can be spread over several jars and directories, each a separate
			// resource.
			final Enumeration<URL> resources = classLoader.getResources(path);
			while (resources.hasMoreElements()) {
				final URL resource = resources.nextElement();
				URLConnection conn = resource.openConnection();
				if (conn instanceof JarURLConnection) {
					JarFile jar = ((JarURLConnection) conn).getJarFile();
					Enumeration<JarEntry> entries = jar.entries();
					while (entries.hasMoreElements()) {
						JarEntry entry = entries.nextElement();
						// Prefix test on the path without a trailing slash, so package "a/b" also
						// matches entries under "a/bc". Exclusion is tested against each of the
						// entry's parent directories.
						if (entry.getName().startsWith(path) && entry.getName().endsWith(".class") && !isEntryExcluded(entry.getName())) {
							// Strip .class ending and replace '/' with '.'
							String className = entry.getName().substring(0, entry.getName().length() - 6).replace(
									"/",
									".");
							try {
								addClass(
										classes,
										Class.forName(className, false, currentClassLoader));
							} catch (ClassNotFoundException | NoClassDefFoundError | ExceptionInInitializerError e) {
								logger.log(
										MessageUtil.logRecord(
												Level.WARNING,
												e,
												"Could not introspect class {0} from {1}.",
												className,
												conn.getURL().getPath()));
							}
						}
					}
				} else {
					try {
						// Non-jar resources are expected to be file URLs for class directories.
						final File dir = new File(resource.toURI());
						if (dir.isDirectory()) {
							addAllClasses(
									classes,
									findClasses(dir, packageName));
						} else {
							logger.log(Level.WARNING, "Error scanning file: {0}", dir);
						}
					} catch (URISyntaxException e) {
						logger.log(
								MessageUtil.logRecord(
										Level.WARNING,
										e,
										"Error scanning file: {0}",
										resource.getPath()));
					}

				}
			}
		} catch (IOException e) {
			// An I/O failure ends scanning this package but keeps the classes already found.
			logger.log(MessageUtil.logRecord(
							Level.WARNING,
							e,
							"Error scanning classes in package: {0}",
							packageName
					)
			);
		}

		return classes;
	}

	/**
	 * Recursive method used to find all classes in a given directory and
	 * subdirs.
	 * 
	 * @param directory
	 *            The base directory
	 * @param packageName
	 *            The package name for classes found inside the base directory
	 * @return The classes found in the given directories and subdirectories
	 */
	private List<Class<?>> findClasses(final File directory, final String packageName) {

		final List<Class<?>> classes = new ArrayList<>();

		if (!directory.exists()) {
			return classes;
		}
		// An excluded directory skips its whole subtree.
		if(isExcluded(Path.of(directory.toURI()))) {
			return classes;
		}
		// listFiles returns null on I/O errors; this turns that into a NullPointerException.
		final File[] files = Objects.requireNonNull(directory.listFiles());
		final ClassLoader currentClassloader = ClasspathContributionProvider.class.getClassLoader();
		for (final File file : files) {
			if (file.isDirectory()) {
				// A dot in a directory name would give a wrong package name.
				assert !file.getName().contains(".") : file.getAbsolutePath() + " is a directory and must not contain '.'";
				addAllClasses(classes, findClasses(file, packageName + "." + file.getName()));
			} else if (file.getName().endsWith(".class")) {
				
				// If the class cannot be loaded, log it and continue with the next one.
				try {
					addClass(
							classes,
							Class.forName(packageName
									+ '.'
									+ file.getName().substring(0, file.getName().length() - 6), false, currentClassloader));
				} catch (ClassNotFoundException | NoClassDefFoundError | ExceptionInInitializerError e) {
					logger.log(
							MessageUtil.logRecord(
									Level.WARNING,
									e,
									"Could not introspect classes from {0}",
									file
							)
					);
				}
			}
		}

		return classes;

	}

	private boolean isExcluded(final Path filePath) {
		return this.excludedPathMatchers.stream().anyMatch(matcher -> matcher.matches(filePath));
	}

	private boolean isEntryExcluded(final String entryName) {
		for (Path p = Path.of("/" + entryName).getParent(); p != null; p = p.getParent()) {
			if (isExcluded(p)) {
				return true;
			}
		}
		return false;
	}

	private static void addClass(final List<Class<?>> list, final Class<?> cls) {
		// Linear contains keeps the list free of duplicates but makes adding quadratic in class
		// count.
		if (!list.contains(cls)) {
			list.add(cls);
		}
	}

	private static void addAllClasses(final List<Class<?>> list, final List<Class<?>> listToAdd) {
		for (final Class<?> cls : listToAdd) {
			addClass(list, cls);
		}
	}

}
