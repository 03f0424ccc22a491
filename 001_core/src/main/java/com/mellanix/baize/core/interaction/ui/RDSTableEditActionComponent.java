/*
 * Serves table-editing requests by handing work to the connect executor's definition builder and
 * SQL handler. Definitions are loaded or validated there, and incoming JSON definitions are parsed
 * and turned into create or alter DDL. When a definition is loaded, each column and index is
 * stamped with its current name as its original name, so an edited copy still carries the name it
 * had when loaded.
 */
package com.mellanix.baize.core.interaction.ui;

import com.alibaba.fastjson.JSONObject;
import com.mellanix.baize.common.util.AssertUtils;
import com.mellanix.baize.common.util.CollectionUtils;
import com.mellanix.baize.core.jdbc.DefinitionComponentValidator;
import com.mellanix.baize.core.jdbc.SqlResult;
import com.mellanix.baize.core.jdbc.TableDefinition;
import com.mellanix.baize.core.jdbc.TableDefinitionComponent;
import com.mellanix.baize.core.plugin.RDSConnectExecutor;

/**
 * @description: sql action handler
 */
public class RDSTableEditActionComponent extends RDSTableDetailActionComponent {

    /**
     * Created once in the constructor and reused by every rdsDefinition call.
     */
    private DefinitionComponentValidator definitionComponentValidator;

    public RDSTableEditActionComponent(RDSConnectExecutor connectExecutor) {
        super(connectExecutor);
        this.definitionComponentValidator = new DefinitionComponentValidator();
    }

    /**
     * The param argument is not read; the component comes entirely from the executor's definition
     * builder and is validated before the caller receives it.
     */
    public TableDefinitionComponent rdsDefinition(JSONObject param) {
        TableDefinitionComponent definitionComponent = connectExecutor.getDefinitionBuilder().tableDefinitionComponent();
        definitionComponentValidator.validate(definitionComponent);
        return definitionComponent;
    }

    /**
     * Returns null when the builder finds no definition for the given tableNodeId, which is why
     * the name copying is guarded.
     */
    public TableDefinition tableDefinition(JSONObject param) {
        String tableNodeId = param.getString("tableNodeId");
        TableDefinition tableDefinition = connectExecutor.getDefinitionBuilder().buildTableDefinition(tableNodeId);
        if (tableDefinition != null) {
            // Null or empty index and column lists are skipped by isNotEmpty, so each list is
            // handled on its own.
            if (CollectionUtils.isNotEmpty(tableDefinition.getIndexes())) {
                tableDefinition.getIndexes().forEach(index -> index.setOriginalName(index.getName()));
            }
            if (CollectionUtils.isNotEmpty(tableDefinition.getColumns())) {
                tableDefinition.getColumns().forEach(column -> column.setOriginalName(column.getName()));
            }
        }
        return tableDefinition;
    }


    public SqlResult createTableDDL(JSONObject param) {
        // Fastjson maps the nested "tableDefinition" object; a missing key yields null, which the
        // assertion then rejects.
        TableDefinition tableDefinition = param.getObject("tableDefinition", TableDefinition.class);
        AssertUtils.notNull(tableDefinition, "tableDefinition");
        return connectExecutor.getSqlHandler().createTableDDL(tableDefinition);
    }

    public SqlResult alterTableDDL(JSONObject param) {
        TableDefinition tableDefinition = param.getObject("tableDefinition", TableDefinition.class);
        // Both the edited definition and the definition it was edited from must be present before
        // the alter DDL is generated.
        TableDefinition oldTableDefinition = param.getObject("oldTableDefinition", TableDefinition.class);
        AssertUtils.notNull(tableDefinition, "tableDefinition");
        AssertUtils.notNull(oldTableDefinition, "oldTableDefinition");
        return connectExecutor.getSqlHandler().alterTableDDL(tableDefinition, oldTableDefinition);
    }


}
