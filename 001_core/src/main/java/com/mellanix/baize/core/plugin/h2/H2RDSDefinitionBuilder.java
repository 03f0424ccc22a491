/*
 * Describes the table and database editing forms for H2 and turns tables read through the executor
 * into definition objects. tableDefinitionComponent assembles column fields, index fields, an
 * empty options list and extra fields that depend on column type. buildTableDefinition fetches a
 * table by node id and copies its name, options, indexes and columns into a TableDefinition.
 * buildDatabaseDefinition matches the last node-path segment against the listed databases.
 * mapTableColumnType rewrites column types in place to lower-case names.
 */
package com.mellanix.baize.core.plugin.h2;

import com.alibaba.fastjson.JSONObject;
import com.mellanix.baize.common.util.CollectionUtils;
import com.mellanix.baize.common.util.StringUtils;
import com.mellanix.baize.core.config4ui.Component;
import com.mellanix.baize.core.config4ui.ComponentBuilder;
import com.mellanix.baize.core.config4ui.ComponentType;
import com.mellanix.baize.core.config4ui.DropDownComponent;
import com.mellanix.baize.core.config4ui.InputType;
import com.mellanix.baize.core.config4ui.NodePath;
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

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class H2RDSDefinitionBuilder implements RDSDefinitionBuilder {

  private static final Logger log = LoggerFactory.getLogger(H2RDSDefinitionBuilder.class);


  private final H2ConnectExecutor h2ConnectExecutor;

  /**
   * Lower-case type names offered in the column Type drop-down; custom entries are enabled, so
   * this list does not limit the allowed types.
   */
  private static final List<String> H2_COLUMN_TYPES = Arrays.asList(
      "int", "integer", "bigint", "smallint", "tinyint", "decimal", "numeric", "double", "real", "float",
      "varchar", "char", "character", "text", "clob", "character varying", "binary", "varbinary",
      "blob", "date", "time", "timestamp", "datetime", "boolean", "bool", "uuid", "array", "json"
  );

  public H2RDSDefinitionBuilder(H2ConnectExecutor h2ConnectExecutor) {
    this.h2ConnectExecutor = h2ConnectExecutor;
  }


  @Override
  public TableDefinitionComponent tableDefinitionComponent() {
    return createTableDefinition();
  }

  @Override
  public TableDefinition buildTableDefinition(String tableNodeId) {
    // Returns null when the executor finds no table for the node id.
    Table table = h2ConnectExecutor.getTable(tableNodeId);
    if (table == null) {
      return null;
    }
    return convertTableDefinition(table);
  }

  /**
   * Public, so it also accepts a Table obtained elsewhere; options, indexes and columns are copied
   * into new containers rather than shared.
   */
  public TableDefinition convertTableDefinition(Table table) {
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
    // An empty options list means no database-level options are offered for editing.
    component.setOptionsDef(new ArrayList<>());
    return component;
  }

  @Override
  public DatabaseDefinition buildDatabaseDefinition(String databaseNodeId) {
    NodePath path = NodePath.fromString(databaseNodeId);
    // The last path segment is taken as the database name, e.g. segments [conn, PUBLIC] give
    // "PUBLIC"; a path with no segments makes get(-1) throw.
    String name = path.getPaths().get(path.getPaths().size() - 1);
    // Lists all databases on every call and takes the first one whose name matches exactly and
    // case-sensitively, or null if none does.
    Database database = h2ConnectExecutor.listDatabase().stream()
        .filter(db -> db.getName().equals(name))
        .findFirst()
        .orElse(null);
    if (database == null) {
      return null;
    }
    return new DatabaseDefinition(database);
  }


  private TableDefinitionComponent createTableDefinition() {
    TableDefinitionComponent tableDefinitionComponent = new TableDefinitionComponent();
    tableDefinitionComponent.setColumnDef(createColumnDef());
    tableDefinitionComponent.setIndexDef(createIndexDef());
    tableDefinitionComponent.setOptionsDef(createOptionsDef());
    tableDefinitionComponent.setColumnAdditionByType(createColumnAdditionByType());
    return tableDefinitionComponent;
  }

  private List<Component> createColumnDef() {
    List<Component> componentList = new ArrayList<>();
    componentList.add(ComponentBuilder.buildInputComponent(InputType.String, "Name", "name", "", "", "", null, 150));
    List<DropDownComponent.Item> typeItems = H2_COLUMN_TYPES.stream().map(DropDownComponent.Item::new).collect(Collectors.toList());
    DropDownComponent types = ComponentBuilder.buildDropDownComponent("Type", "type", "", "", "", null, typeItems);
    // Lets users type a type not in H2_COLUMN_TYPES.
    types.setEnableCustom(true);
    types.setWidth(100);
    componentList.add(types);

    componentList.add(ComponentBuilder.buildInputComponent(InputType.Number, "Length", "length", "", "", "", null, 80));
    componentList.add(ComponentBuilder.buildInputComponent(InputType.Number, "Decimals", "decimals", "", "", "", null, 80));

    Component notNullCheckBox = ComponentBuilder.buildCheckBoxComponent("Not Null", "notNull", "", "false", "", null, null, false);
    notNullCheckBox.setWidth(60);
    componentList.add(notNullCheckBox);

    // The KEY component is bound to the isKey property that parseColumnsFromTable fills from the
    // primary-key flag.
    Component isKey = ComponentBuilder.buildComponent(ComponentType.KEY, "IsKey", "isKey", 40, false, false);
    componentList.add(isKey);

    // Suggested defaults only; custom entry is enabled below so any literal can be typed.
    List<DropDownComponent.Item> defaultValues = Arrays.asList(
        new DropDownComponent.Item("Empty String"),
        new DropDownComponent.Item("NULL"),
        new DropDownComponent.Item("CURRENT_TIMESTAMP"),
        new DropDownComponent.Item("CURRENT_DATE"),
        new DropDownComponent.Item("CURRENT_TIME")
    );
    DropDownComponent dv = ComponentBuilder.buildDropDownComponent("Default Value", "defaultValue", "", "", "", null, null, defaultValues);
    dv.setEnableCustom(true);
    dv.setWidth(100);
    componentList.add(dv);

    componentList.add(ComponentBuilder.buildInputComponent(InputType.String, "Comment", "comment", "", "", "", null, 200));
    return componentList;
  }

  private List<Component> createIndexDef() {
    List<Component> indexComponents = new ArrayList<>();
    indexComponents.add(ComponentBuilder.buildInputComponent(InputType.String, "Name", "name", "", "", "", null, 150));
    indexComponents.add(ComponentBuilder.buildComponent(ComponentType.FIELDS, "Fields", "fields", 150, false, true));
    // Index types are limited to NORMAL and UNIQUE, with no custom entry enabled.
    List<DropDownComponent.Item> typeItems = Arrays.asList(
        new DropDownComponent.Item("NORMAL"),
        new DropDownComponent.Item("UNIQUE")
    );
    DropDownComponent indexType = ComponentBuilder.buildDropDownComponent("Index Type", "indexType", "", "", "", null, null, typeItems);
    indexType.setWidth(100);
    indexComponents.add(indexType);

    List<DropDownComponent.Item> indexMethods = Arrays.asList(
        new DropDownComponent.Item("BTREE"),
        new DropDownComponent.Item("HASH")
    );
    DropDownComponent indexMethod = ComponentBuilder.buildDropDownComponent("Index Method", "indexMethod", "", "", "", null, null, indexMethods);
    indexMethod.setWidth(100);
    indexComponents.add(indexMethod);

    indexComponents.add(ComponentBuilder.buildInputComponent(InputType.String, "Comment", "comment", "", "", "", null, 200));
    return indexComponents;
  }

  private List<Component> createOptionsDef() {
    // No table-level options are offered in the form, although parseOptionsFromTable still copies
    // any options read from a table.
    return new ArrayList<>();
  }

  /**
   * Keys are comma-joined upper-case type lists.
   * "INT,INTEGER,BIGINT,SMALLINT,TINYINT,DECIMAL,NUMERIC" maps to an auto-increment checkbox, and
   * "DATETIME,TIMESTAMP" maps to an on-update-current-timestamp checkbox.
   */
  private Map<String, List<Component>> createColumnAdditionByType() {
    Map<String, List<Component>> typeAdd = new HashMap<>();

    List<Component> numberSpec = new ArrayList<>();
    numberSpec.add(ComponentBuilder.buildCheckBoxComponent("Auto Increment", "autoIncrement", "", "", "", "", null, false));
    String numberTypes = String.join(",", Arrays.asList("INT", "INTEGER", "BIGINT", "SMALLINT", "TINYINT", "DECIMAL", "NUMERIC"));
    typeAdd.put(numberTypes, numberSpec);

    List<Component> timestampSpec = new ArrayList<>();
    timestampSpec.add(ComponentBuilder.buildCheckBoxComponent("On Update Current Timestamp", "onUpdateCurrentTimestamp", "", "", "", "", null, false));
    String timestampTypes = String.join(",", Arrays.asList("DATETIME", "TIMESTAMP"));
    typeAdd.put(timestampTypes, timestampSpec);

    return typeAdd;
  }

  private List<ColumnDefinition> parseColumnsFromTable(Table table) {
    // A table with no columns yields an empty list instead of a stream over nothing.
    if (CollectionUtils.isEmpty(table.getColumns())) {
      return CollectionUtils.emptyList();
    }
    return table.getColumns().stream()
        .map(column -> {
          ColumnDefinition colDef = new ColumnDefinition();
          colDef.setName(column.getName());
          colDef.setType(column.getType());
          colDef.setLength(column.getLength());
          colDef.setDecimals(column.getDecimals());
          colDef.setNotNull(column.getNotNull());
          colDef.setDefaultValue(column.getDefaultValue());
          colDef.setComment(column.getComment());
          // isKey is set only when the primary-key flag is known; otherwise ColumnDefinition keeps
          // its own default.
          if (column.getIsPrimaryKey() != null) {
            colDef.setIsKey(column.getIsPrimaryKey());
          }
          // Column options become a name-to-value JSON object, always set even when empty; a
          // repeated option name keeps the last value.
          JSONObject options = new JSONObject();
          if (CollectionUtils.isNotEmpty(column.getOptions())) {
            for (OptionSpec option : column.getOptions()) {
              options.put(option.getName(), option.getValue());
            }
          }
          colDef.setOptions(options);
          return colDef;
        })
        .collect(Collectors.toList());
  }

  private List<IndexDefinition> parseIndexesFromTable(Table table) {
    if (CollectionUtils.isEmpty(table.getIndexes())) {
      return CollectionUtils.emptyList();
    }
    return table.getIndexes().stream()
        .map(index -> {
          IndexDefinition indexDef = new IndexDefinition();
          indexDef.setName(index.getName());
          List<IndexField> fields = index.getFields();
          // The fields key is left out when there are no fields, while type, method and comment
          // are put whether or not they are null.
          if (CollectionUtils.isNotEmpty(fields)) {
            indexDef.put("fields", fields);
          }
          indexDef.put("indexType", index.getIndexType());
          indexDef.put("indexMethod", index.getIndexMethod());
          indexDef.put("comment", index.getComment());
          return indexDef;
        })
        .collect(Collectors.toList());
  }

  private JSONObject parseOptionsFromTable(Table table) {
    // Later options with the same name overwrite earlier ones.
    JSONObject optionsMap = new JSONObject();
    if (CollectionUtils.isNotEmpty(table.getOptions())) {
      for (OptionSpec option : table.getOptions()) {
        optionsMap.put(option.getName(), option.getValue());
      }
    }
    return optionsMap;
  }

  /**
   * Changes the definition's columns in place and does nothing when there are none.
   */
  public void mapTableColumnType(TableDefinition tableDefinition) {
    if (CollectionUtils.isEmpty(tableDefinition.getColumns())) {
      return;
    }

    tableDefinition.getColumns().forEach(column -> {
      column.setType(mapColumnType(column.getType()));
    });
  }

  private String mapColumnType(String type) {
    // A missing type is treated as character varying.
    if (type == null) {
      return "character varying";
    }
    // Any type ending in VARCHAR, ignoring case, becomes "character varying"; e.g. "VARCHAR" and
    // "NVARCHAR" both map to it, while "BIGINT" becomes "bigint" below.
    if (StringUtils.endsWithIgnoreCase(type, "VARCHAR")) {
      return "character varying";
    }
    // Other types are passed through in lower case
    return type.toLowerCase();
  }

}
