/*
 * Describes a MongoDB collection's editable definition to the UI and fills that definition from a
 * live collection. tableDefinitionComponent builds three lists of form components (column fields,
 * index fields and collection options), each pairing a label with the key its value is stored
 * under. buildTableDefinition loads a Table through the shared MongoConnectExecutor, copies its
 * name, schemas, type and comment, then flattens its columns, options and indexes into key-value
 * maps. The parse methods write under "type", "fields" and "comment", the same keys the form
 * components declare, so the two halves have to change together.
 */
package com.mellanix.baize.plugins.mongo;

import com.alibaba.fastjson.JSONObject;
import com.mellanix.baize.common.util.CollectionUtils;
import com.mellanix.baize.core.config4ui.Component;
import com.mellanix.baize.core.config4ui.ComponentBuilder;
import com.mellanix.baize.core.config4ui.ComponentType;
import com.mellanix.baize.core.config4ui.DropDownComponent;
import com.mellanix.baize.core.config4ui.InputType;
import com.mellanix.baize.core.entity.IndexField;
import com.mellanix.baize.core.entity.OptionSpec;
import com.mellanix.baize.core.entity.Table;
import com.mellanix.baize.core.jdbc.ColumnDefinition;
import com.mellanix.baize.core.jdbc.IndexDefinition;
import com.mellanix.baize.core.jdbc.RDSDefinitionBuilder;
import com.mellanix.baize.core.jdbc.TableDefinition;
import com.mellanix.baize.core.jdbc.TableDefinitionComponent;
import com.mellanix.baize.plugins.mongo.entity.MongoBsonType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

public class MongoDefinitionBuilder implements RDSDefinitionBuilder {

    /**
     * Used only by buildTableDefinition, to load the collection being described.
     */
    private MongoConnectExecutor mongoConnectExecutor;

    public MongoDefinitionBuilder(MongoConnectExecutor mongoConnectExecutor) {
        this.mongoConnectExecutor = mongoConnectExecutor;
    }

    /**
     * Builds a fresh component tree on each call, because tableDefinitionComponent caches nothing.
     * The column-type addition map stays empty, so no type adds extra inputs.
     */
    private TableDefinitionComponent createTableDefinition() {
        TableDefinitionComponent tableDefinitionComponent = new TableDefinitionComponent();
        tableDefinitionComponent.setIndexDef(createIndexDef());
        tableDefinitionComponent.setOptionsDef(createOptionsDef());
        tableDefinitionComponent.setColumnDef(createColumnDef());
        // Column types carry no extra inputs.
        tableDefinitionComponent.setColumnAdditionByType(new HashMap<>());
        return tableDefinitionComponent;
    }

    /**
     * The column form has a free-text name input 150 wide and a type drop-down. The drop-down
     * holds one item per MongoBsonType constant, labelled by getName, in declaration order.
     */
    private List<Component> createColumnDef() {
        List<Component> componentList = new ArrayList<>();
        componentList.add(
                ComponentBuilder.buildInputComponent(InputType.String, "Name", "name", "", "", "", null, 150));
        List<DropDownComponent.Item> items = new ArrayList<>();
        for (MongoBsonType value : MongoBsonType.values()) {
            items.add(new DropDownComponent.Item(value.getName()));
        }
        DropDownComponent types = ComponentBuilder.buildDropDownComponent("Type", "type", "", "", "", null, items);
        // Custom values are switched off, and the drop-down is set narrower (100) than the name
        // input.
        types.setEnableCustom(false);
        types.setWidth(100);
        componentList.add(types);
        return componentList;
    }

    /**
     * The index form lists its components in display order. The keys expireAfterSeconds, weights,
     * storageEngine, unique and background are spelled as MongoDB's own createIndex options.
     */
    private List<Component> createIndexDef() {
        List<Component> indexComponents = new ArrayList<>();
        indexComponents.add(
                ComponentBuilder.buildInputComponent(InputType.String, "Name", "name", "", "", "", null, 150));
        // The "fields" key is the one parseIndexesFromTable fills with the index's IndexField
        // list.
        indexComponents.add(ComponentBuilder.buildComponent(ComponentType.FIELDS, "Fields", "fields", 150, false,
                true));
        indexComponents.add(
                ComponentBuilder.buildInputComponent(InputType.String, "Comment", "comment", "", "", "", null, 200));
        indexComponents.add(
                ComponentBuilder.buildCheckBoxComponent("Unique", "unique", "", "", "", "", null, false));
        indexComponents.add(
                ComponentBuilder.buildCheckBoxComponent("Background", "background", "", "", "", "", null, false));
        indexComponents.add(
                ComponentBuilder.buildInputComponent(InputType.Number, "ExpireAfterSeconds", "expireAfterSeconds",
                        "", "", "", null, 200));
        indexComponents.add(
                ComponentBuilder.buildInputComponent(InputType.String, "Weights", "weights", "", "", "", null, 200));
        indexComponents.add(
                ComponentBuilder.buildInputComponent(InputType.String, "StorageEngine", "storageEngine", "", "", "",
                        null, 200));
        return indexComponents;
    }

    /**
     * The collection-options form. parseOptionsFromTable stores values by each OptionSpec's name,
     * so only options whose names equal these keys line up with a field.
     */
    private List<Component> createOptionsDef() {
        List<Component> options = new ArrayList<>();
        options.add(ComponentBuilder.buildCheckBoxComponent("AutoIndex", "autoIndex", "", "", "", "", null, false));
        options.add(ComponentBuilder.buildInputComponent(InputType.Number, "SizeInBytes", "sizeInBytes", "", "", "",
                null, false));
        options.add(ComponentBuilder.buildInputComponent(InputType.Number, "Max Documents", "maxDocuments", "", "", "",
                null, false));
        options.add(ComponentBuilder.buildCheckBoxComponent("Capped", "capped", "", "", "", "", null, false));
        options.add(ComponentBuilder.buildInputComponent(InputType.String, "Storage Engine Options",
                "storageEngineOptions", "", "", "", null, false));
        options.add(ComponentBuilder.buildInputComponent(InputType.String, "Index Storage Engine Options",
                "indexStorageEngine", "", "", "", null, false));
        return options;
    }

    @Override
    public TableDefinitionComponent tableDefinitionComponent() {
        return createTableDefinition();
    }

    @Override
    public TableDefinition buildTableDefinition(String tableNodeId) {
        // The node id is resolved by the executor. The Table it returns supplies every value
        // copied below.
        Table table = mongoConnectExecutor.getTable(tableNodeId);
        TableDefinition tableDefinition = new TableDefinition();
        tableDefinition.setName(table.getName());
        tableDefinition.setSchemas(table.getSchemas());
        tableDefinition.setType(table.getType());
        tableDefinition.setComment(table.getComment());
        tableDefinition.setColumns(parseColumnsFromTable(table));
        tableDefinition.setOptions(parseOptionsFromTable(table));
        tableDefinition.setIndexes(parseIndexesFromTable(table));
        return tableDefinition;
    }

    /**
     * Each column becomes a ColumnDefinition with its name and its type stored under "type", the
     * key the type drop-down writes. If the table has no columns, an empty list is returned rather
     * than null.
     */
    private List<ColumnDefinition> parseColumnsFromTable(Table table) {
        if (CollectionUtils.isEmpty(table.getColumns())) {
            return CollectionUtils.emptyList();
        }
        return table.getColumns().stream().map(column -> {
            ColumnDefinition colDef = new ColumnDefinition();
            colDef.setName(column.getName());
            colDef.put("type", column.getType());
            return colDef;
        }).collect(Collectors.toList());
    }

    /**
     * Each index becomes one flat map holding its name, "fields" (put only when the list is
     * non-empty, so the key is absent rather than empty), "comment" (always put, even when null)
     * and then every option by name. Options go in last, so an option named "fields" or "comment"
     * replaces those entries. A repeated option name keeps its last value.
     */
    private List<IndexDefinition> parseIndexesFromTable(Table table) {
        if (CollectionUtils.isEmpty(table.getIndexes())) {
            return CollectionUtils.emptyList();
        }
        return table.getIndexes().stream().map(index -> {
            IndexDefinition indexDef = new IndexDefinition();
            indexDef.setName(index.getName());
            List<IndexField> fields = index.getFields();
            if (CollectionUtils.isNotEmpty(fields)) {
                indexDef.put("fields", fields);
            }
            indexDef.put("comment", index.getComment());
            List<OptionSpec> options = index.getOptions();
            if (CollectionUtils.isNotEmpty(options)) {
                for (OptionSpec option : options) {
                    indexDef.put(option.getName(), option.getValue());
                }
            }
            return indexDef;
        }).collect(Collectors.toList());
    }

    /**
     * Table options are stored in a JSONObject keyed by option name; a repeated name keeps its
     * last value. This is the options object that MongoSqlHandler.createTableDDL prints into
     * createCollection.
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
