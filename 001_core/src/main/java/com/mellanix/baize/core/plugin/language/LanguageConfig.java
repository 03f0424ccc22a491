/*
 * Holds one configuration bundle of four parts: a dialect string, a LanguageDialectSpec, a
 * SchemaAutoCompletion and a SyntaxAutoCompletion. Each part is set through its setter after the
 * no-argument constructor runs, and is read back through its getter. Setters store the given
 * references as they are, so an object shared with a caller stays shared. equals, hashCode and
 * toString all walk the four parts in the same order and hand off to each part's own method. Two
 * configs therefore match exactly when each of the four parts is equal or both sides hold null.
 */
package com.mellanix.baize.core.plugin.language;

public class LanguageConfig {
    private String dialect;
    private LanguageDialectSpec dialectSpec;
    private SchemaAutoCompletion schemaAutoCompletion;
    private SyntaxAutoCompletion syntaxAutoCompletion;

    /**
     * Leaves every field null; a caller fills them in through the setters.
     */
    public LanguageConfig() {
    }

    public String getDialect() {
        return this.dialect;
    }

    public LanguageDialectSpec getDialectSpec() {
        return this.dialectSpec;
    }

    public SchemaAutoCompletion getSchemaAutoCompletion() {
        return this.schemaAutoCompletion;
    }

    public SyntaxAutoCompletion getSyntaxAutoCompletion() {
        return this.syntaxAutoCompletion;
    }

    public void setDialect(final String dialect) {
        this.dialect = dialect;
    }

    public void setDialectSpec(final LanguageDialectSpec dialectSpec) {
        this.dialectSpec = dialectSpec;
    }

    public void setSchemaAutoCompletion(final SchemaAutoCompletion schemaAutoCompletion) {
        this.schemaAutoCompletion = schemaAutoCompletion;
    }

    public void setSyntaxAutoCompletion(final SyntaxAutoCompletion syntaxAutoCompletion) {
        this.syntaxAutoCompletion = syntaxAutoCompletion;
    }

    @Override
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof LanguageConfig)) return false;
        final LanguageConfig other = (LanguageConfig) o;
        // Asking the other object's canEqual keeps equality symmetric: a subclass that overrides
        // canEqual to refuse plain LanguageConfig objects makes this check fail from both sides.
        if (!other.canEqual(this)) return false;
        final Object this$dialect = this.getDialect();
        final Object other$dialect = other.getDialect();
        if (this$dialect == null ? other$dialect != null : !this$dialect.equals(other$dialect)) return false;
        final Object this$dialectSpec = this.getDialectSpec();
        final Object other$dialectSpec = other.getDialectSpec();
        if (this$dialectSpec == null ? other$dialectSpec != null : !this$dialectSpec.equals(other$dialectSpec))
            return false;
        final Object this$schemaAutoCompletion = this.getSchemaAutoCompletion();
        final Object other$schemaAutoCompletion = other.getSchemaAutoCompletion();
        if (this$schemaAutoCompletion == null ? other$schemaAutoCompletion != null : !this$schemaAutoCompletion.equals(other$schemaAutoCompletion))
            return false;
        final Object this$syntaxAutoCompletion = this.getSyntaxAutoCompletion();
        final Object other$syntaxAutoCompletion = other.getSyntaxAutoCompletion();
        if (this$syntaxAutoCompletion == null ? other$syntaxAutoCompletion != null : !this$syntaxAutoCompletion.equals(other$syntaxAutoCompletion))
            return false;
        return true;
    }

    protected boolean canEqual(final Object other) {
        return other instanceof LanguageConfig;
    }

    @Override
    public int hashCode() {
        // Each field folds in as result*59 plus its hash, with 43 standing for null. With all four
        // fields null, the steps give 102, 6061 and 357642, and the method returns 21100921.
        final int PRIME = 59;
        int result = 1;
        final Object $dialect = this.getDialect();
        result = result * PRIME + ($dialect == null ? 43 : $dialect.hashCode());
        final Object $dialectSpec = this.getDialectSpec();
        result = result * PRIME + ($dialectSpec == null ? 43 : $dialectSpec.hashCode());
        final Object $schemaAutoCompletion = this.getSchemaAutoCompletion();
        result = result * PRIME + ($schemaAutoCompletion == null ? 43 : $schemaAutoCompletion.hashCode());
        final Object $syntaxAutoCompletion = this.getSyntaxAutoCompletion();
        result = result * PRIME + ($syntaxAutoCompletion == null ? 43 : $syntaxAutoCompletion.hashCode());
        return result;
    }

    @Override
    public String toString() {
        // Nested parts print through their own toString, so the text is only as detailed as those
        // classes make it.
        return "LanguageConfig(dialect=" + this.getDialect() + ", dialectSpec=" + this.getDialectSpec() + ", schemaAutoCompletion=" + this.getSchemaAutoCompletion() + ", syntaxAutoCompletion=" + this.getSyntaxAutoCompletion() + ")";
    }
}
