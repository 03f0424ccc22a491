/*
 * Describes a language dialect as three string lists (keywords, builtin and types) plus a
 * doubleQuotedStrings flag that starts out true. The lists are stored and returned by reference
 * and stay null until set. equals, hashCode and toString cover all four fields. Two specs
 * therefore match only when the flag agrees and each list is equal element by element in order, or
 * both are null.
 */
package com.mellanix.baize.core.plugin.language;

import java.util.List;

public class LanguageDialectSpec {
    private List<String> keywords;
    private List<String> builtin;
    private List<String> types;
    /**
     * Defaults to true, so a spec built by the no-argument constructor reports double-quoted
     * strings unless the setter turns the flag off.
     */
    private boolean doubleQuotedStrings = true;

    public LanguageDialectSpec() {
    }

    public List<String> getKeywords() {
        return this.keywords;
    }

    public List<String> getBuiltin() {
        return this.builtin;
    }

    public List<String> getTypes() {
        return this.types;
    }

    public boolean isDoubleQuotedStrings() {
        return this.doubleQuotedStrings;
    }

    public void setKeywords(final List<String> keywords) {
        this.keywords = keywords;
    }

    public void setBuiltin(final List<String> builtin) {
        this.builtin = builtin;
    }

    public void setTypes(final List<String> types) {
        this.types = types;
    }

    public void setDoubleQuotedStrings(final boolean doubleQuotedStrings) {
        this.doubleQuotedStrings = doubleQuotedStrings;
    }

    @Override
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof LanguageDialectSpec)) return false;
        final LanguageDialectSpec other = (LanguageDialectSpec) o;
        if (!other.canEqual(this)) return false;
        // The primitive flag needs no null guard, unlike the list fields compared below.
        if (this.isDoubleQuotedStrings() != other.isDoubleQuotedStrings()) return false;
        final Object this$keywords = this.getKeywords();
        final Object other$keywords = other.getKeywords();
        if (this$keywords == null ? other$keywords != null : !this$keywords.equals(other$keywords)) return false;
        final Object this$builtin = this.getBuiltin();
        final Object other$builtin = other.getBuiltin();
        if (this$builtin == null ? other$builtin != null : !this$builtin.equals(other$builtin)) return false;
        final Object this$types = this.getTypes();
        final Object other$types = other.getTypes();
        if (this$types == null ? other$types != null : !this$types.equals(other$types)) return false;
        return true;
    }

    protected boolean canEqual(final Object other) {
        return other instanceof LanguageDialectSpec;
    }

    @Override
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        // The flag adds 79 when true and 97 when false. A fresh spec with three null lists hashes
        // through 138, 8185 and 482958, and the method returns 28494565.
        result = result * PRIME + (this.isDoubleQuotedStrings() ? 79 : 97);
        final Object $keywords = this.getKeywords();
        result = result * PRIME + ($keywords == null ? 43 : $keywords.hashCode());
        final Object $builtin = this.getBuiltin();
        result = result * PRIME + ($builtin == null ? 43 : $builtin.hashCode());
        final Object $types = this.getTypes();
        result = result * PRIME + ($types == null ? 43 : $types.hashCode());
        return result;
    }

    public String toString() {
        return "LanguageDialectSpec(keywords=" + this.getKeywords() + ", builtin=" + this.getBuiltin() + ", types=" + this.getTypes() + ", doubleQuotedStrings=" + this.isDoubleQuotedStrings() + ")";
    }
}
