package common;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.CodeSource;
import java.security.ProtectionDomain;

public class SourceUtilities {

	private SourceUtilities() {
	}

	/**
	 * Returns the directory or archive the class was loaded from, or null when it cannot be found.
	 */
	public static File getLocation(final Class<?> clazz) {
		return toFile(getSourceLocation(clazz));
	}

	/**
	 * Tries the protection domain's code source first, then falls back to working out the location
	 * from the class's own resource URL.
	 */
	private static URL getSourceLocation(final Class<?> clazz) {
		if (clazz == null) {
			throw new IllegalArgumentException("clazz must not be null.");
		}

		try {
			final ProtectionDomain protectionDomain = clazz.getProtectionDomain();
			if (protectionDomain != null) {
				final CodeSource codeSource = protectionDomain.getCodeSource();
				if (codeSource != null) {
					final URL sourceLocation = codeSource.getLocation();
					if (sourceLocation != null) {
						return sourceLocation;
					}
				}
			}
		} catch (final SecurityException e) {
			// No action.
		}

		// Get the class resource.
		final URL classResource = clazz.getResource(clazz.getSimpleName() + ".class");
		if (classResource == null) {
			return null;
		}

		// Get the class location as a string.
		final String url = classResource.toString();
		// Nested classes have a canonical path with a dot where the resource name has a dollar
		// sign, so the suffix test returns null for them.
		final String suffix = clazz.getCanonicalName().replace('.', '/') + ".class";
		if (!url.endsWith(suffix)) {
			return null;
		}

		// Strip the class' path from the URL string.
		String base = url.substring(0, url.length() - suffix.length());

		// Remove the "jar:" prefix and "!/" suffix, if present.
		if (base.startsWith("jar:")) {
			// A class inside an archive resolves to "jar:<archive URL>!/<class path>", so removing
			// both markers leaves the archive URL.
			base = base.substring("jar:".length(), base.length());
		}
		if (base.endsWith("!/")) {
			base = base.substring(0, base.length() - "!/".length());
		}

		try {
			return new URL(base);
		} catch (final MalformedURLException e) {
			e.printStackTrace();
			return null;
		}
	}

	private static File toFile(final URL url) {
		return url == null ? null : toFile(url.toString());
	}

	private static File toFile(final String path) {
		String source = path;

		// Remove any trailing JAR info.
		if (source.startsWith("jar:")) {
			// Keeps only the part between "jar:" and the first "!/", which is the archive URL.
			source = source.substring("jar:".length(), source.indexOf("!/"));
		}

		try {
			// Convert from URL.
			// On Windows, a drive letter path needs the "file:/" scheme specifier rather than just "file:".
			if (System.getProperty("os.name").toLowerCase().contains("windows") && source.matches("file:[A-Za-z]:.*")) {
				// For example "file:C:/x.jar" becomes "file:/C:/x.jar", which toURI accepts.
				source = "file:/" + source.substring("file:".length());
			}
			return new File(new URL(source).toURI());
		} catch (final MalformedURLException | URISyntaxException e) {
			// If the string is not a valid URI, for example because it has unescaped spaces, a
			// file URL falls back to its raw path.
			if (source.startsWith("file:")) {
				// A resource on the filesystem is being referenced.
				return new File(source.substring("file:".length()));
			}
			throw new IllegalArgumentException("Invalid URL: " + path);
		}
	}

}
