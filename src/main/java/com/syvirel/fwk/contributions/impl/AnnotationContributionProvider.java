package com.syvirel.fwk.contributions.impl;

import com.selsaren.logging.MessagesComposer;
import com.syvirel.fwk.QuartetExtendedPlugin;
import com.syvirel.fwk.QuartetExtendedPluginValue;
import com.syvirel.fwk.QuartetPlugin;
import com.syvirel.fwk.QuartetPluginValue;
import com.syvirel.fwk.QuartetType;
import com.syvirel.fwk.contributions.IExtendedPluginContribution;
import com.syvirel.fwk.contributions.IExtendedPluginValueContribution;
import com.syvirel.fwk.contributions.IPluginContribution;
import com.syvirel.fwk.contributions.IPluginValueContribution;
import com.syvirel.fwk.contributions.ITypeContribution;

import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * An extension of a regular contribution provider that 
 * inspects given implementation classes in order to generate contributions 
 * 
 */
public class AnnotationContributionProvider extends ContributionProvider {

	/** Serial Version UID */
	private static final long serialVersionUID = 2211937098020900170L;
	
	/** Logger */
	static final Logger logger = MessagesComposer.getLogger(AnnotationContributionProvider.class);

	
	/**
	 * Dummy constructor.
	 */
	public AnnotationContributionProvider() {
	}
		
	/**
	 * Parse the given implementation classes for contributions. 
	 * 
	 * @param implementations implementation class from which to extract contributions
	 * 
	 * @see QuartetExtendedPlugin
	 * @see QuartetExtendedPluginValue
	 * @see QuartetPlugin
	 * @see QuartetPluginValue
	 * @see QuartetType
	 */
	public AnnotationContributionProvider(Class<?>... implementations) {
		parseAnnotations(implementations);
	}
	
	/**
	 * Parse the given implementation classes for contributions. 
	 * 
	 * @param implementations implementation class from which to extract contributions
	 * 
	 * @see QuartetExtendedPlugin
	 * @see QuartetExtendedPluginValue
	 * @see QuartetPlugin
	 * @see QuartetPluginValue
	 * @see QuartetType
	 */
	protected void parseAnnotations(Class<?>... implementations) {
		// A null array is ignored; null entries are skipped by the per-class overload.
		if (implementations != null) {
			// Parse classes
			final Set<Class<?>> handledClasses = new HashSet<Class<?>>(implementations.length);
			// One shared set across all classes so a nested class reached twice is parsed once.
			for (final Class<?> impl : implementations) {
				final boolean contribution = parseAnnotations(handledClasses, impl);
				if( !contribution ) {
					// Logged once per top-level class, and only when neither it nor any public
					// member class contributed.
					logger.log(Level.WARNING,"The following class did not bring any contribution to the Registry: {0}",impl);
				}
			}
		}
	}
	
	/**
	 * Registers every contribution annotation found on impl and its public member classes; returns
	 * true if any was registered. Null or already handled classes return false.
	 */
	protected boolean parseAnnotations(final Set<Class<?>> handledClasses, final Class<?> impl) {
		boolean contribution = false;
		if( impl != null && !handledClasses.contains(impl) ) {
			// Marked before recursion so cyclic member-class references cannot loop.
			handledClasses.add(impl);

			//Type
			final QuartetType qt = impl.getAnnotation(QuartetType.class);
			// The annotations are independent: one class may bring several contributions of
			// different kinds.
			if (qt != null) {
				final Class<?> intf = qt.intf();
				final String desc = qt.description();
				final ITypeContribution c = new TypeContribution(intf, impl, desc);
				contribute(c);
				contribution = true;
			}

			//Plugin
			final QuartetPlugin qp = impl.getAnnotation(QuartetPlugin.class);
			if (qp != null) {
				final Class<?> intf = qp.intf();
				final String desc = qp.description();
				final IPluginContribution c = new PluginContribution(intf, impl, desc);
				contribute(c);
				contribution = true;
			}

			//Extended Plugin
			final QuartetExtendedPlugin qep = impl.getAnnotation(QuartetExtendedPlugin.class);
			if (qep != null) {
				final Class<?> intf = qep.intf();
				final String desc = qep.description();
				final IExtendedPluginContribution c = new ExtendedPluginContribution(intf, impl, desc);
				contribute(c);
				contribution = true;
			}

			//Plugin value
			final QuartetPluginValue qpv = impl.getAnnotation(QuartetPluginValue.class);
			if (qpv != null) {
				final Class<?> intf = qpv.intf();
				final IPluginValueContribution c = new PluginValueContribution(intf, impl);
				contribute(c);
				contribution = true;
			}

			//Extended plugin value
			final QuartetExtendedPluginValue qepv = impl.getAnnotation(QuartetExtendedPluginValue.class);
			if (qepv != null) {
				final Class<?> intf = qepv.intf();
				// Extended plugin values take a generated description, e.g. the interface's
				// toString.
				final String desc = "Extended Plugin value for " + intf;
				final String key = qepv.key();
				final IExtendedPluginValueContribution c = new ExtendedPluginValueContribution(intf, impl, desc, key);
				contribute(c);
				contribution = true;
			}
			
			// Recursively browse inner classes
			try {
				// getClasses returns public member classes, including inherited ones; loading them
				// can throw linkage errors.
				final Class<?>[] innerClasses = impl.getClasses();
				for (final Class<?> ic : innerClasses) {
					// Recursion is evaluated first so it always runs even when contribution is
					// already true.
					contribution = parseAnnotations(handledClasses, ic) || contribution;
				}
			} catch (Throwable e) {
				// Failure here drops only the member classes; contributions of impl itself stay
				// registered.
				logger.log(Level.WARNING, e.getMessage(), e);
			}
		}
		return contribution;
	}

}
