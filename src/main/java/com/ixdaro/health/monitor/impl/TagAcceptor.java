package com.ixdaro.health.monitor.impl;

import com.ixdaro.health.monitor.ITagAcceptor;
import com.ixdaro.properties.PropertyRegistry;
import com.ixdaro.properties.impl.IxdaRoProperty;
import com.selsaren.util.impl.QfsArrays;

import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

/**
 * Acceptors accept tags with a certain log level.
 */
public class TagAcceptor implements ITagAcceptor {

    /** Logger */
    private static final Logger LOGGER = Logger.getLogger(TagAcceptor.class.getName());

    static {
        // Parsing runs in the static initializer, so a malformed property fails class
        // initialization; the failure is logged and rethrown rather than hidden.
        try {
            SYSTEM_PROP_TAG_ACCEPTOR = createFromSystemProperties();
        } catch (Throwable e) {
            LOGGER.log(java.util.logging.Level.WARNING,
                    "Failed to parse System properties for the TagAcceptor.", e);
            throw e;
        }

    }

    /**
     * The TagAcceptor used by all new health reports as specified in the properties.
     */
    public static final ITagAcceptor SYSTEM_PROP_TAG_ACCEPTOR;

    /** Map of accepted tags */
    protected final Map<Set<String>, Level> acceptedTags;
    /** Acceptors are interested in the given child tags */
    protected final Map<Set<String>, Level> acceptedWildcards;
    /** Default acceptance level */
    protected final Level defaultLevel;

    /** The minimum of all acceptance levels (used for quick failure) */
    private final Level minimumLevel;

    /**
     * Creates a new acceptor for tags.
     *
     * @param acceptedTags       tags accepted
     * @param acceptedWildcards  wildcards accepted
     * @param defaultLevel       default level
     */
    public TagAcceptor(
            Map<Set<String>, Level> acceptedTags,
            Map<Set<String>, Level> acceptedWildcards,
            Level                   defaultLevel) {
        this.acceptedTags      = Objects.requireNonNull(acceptedTags);
        this.acceptedWildcards = Objects.requireNonNull(acceptedWildcards);
        this.defaultLevel      = Objects.requireNonNull(defaultLevel);

        // Minimum over both maps and the default, by intValue; empty maps give empty Optionals and
        // are filtered out, so the default always leaves a value for the final get().
        final Optional<Level> minAcceptedTags      = acceptedTags     .values().stream().min(Comparator.comparingInt(Level::intValue));
        final Optional<Level> minAcceptedWildcards = acceptedWildcards.values().stream().min(Comparator.comparingInt(Level::intValue));
        this.minimumLevel =
                Arrays
                    .stream(QfsArrays.<Optional<Level>>genericArray(minAcceptedTags, minAcceptedWildcards, Optional.of(defaultLevel)))
                    .filter(Optional::isPresent)
                    .map   (Optional::get)
                    .min   (Comparator.comparingInt(Level::intValue))
                    .get   ();

    }

    /**
     * Creates a TagAcceptor based on the properties.
     */
    protected static TagAcceptor createFromSystemProperties() {
        final String specification =
                PropertyRegistry.getString(IxdaRoProperty.HEALTH_TAGS_PROPERTY);
        // With no property set, everything at INFO or above is accepted.
        if (specification == null) {
            return new TagAcceptor(Collections.emptyMap(), Collections.emptyMap(), Level.INFO);
        }

        return createFromStringSpecification(specification);
    }

    /**
     * Creates a TagAcceptor based on a string specification.
     *
     * <p>
     * The specification is split in a list of specifications, comma-separated.
     * Every entry has the following format: [tag1+tag2*...[=Level]], where tag1 and
     * tag2 are tag for which the log level is specified.
     * Without a level specification, the level defaults to INFO. See the documention
     * of java.util.logging.Level for a list of the possible logging levels.
     * The keywords 'all' and '*' set the default level for all other tags.
     * The keyword 'disable' is a shortcut for setting the default level to OFF.
     *
     * <p>
     * <ul>
     *     <li>com.ixdaro.tag+other.tag=finer enables the tag set made of
     *     com.ixdaro.tag and other.tag with level 'finer' or more</li>
     *     <li>disable disables all tags</li>
     *     <li>com.ixdaro.tag=all enables the tag set made of com.ixdaro.tag,
     *     with any level</li>
     *     <li>tag*=finest enables all tags matched by tag, with level FINEST or more</li>
     * </ul>
     *
     * @param specification  the specification to parse
     * @return the resulting TagAcceptor
     */
    public static TagAcceptor createFromStringSpecification(String specification) {
        // Entries are split on a literal comma; the tags inside an entry are split on a literal
        // plus, and the level on a literal equals.
        final String[] logSettingsStrings = specification.split(Pattern.quote(","));

        Level defaultLevel = Level.INFO;
        final Map<Set<String>, Level> acceptedTags = new HashMap<>();
        final Map<Set<String>, Level> acceptedWildcards = new HashMap<>();

        for (String logSettingsString : logSettingsStrings) {
            final String[] tagsToLevel = logSettingsString.split(Pattern.quote("="));

            // Level.parse accepts names in upper case or integer strings; an unknown name throws
            // IllegalArgumentException. An entry with no "=" or more than one falls back to INFO.
            final Level level =
                    tagsToLevel.length == 2
                    ? Level.parse(tagsToLevel[1].toUpperCase())
                    : Level.INFO;
            // A later "all", "*" or "disable" entry overrides an earlier one, because the last
            // assignment wins.
            if (tagsToLevel[0].equals("all") || tagsToLevel[0].equals("*")) {
                defaultLevel = level;
                continue;
            }
            if (tagsToLevel[0].equals("disable")) {
                defaultLevel = Level.OFF;
                continue;
            }

            final String[] tags = tagsToLevel[0].split(Pattern.quote("+"));
            // Only the last tag may carry the trailing star, e.g. "a+b*=fine" stores the set {a,
            // b} as a wildcard at FINE.
            if (tagsToLevel[0].endsWith("*")) {
                final String lastTag = tags[tags.length - 1];
                // A lone "*" after a plus, as in "a+*", leaves an empty tag, so the code rejects
                // it.
                if (lastTag.length() < 2) {
                    throw new IllegalArgumentException("Invalid wildcard character for tags: " + tagsToLevel[0]);
                }
                tags[tags.length - 1] = lastTag.substring(0, lastTag.length() - 1);
                acceptedWildcards.put(QfsArrays.mutableSet(tags), level);
            } else {
                // Duplicate tag sets overwrite, so the last entry for the same set wins.
                acceptedTags.put(QfsArrays.mutableSet(tags), level);
            }
        }
        return new TagAcceptor(acceptedTags, acceptedWildcards, defaultLevel);
    }

    /**
     * An exact match takes priority over wildcards, and the default applies only when neither is
     * found.
     */
    @Override
    public boolean isInterestedIn(Level level, Set<String> tags) {
        // Do not iterate through the tags unless needed
        if (level.intValue() < minimumLevel.intValue()) {
            return false;
        }

        // Attempt to find the tag set by exact matching
        final Level exactMatch = acceptedTags.get(tags);
        if (exactMatch != null) {
            return level.intValue() >= exactMatch.intValue();
        }

        // Test the given tag against all possible wildcards
        // Choose the maximum level of all matching wildcards
        Level maxLevel = null;
        for (Map.Entry<Set<String>, Level> acceptedWildcard : acceptedWildcards.entrySet()) {
            // A wildcard matches when the given tags contain all of its tags; among several
            // matches the highest level is the one that counts.
            if (tags.containsAll(acceptedWildcard.getKey())
                    && (maxLevel == null || acceptedWildcard.getValue().intValue() >= maxLevel.intValue())) {
                maxLevel = acceptedWildcard.getValue();
            }
        }
        if (maxLevel != null) {
            return level.intValue() >= maxLevel.intValue();
        }

        return level.intValue() >= defaultLevel.intValue();
    }

    @Override
    public Level getMinimumLevel() {
        return minimumLevel;
    }
}
