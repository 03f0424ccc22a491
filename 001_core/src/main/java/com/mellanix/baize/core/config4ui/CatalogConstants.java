/*
 * String constants that name kinds of catalog node, plus an enum that pairs some of these kinds
 * with an icon string equal to the kind's text.
 */
package com.mellanix.baize.core.config4ui;

public class CatalogConstants {

    /**
     * Property key whose text equals TYPE_DATABASE but is kept as a separate constant.
     */
    public static final String CATALOG_PROP_DATABASE = "database";

    public static final String TYPE_DATABASE = "database";
    public static final String TYPE_CATALOG = "catalog";
    public static final String TYPE_TABLE = "table";
    public static final String TYPE_SCHEMA = "schema";
    public static final String TYPE_VIEW = "view";
    public static final String TYPE_KEY = "key";
    public static final String TYPE_EVENT = "event";
    public static final String TYPE_FUNCTION = "function";
    public static final String TYPE_COLUMN = "column";
    public static final String TYPE_DIR = "dir";
    public static final String TYPE_QUERY = "query";
    public static final String TYPE_DATASOURCE = "datasource";

    /**
     * Nine icons, each reusing its TYPE_ string; catalog, query and datasource have no icon entry.
     */
    public enum CatalogIcon {
        DATABASE(TYPE_DATABASE),
        TABLE(TYPE_TABLE),
        SCHEMA(TYPE_SCHEMA),
        VIEW(TYPE_VIEW),
        EVENT(TYPE_EVENT),
        FUNCTION(TYPE_FUNCTION),
        COLUMN(TYPE_COLUMN),
        KEY(TYPE_KEY),
        DIR(TYPE_DIR);

        private String icon;

        CatalogIcon(String icon) {
            this.icon = icon;
        }

        public String getIcon() {
            return icon;
        }
    }
}
