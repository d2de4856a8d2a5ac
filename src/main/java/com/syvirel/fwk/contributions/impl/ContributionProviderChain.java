/*
 * Combines several providers into one, querying them in list order. Single-valued lookups return
 * the first non-null answer, so earlier providers hide later ones for the same interface. List
 * lookups concatenate every provider's list into a new ArrayList, skipping null results, so they
 * never return null. The chain is held as given rather than copied.
 */
package com.syvirel.fwk.contributions.impl;

import com.selsaren.logging.MessagesComposer;
import com.syvirel.fwk.contributions.IContributionProvider;
import com.syvirel.fwk.contributions.IExtendedPluginContribution;
import com.syvirel.fwk.contributions.IExtendedPluginValueContribution;
import com.syvirel.fwk.contributions.IPluginContribution;
import com.syvirel.fwk.contributions.IPluginValueContribution;
import com.syvirel.fwk.contributions.ITypeContribution;
import com.syvirel.fwk.types.IExtendedPluginValue;
import com.syvirel.fwk.types.IPluginValue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Logger;

public class ContributionProviderChain implements IContributionProvider {

	private static final long serialVersionUID = 221193709930900170L;

	/** Logger */
	static final Logger logger = MessagesComposer.getLogger(ContributionProviderChain.class);

	protected List<IContributionProvider> chain;

	/** Constructor. */
	public ContributionProviderChain() {
		this.chain = new ArrayList<IContributionProvider>();
	}

	/** Constructor. */
	public ContributionProviderChain(List<IContributionProvider> chain) {
		// The given list is used as is, so later changes to it change the chain.
		this.chain = chain;
	}

	/** Constructor. */
	public ContributionProviderChain(IContributionProvider... chain) {
		// Arrays.asList gives a fixed-size view backed by the argument array; adding to or
		// removing from chain throws UnsupportedOperationException.
		this.chain = Arrays.asList(chain);
	}

	@Override
	public ITypeContribution getTypeContribution(Class<?> type) {
		for (IContributionProvider p : chain) {
			ITypeContribution c = p.getTypeContribution(type);
			if (c != null) {
				return c;
			}
		}

		// Null when no provider knows the type, which is also the result for an empty chain.
		return null;
	}

	@Override
	public <T extends IExtendedPluginValue> IExtendedPluginContribution getExtendedPluginContribution(Class<T> type) {
		for (IContributionProvider p : chain) {
			IExtendedPluginContribution c = p.getExtendedPluginContribution(type);
			if (c != null) {
				return c;
			}
		}

		return null;
	}

	@Override
	public <T extends IPluginValue> IPluginContribution getPluginContribution(Class<T> type) {
		for (IContributionProvider p : chain) {
			IPluginContribution c = p.getPluginContribution(type);
			if (c != null) {
				return c;
			}
		}

		return null;
	}

	@Override
	public <T extends IPluginValue> List<IPluginValueContribution> getPluginValueContributions(Class<T> type) {
		// Providers answering [B, A] and [C] give [B, A, C]: provider order first, then each
		// provider's own order. A provider answering null adds nothing.
		List<IPluginValueContribution> list = new ArrayList<IPluginValueContribution>();
		for (IContributionProvider p : chain) {
			List<IPluginValueContribution> sub = p.getPluginValueContributions(type);
			if (sub != null) {
				list.addAll(sub);
			}
		}

		return list;
	}

	@Override
	public <T extends IExtendedPluginValue> List<IExtendedPluginValueContribution> getExtendedPluginValueContributions(Class<T> type) {
		List<IExtendedPluginValueContribution> list = new ArrayList<IExtendedPluginValueContribution>();
		for (IContributionProvider p : chain) {
			List<IExtendedPluginValueContribution> sub = p.getExtendedPluginValueContributions(type);
			if (sub != null) {
				list.addAll(sub);
			}
		}

		// Empty rather than null when no provider contributed anything for the type.
		return list;
	}

}
