/*
 * Carries schema data for completion: a map from string keys to lists of Table, defaultSchema and
 * defaultTable strings, and a Boolean showTableName. Fields start null and are filled through
 * setters, which keep the given map and lists by reference. equals and hashCode both start with
 * showTableName and then cover the map and the two strings. Map equality follows the Map contract:
 * entry order is ignored, but each key's list is compared in order.
 */
package com.mellanix.baize.core.plugin.language;

import com.mellanix.baize.core.entity.Table;

import java.util.List;
import java.util.Map;

public class SchemaAutoCompletion {
    private Map<String, List<Table>> schemas;
    private String defaultSchema;
    private String defaultTable;
    /**
     * A boxed Boolean, so it has three states. Null is neither true nor false, and equals treats a
     * null flag as different from false.
     */
    private Boolean showTableName;

    public SchemaAutoCompletion() {
    }

    public Map<String, List<Table>> getSchemas() {
        return this.schemas;
    }

    public String getDefaultSchema() {
        return this.defaultSchema;
    }

    public String getDefaultTable() {
        return this.defaultTable;
    }

    public Boolean getShowTableName() {
        return this.showTableName;
    }

    public void setSchemas(final Map<String, List<Table>> schemas) {
        this.schemas = schemas;
    }

    public void setDefaultSchema(final String defaultSchema) {
        this.defaultSchema = defaultSchema;
    }

    public void setDefaultTable(final String defaultTable) {
        this.defaultTable = defaultTable;
    }

    public void setShowTableName(final Boolean showTableName) {
        this.showTableName = showTableName;
    }

    @Override
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof SchemaAutoCompletion)) return false;
        final SchemaAutoCompletion other = (SchemaAutoCompletion) o;
        if (!other.canEqual(this)) return false;
        final Object this$showTableName = this.getShowTableName();
        final Object other$showTableName = other.getShowTableName();
        // Boolean.equals compares values, so two separate Boolean objects that both hold true
        // still match.
        if (this$showTableName == null ? other$showTableName != null : !this$showTableName.equals(other$showTableName))
            return false;
        final Object this$schemas = this.getSchemas();
        final Object other$schemas = other.getSchemas();
        if (this$schemas == null ? other$schemas != null : !this$schemas.equals(other$schemas)) return false;
        final Object this$defaultSchema = this.getDefaultSchema();
        final Object other$defaultSchema = other.getDefaultSchema();
        if (this$defaultSchema == null ? other$defaultSchema != null : !this$defaultSchema.equals(other$defaultSchema))
            return false;
        final Object this$defaultTable = this.getDefaultTable();
        final Object other$defaultTable = other.getDefaultTable();
        if (this$defaultTable == null ? other$defaultTable != null : !this$defaultTable.equals(other$defaultTable))
            return false;
        return true;
    }

    protected boolean canEqual(final Object other) {
        return other instanceof SchemaAutoCompletion;
    }

    @Override
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        final Object $showTableName = this.getShowTableName();
        // A null flag adds 43, while a set flag adds Boolean's own hash, which differs between
        // true and false.
        result = result * PRIME + ($showTableName == null ? 43 : $showTableName.hashCode());
        final Object $schemas = this.getSchemas();
        // The map's hash is the sum of its entries' hashes, so it also depends on the hashCode of
        // each Table in the lists.
        result = result * PRIME + ($schemas == null ? 43 : $schemas.hashCode());
        final Object $defaultSchema = this.getDefaultSchema();
        result = result * PRIME + ($defaultSchema == null ? 43 : $defaultSchema.hashCode());
        final Object $defaultTable = this.getDefaultTable();
        result = result * PRIME + ($defaultTable == null ? 43 : $defaultTable.hashCode());
        return result;
    }

    @Override
    public String toString() {
        return "SchemaAutoCompletion(schemas=" + this.getSchemas() + ", defaultSchema=" + this.getDefaultSchema() + ", defaultTable=" + this.getDefaultTable() + ", showTableName=" + this.getShowTableName() + ")";
    }
}
