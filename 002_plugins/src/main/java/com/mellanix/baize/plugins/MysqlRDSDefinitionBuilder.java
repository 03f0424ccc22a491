/*
 * Describes the form fields of a MySQL table and database editor and fills those fields from live
 * metadata. The component methods build the column grid, per-type extra column fields, the index
 * grid and table options. Character sets and collations come from collationCharsetMap, and engines
 * come from supportEngineType. The build methods read a table or database through the connect
 * executor. They convert it into definition objects keyed by the same field names the components
 * declare, such as type, notNull, isKey and indexType, so the editor can show current values in
 * the matching fields.
 */
package com.mellanix.baize.plugins;

import com.alibaba.fastjson.JSONObject;
import com.mellanix.baize.common.util.CollectionUtils;
import com.mellanix.baize.core.config4ui.Component;
import com.mellanix.baize.core.config4ui.ComponentBuilder;
import com.mellanix.baize.core.config4ui.ComponentType;
import com.mellanix.baize.core.config4ui.DropDownComponent;
import com.mellanix.baize.core.config4ui.InputType;
import com.mellanix.baize.core.config4ui.NodePath;
import com.mellanix.baize.core.entity.ColumnTypeDef;
import com.mellanix.baize.core.entity.Database;
import com.mellanix.baize.core.entity.IndexField;
import com.mellanix.baize.core.entity.OptionSpec;
import com.mellanix.baize.core.entity.Table;
import com.mellanix.baize.core.jdbc.ColumnDefinition;
import com.mellanix.baize.core.jdbc.DatabaseDefinition;
import com.mellanix.baize.core.jdbc.DatabaseDefinitionComponent;
import com.mellanix.baize.core.jdbc.IndexDefinition;
import com.mellanix.baize.core.jdbc.RDSDefinitionBuilder;
import com.mellanix.baize.core.jdbc.TableDefinition;
import com.mellanix.baize.core.jdbc.TableDefinitionComponent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class MysqlRDSDefinitionBuilder implements RDSDefinitionBuilder {

    /**
     * Keys feed the collation dropdowns and values feed the character set dropdowns, so several
     * keys may share one value.
     */
    private final Map<String, String> collationCharsetMap;
    private final MysqlConnectExecutor mysqlConnectExecutor;
    /**
     * Engine names offered in the Engine table option, in the order given.
     */
    private List<String> supportEngineType;

    /**
     * The map and list are stored by reference, not copied, so later changes to them appear in
     * components built afterward.
     */
    public MysqlRDSDefinitionBuilder(Map<String, String> collationCharsetMap,
                                     MysqlConnectExecutor mysqlConnectExecutor,
                                     List<String> supportEngineType) {
        this.collationCharsetMap = collationCharsetMap;
        this.mysqlConnectExecutor = mysqlConnectExecutor;
        this.supportEngineType = supportEngineType;
    }

    /**
     * Builds a new component tree on every call. Column fields run name, type, length, decimals,
     * not null, key, default value and comment, followed by the index grid, table options and
     * type-specific extras.
     */
    private TableDefinitionComponent createTableDefinition() {
        TableDefinitionComponent tableDefinitionComponent = new TableDefinitionComponent();
        List<Component> componentList = new ArrayList<>();
        componentList.add(ComponentBuilder.buildInputComponent(InputType.String, "Name",
                "name", "", "", "", null, 150));

        List<DropDownComponent.Item> items = new ArrayList<>();
        // Type choices come from MysqlConstant.COL_TYPE_DEFS, the same list MysqlJdbcConnection
        // returns for column types. Custom entry is enabled so types outside the list can still be
        // typed.
        for (ColumnTypeDef colTypeDef : MysqlConstant.COL_TYPE_DEFS) {
            items.add(new DropDownComponent.Item(colTypeDef.getType()));
        }
        DropDownComponent types = ComponentBuilder.buildDropDownComponent("Type",
                "type", "", "", "", null, items);
        types.setEnableCustom(true);
        types.setWidth(100);
        componentList.add(types);
        componentList.add(ComponentBuilder.buildInputComponent(InputType.Number, "Length",
                "length", "", "", "", null, 80));
        componentList.add(ComponentBuilder.buildInputComponent(InputType.Number, "Decimals",
                "decimals", "", "", "", null, 80));

        Component notNullCheckBox = ComponentBuilder.buildCheckBoxComponent("Not Null", "notNull"
                , "", "false", "", null, null, false);
        notNullCheckBox.setWidth(60);
        componentList.add(notNullCheckBox);
        Component isKey = ComponentBuilder.buildComponent(
                ComponentType.KEY, "IsKey",
                "isKey", 40, false, false);
        componentList.add(isKey);

        // Offers common literals and time functions, with custom entry enabled so any other
        // default expression can be entered.
        List<DropDownComponent.Item> defaultValues = new ArrayList<>();
        defaultValues.add(new DropDownComponent.Item("Empty String"));
        defaultValues.add(new DropDownComponent.Item("NULL"));
        defaultValues.add(new DropDownComponent.Item("NOW()"));
        defaultValues.add(new DropDownComponent.Item("CURDATE()"));
        defaultValues.add(new DropDownComponent.Item("CURTIME()"));
        defaultValues.add(new DropDownComponent.Item("DATE()"));
        DropDownComponent dv = ComponentBuilder.buildDropDownComponent("Default Value"
                , "defaultValue", "", "", "", null, null, defaultValues);
        dv.setEnableCustom(true);
        dv.setWidth(100);
        componentList.add(dv);

        componentList.add(ComponentBuilder.buildInputComponent(InputType.String, "Comment",
                "comment", "", "", "", null, 200));

        tableDefinitionComponent.setColumnDef(componentList);

        // The index, option and per-type definitions are rebuilt from the current map and engine
        // list on each call.
        tableDefinitionComponent.setIndexDef(createIndexDef());

        tableDefinitionComponent.setOptionsDef(createOptionsDef());

        tableDefinitionComponent.setColumnAdditionByType(createColumnAdditionByType());

        return tableDefinitionComponent;
    }

    /**
     * Keys are comma-joined type names, e.g. "datetime,timestamp", so a single type such as int is
     * not itself a key. A reader must split each key on commas to find the extra fields for a
     * column's type.
     */
    private Map<String, List<Component>> createColumnAdditionByType() {
        Map<String, List<Component>> typeAdd = new HashMap<>();
        List<Component> numberSpec = new ArrayList<>();
        // Numeric types get auto increment, unsigned and zerofill checkboxes.
        numberSpec.add(ComponentBuilder.buildCheckBoxComponent("Auto Increment"
                , "autoIncrement", "", "", "",
                "", null, false));
        numberSpec.add(ComponentBuilder.buildCheckBoxComponent("Unsigned"
                , "unsigned", "", "", "",
                "", null, false));
        numberSpec.add(ComponentBuilder.buildCheckBoxComponent("Zerofill"
                , "zerofill", "", "", "",
                "", null, false));
        String numberTypes = String.join(",",
                Arrays.asList("tinyint", "smallint", "mediumint", "int"
                        , "bigint", "float", "double", "decimal", "numeric"));
        typeAdd.put(numberTypes, numberSpec);

        List<Component> timeStampSpec = new ArrayList<>();
        timeStampSpec.add(ComponentBuilder.buildCheckBoxComponent("On Update Current Timestamp"
                , "onUpdateCurrentTimestamp", "", "", "",
                "", null, false));
        String timesTypes = String.join(",",
                Arrays.asList( "datetime", "timestamp"));
        typeAdd.put(timesTypes, timeStampSpec);

        List<Component> textSpec = new ArrayList<>();
        // Text types and enum/set use character set and collation dropdowns built from the same
        // map.
        textSpec.add(ComponentBuilder.buildDropDownComponent("CharacterSet",
                "characterSet",
                "", "", "",
                "", null, getCharsetDropdownItem()));
        textSpec.add(ComponentBuilder.buildDropDownComponent("Collation",
                "collation",
                "", "", "",
                "", null, getCollationDropdownItem()));
        String textTypes = String.join(",",
                Arrays.asList("char", "varchar", "text", "tinytext"
                        , "mediumtext", "longtext"));
        typeAdd.put(textTypes, textSpec);

        List<Component> arraySpec = new ArrayList<>();
        // Only enum and set also take a value list input.
        arraySpec.add(ComponentBuilder.buildInputComponent(InputType.String
                , "Value List", "valueList", "", "", "", "", null, false));
        arraySpec.add(ComponentBuilder.buildDropDownComponent("CharacterSet",
                "characterSet",
                "", "", "",
                "", null, getCharsetDropdownItem()));
        arraySpec.add(ComponentBuilder.buildDropDownComponent("Collation",
                "collation",
                "", "", "",
                "", null, getCollationDropdownItem()));
        String arrayTypes = String.join(",",
                Arrays.asList("enum", "set"));
        typeAdd.put(arrayTypes, arraySpec);
        return typeAdd;
    }

    /**
     * Option keys are uppercase names: ENGINE, AUTO_INCREMENT, DEFAULT_CHARSET and COLLATION.
     * parseOptionsFromTable keys options by OptionSpec name, so loaded values land in these fields
     * only when the table's options use the same names.
     */
    private List<Component> createOptionsDef() {
        List<Component> options = new ArrayList<>();
        List<DropDownComponent.Item> engineItems = new ArrayList<>();
        for (String engine : supportEngineType) {
            engineItems.add(new DropDownComponent.Item(engine));
        }
        DropDownComponent engineDropDown = ComponentBuilder.buildDropDownComponent("Engine",
                "ENGINE",
                "", "", "",
                null, null, engineItems);
        options.add(engineDropDown);

        options.add(ComponentBuilder.buildInputComponent(InputType.Number,
                "Auto Increment", "AUTO_INCREMENT", "", "", "", null, false));

        options.add(ComponentBuilder.buildDropDownComponent("Default Character Set",
                "DEFAULT_CHARSET",
                "", "", "",
                null, getCharsetDropdownItem()));
        options.add(ComponentBuilder.buildDropDownComponent("Default Collation",
                "COLLATION",
                "", "", "",
                null, getCollationDropdownItem()));
        return options;
    }

    private List<DropDownComponent.Item> getCollationDropdownItem() {
        // Names are sorted alphabetically, so the dropdown order does not depend on the map's
        // iteration order.
        return collationCharsetMap.keySet().stream().distinct().sorted().map(DropDownComponent.Item::new)
                .collect(Collectors.toList());
    }
    private List<DropDownComponent.Item> getCharsetDropdownItem() {
        // Many collations share one character set, so distinct collapses repeats before sorting;
        // for example, values utf8mb4, utf8mb4, latin1 give latin1, utf8mb4.
        return collationCharsetMap.values().stream().distinct().sorted().map(DropDownComponent.Item::new)
                .collect(Collectors.toList());
    }


    /**
     * Index fields are name, the fields picker, index type, index method and comment. These keys
     * match those written by parseIndexesFromTable.
     */
    private List<Component> createIndexDef() {
        List<Component> indexComponents = new ArrayList<>();
        indexComponents.add(ComponentBuilder.buildInputComponent(InputType.String,
                "Name", "name", "", "", "", null, 150));

        indexComponents.add(ComponentBuilder.buildComponent(
                ComponentType.FIELDS, "Fields",
                "fields", 150, false, true));

        List<DropDownComponent.Item> typeItems = new ArrayList<>();
        typeItems.add(new DropDownComponent.Item("FULLTEXT"));
        typeItems.add(new DropDownComponent.Item("NORMAL"));
        typeItems.add(new DropDownComponent.Item("UNIQUE"));
        typeItems.add(new DropDownComponent.Item("SPATIAL"));

        DropDownComponent indexType = ComponentBuilder.buildDropDownComponent("Index Type",
                "indexType",
                "", "", "",
                null, null, typeItems);
        indexType.setWidth(100);
        indexComponents.add(indexType);

        List<DropDownComponent.Item> indexMethods = new ArrayList<>();
        indexMethods.add(new DropDownComponent.Item("BTREE"));
        indexMethods.add(new DropDownComponent.Item("HASH"));

        DropDownComponent indexMethod = ComponentBuilder.buildDropDownComponent("Index Method",
                "indexMethod",
                "", "", "",
                null, null, indexMethods);
        indexMethod.setWidth(100);
        indexComponents.add(indexMethod);

        indexComponents.add(ComponentBuilder.buildInputComponent(InputType.String, "Comment",
                "comment", "", "", "", null, 200));


        return indexComponents;
    }

    @Override
    public TableDefinitionComponent tableDefinitionComponent() {
        return createTableDefinition();
    }

    @Override
    public TableDefinition buildTableDefinition(String tableNodeId) {
        // Loads the table by node id through the executor. Name, schemas, type and comment are
        // copied directly, while options, indexes and columns are converted into keyed maps the
        // editor reads.
        Table table = mysqlConnectExecutor.getTable(tableNodeId);
        TableDefinition tableDefinition = new TableDefinition();
        tableDefinition.setName(table.getName());
        tableDefinition.setSchemas(table.getSchemas());
        tableDefinition.setType(table.getType());
        tableDefinition.setComment(table.getComment());
        tableDefinition.setOptions(parseOptionsFromTable(table));
        tableDefinition.setIndexes(parseIndexesFromTable(table));
        tableDefinition.setColumns(parseColumnsFromTable(table));
        return tableDefinition;
    }

    @Override
    public DatabaseDefinitionComponent databaseDefinitionComponent() {
        DatabaseDefinitionComponent component = new DatabaseDefinitionComponent();
        // Database options are character set and collation dropdowns under the keys
        // defaultCharacterSetName and defaultCollationName. They draw on the same map as the table
        // options.
        component.setOptionsDef(Arrays.asList(ComponentBuilder.buildDropDownComponent("CharacterSet",
                        "defaultCharacterSetName",
                        "", "", "",
                        "", null, getCharsetDropdownItem())
                , ComponentBuilder.buildDropDownComponent("Collation",
                        "defaultCollationName",
                        "", "", "",
                        "", null, getCollationDropdownItem())
        ));
        return component;
    }

    @Override
    public DatabaseDefinition buildDatabaseDefinition(String databaseNodeId) {
        NodePath path = NodePath.fromString(databaseNodeId);
        // The database name is the last node path segment. For a path ending in shop, every listed
        // database is scanned for the name shop, and null is returned when none matches.
        String name = path.getPaths().get(path.getPaths().size() - 1);
        Database database = mysqlConnectExecutor.listDatabase().stream()
                .filter(db -> db.getName().equals(name)).findFirst().orElse(null);
        if (database == null) {
            return null;
        }
        return new DatabaseDefinition(database);
    }

    private List<ColumnDefinition> parseColumnsFromTable(Table table) {
        if (CollectionUtils.isEmpty(table.getColumns())) {
            return CollectionUtils.emptyList();
        }
        // Each column becomes a map keyed by the column grid field names, with isKey carrying the
        // primary-key flag. Column options are flattened into a nested options object by name,
        // where a later option with the same name overwrites an earlier one.
        return table.getColumns().stream().map(column -> {
            ColumnDefinition colDef = new ColumnDefinition();
            colDef.setName(column.getName());
            colDef.put("type", column.getType());
            colDef.put("length", column.getLength());
            colDef.put("decimals", column.getDecimals());
            colDef.put("notNull", column.getNotNull());
            colDef.put("defaultValue", column.getDefaultValue());
            colDef.put("comment", column.getComment());
            colDef.put("isKey", column.getIsPrimaryKey());
            JSONObject options = new JSONObject();
            if (CollectionUtils.isNotEmpty(column.getOptions())) {
                for (OptionSpec option : column.getOptions()) {
                    options.put(option.getName(), option.getValue());
                }
            }
            colDef.put("options", options);

            return colDef;
        }).collect(Collectors.toList());
    }

    private List<IndexDefinition> parseIndexesFromTable(Table table) {
        if (CollectionUtils.isEmpty(table.getIndexes())) {
            return CollectionUtils.emptyList();
        }
        return table.getIndexes().stream().map(index -> {
            IndexDefinition indexDef = new IndexDefinition();
            indexDef.setName(index.getName());
            List<IndexField> fields = index.getFields();
            // The fields key is written only when the index has fields, while indexType,
            // indexMethod and comment are always written.
            if (CollectionUtils.isNotEmpty(fields)) {
                indexDef.put("fields", fields);
            }
            indexDef.put("indexType", index.getIndexType());
            indexDef.put("indexMethod", index.getIndexMethod());
            indexDef.put("comment", index.getComment());

            return indexDef;
        }).collect(Collectors.toList());

    }

    /**
     * Copies each table option into a name-to-value object; when names repeat, the last value
     * wins.
     */
    private JSONObject parseOptionsFromTable(Table table) {
        JSONObject optionsMap = new JSONObject();
        List<OptionSpec> options = table.getOptions();
        for (OptionSpec option : options) {
            optionsMap.put(option.getName(), option.getValue());
        }
        return optionsMap;
    }


}
