/*
 * Holds the three settings that `IcxGenerator` reads for the optional columns: whether tags are
 * harvested, a tag provider and a summary provider. Each setter stores its value and returns the
 * same instance, so calls can be chained before the object is passed to `generate`.
 */
package org.velvoto.icfj.writer;

import java.util.List;
import java.util.function.Function;

import org.velvoto.icfj.IcfRecord;

/**
 * Builder-style options for index generation. Methods return {@code this}.
 */
public final class IcxOptions {

    /**
     * On by default, so `defaults()` already harvests references.
     */
    private boolean harvestTags = true;
    /**
     * Null means no provider, and the record's `summary` attribute alone is used.
     */
    private Function<IcfRecord, String> summaryProvider;
    /**
     * Null means no provider, so only harvested tags remain.
     */
    private Function<IcfRecord, List<String>> tagProvider;

    /** The defaults (tags harvested from references, no providers) — build with the methods below. */
    public static IcxOptions defaults() {
        return new IcxOptions();
    }

    /**
     * Whether tags are harvested from each record's references — enabled by default. When no
     * row carries a tag anywhere in the index, the Tags column stays off.
     */
    public boolean isHarvestTagsEnabled() {
        return harvestTags;
    }

    /** Enable or disable reference-based tag harvesting. */
    public IcxOptions harvestTags(boolean enabled) {
        this.harvestTags = enabled;
        return this;
    }

    /**
     * The summary provider. Its non-null answer supersedes the record's own {@code summary}
     * attribute; a null return falls through to the attribute. No provider registered -> the
     * attribute alone.
     */
    public Function<IcfRecord, String> getSummaryProvider() {
        return summaryProvider;
    }

    /** Register the summary provider (see {@link #getSummaryProvider()}). */
    public IcxOptions summaryProvider(Function<IcfRecord, String> provider) {
        this.summaryProvider = provider;
        return this;
    }

    /**
     * The tag provider. Its non-empty tags are added after the harvested ones, both
     * de-duplicated in first-appearance order, so a provider on a tag-less record can switch the
     * Tags column on. No provider -> harvest only.
     */
    public Function<IcfRecord, List<String>> getTagProvider() {
        return tagProvider;
    }

    /** Register the tag provider (see {@link #getTagProvider()}). */
    public IcxOptions tagProvider(Function<IcfRecord, List<String>> provider) {
        // Passing null removes a provider set earlier.
        this.tagProvider = provider;
        return this;
    }
}
