/*
 * Turns catalog-tree actions into UI responses built by ActionResponseFactory. Each action is
 * chosen by the node's type string ("table", "database" or "datasource"), and any other type falls
 * back to the ActionHandler base method. The executor given at construction supplies the data
 * source id, table metadata and the SQL handler that writes drop statements. Most handlers rebuild
 * the node's schema path by splitting its "database" prop on dots. The executor is the only state
 * the class keeps.
 */
package com.mellanix.baize.core.jdbc;

import com.mellanix.baize.common.util.CollectionUtils;
import com.mellanix.baize.common.util.IdUtils;
import com.mellanix.baize.common.util.StringUtils;
import com.mellanix.baize.core.config4ui.CatalogNode;
import com.mellanix.baize.core.entity.DataSource;
import com.mellanix.baize.core.entity.Database;
import com.mellanix.baize.core.entity.Table;
import com.mellanix.baize.core.entity.TableType;
import com.mellanix.baize.core.interaction.ActionEvent;
import com.mellanix.baize.core.interaction.ActionHandler;
import com.mellanix.baize.core.interaction.ActionResponse;
import com.mellanix.baize.core.interaction.ActionResponseFactory;
import com.mellanix.baize.core.interaction.DatabaseEditModalData;
import com.mellanix.baize.core.interaction.DatasourceTabData;
import com.mellanix.baize.core.interaction.OpenQueryData;
import com.mellanix.baize.core.interaction.OpenTableEditTabData;
import com.mellanix.baize.core.interaction.UITemplate;
import com.mellanix.baize.core.plugin.RDSConnectExecutor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

public class RDSActionHandler extends ActionHandler {

    /**
     * Set once in the constructor and read by every handler; a null executor fails on first use.
     */
    private RDSConnectExecutor jdbcConnectExecutor;

    public RDSActionHandler(RDSConnectExecutor jdbcConnectExecutor) {
        this.jdbcConnectExecutor = jdbcConnectExecutor;
    }

    @Override
    public ActionResponse handleClick(ActionEvent<CatalogNode> actionEvent) {
        CatalogNode node = actionEvent.getData();
        DataSource dataSource = jdbcConnectExecutor.getDataSource();
        String databases = (String) node.getProps().get("database");
        List<String> schemas = new ArrayList<>();
        if (StringUtils.isNotBlank(databases)) schemas.addAll(Arrays.asList(databases.split("\\.")));
        if (Objects.equals(actionEvent.getData().getType(), "table")) {
            // The tab key joins the template and the node id with an underscore, so clicking the
            // same node always yields the same key.
            return ActionResponseFactory.showDetailInTab(String.format("%s_%s",
                    UITemplate.tableDetail, node.getId()), node.getName(),
                    dataSource.getId(), node.getId(),
                    UITemplate.tableDetail, true);
        }
        else if (Objects.equals(actionEvent.getData().getType(), "datasource")) {
            return ActionResponseFactory.showDetailInTab(String.format("%s_%s",
                    UITemplate.datasourceDetail, node.getId()), node.getName(),
                    dataSource.getId(), node.getId(),
                    UITemplate.datasourceDetail, true);
        }
        else if (Objects.equals(actionEvent.getData().getType(), "database")) {
            return ActionResponseFactory.showDetailInTab(String.format("%s_%s",
                    UITemplate.databaseDetail, node.getId()), node.getName(),
                    dataSource.getId(), node.getId(),
                    UITemplate.databaseDetail, true);
        }
        // Types other than table, datasource and database, including a null type, go to the base
        // class.
        return super.handleClick(actionEvent);
    }

    @Override
    public ActionResponse handleEdit(ActionEvent<CatalogNode> actionEvent) {
        // Tables open in an alter-mode edit tab, and databases open the edit modal.
        if (Objects.equals(actionEvent.getData().getType(), "table")) {
            return handleEditTable(actionEvent);
        }
        if (Objects.equals(actionEvent.getData().getType(), "database")) {
            return handleEditDatabase(actionEvent);
        }
        return super.handleEdit(actionEvent);
    }

    @Override
    public ActionResponse handleCreate(ActionEvent<CatalogNode> actionEvent) {
        // Both datasource and database nodes open a create-table tab; a datasource node usually
        // has no "database" prop, so its schema path comes out empty.
        if (Objects.equals(actionEvent.getData().getType(), "datasource")
            || Objects.equals(actionEvent.getData().getType(), "database")) {
            return handleCreateTable(actionEvent);
        }
        return super.handleCreate(actionEvent);
    }

    @Override
    public ActionResponse<OpenQueryData> handleCreateQuery(ActionEvent<CatalogNode> actionEvent) {
        CatalogNode node = actionEvent.getData();
        DataSource dataSource = jdbcConnectExecutor.getDataSource();
        // A query on a datasource node is named after the data source and opens with no schema
        // path.
        if (Objects.equals(node.getType(), "datasource")) {
            return ActionResponseFactory.createNewQuery(dataSource.getName(), dataSource.getId(), Collections.emptyList());
        }
        String databases = (String) node.getProps().get("database");
        List<String> schemas = new ArrayList<>();
        // The prop must be a String or the cast throws. A value like "sales.public" splits into
        // ["sales", "public"], while a blank or absent value leaves the list empty.
        if (StringUtils.isNotBlank(databases)) schemas.addAll(Arrays.asList(databases.split("\\.")));
        // The query tab takes the node's name, unlike the datasource case, which uses the data
        // source's name.
        return ActionResponseFactory.createNewQuery(node.getName(), dataSource.getId(), schemas);
    }

    protected ActionResponse<OpenTableEditTabData> handleEditTable(ActionEvent<CatalogNode> actionEvent) {
        CatalogNode tableNode = actionEvent.getData();
        DataSource dataSource = jdbcConnectExecutor.getDataSource();
        String databases = (String) tableNode.getProps().get("database");
        List<String> schemas = new ArrayList<>();
        if (StringUtils.isNotBlank(databases)) schemas.addAll(Arrays.asList(databases.split("\\.")));
        // The looked-up table's type is dereferenced, so getTable must return a non-null table for
        // this node id.
        Table table = jdbcConnectExecutor.getTable(tableNode.getId());
        return ActionResponseFactory.buildEditTableTab(
                dataSource.getId(), schemas,
                tableNode.getId(),
                "TableEdit_" + tableNode.getId(), tableNode.getName(),
                table.getType(),
                OpenTableEditTabData.TableEditMode.alter);
    }

    public ActionResponse<OpenTableEditTabData> handleCreateTable(ActionEvent<CatalogNode> actionEvent) {
        CatalogNode tableNode = actionEvent.getData();
        DataSource dataSource = jdbcConnectExecutor.getDataSource();
        String databases = (String) tableNode.getProps().get("database");
        List<String> schemas = new ArrayList<>();
        if (StringUtils.isNotBlank(databases)) schemas.addAll(Arrays.asList(databases.split("\\.")));
        // Create mode has no existing table id, so null is passed. A fresh UUID keys the tab, so
        // each create action gets its own tab, with the placeholder name "UnnamedTable" and the
        // plain table type.
        return ActionResponseFactory.buildEditTableTab(
                dataSource.getId(), schemas,
                null,
                IdUtils.generateUuid(), "UnnamedTable",
                TableType.table,
                OpenTableEditTabData.TableEditMode.create);
    }

    @Override
    public ActionResponse handleOpen(ActionEvent<CatalogNode> actionEvent) {
        if (Objects.equals(actionEvent.getData().getType(), "table")) {
           return handleOpenTable(actionEvent);
        }
        return super.handleOpen(actionEvent);
    }

    @Override
    public ActionResponse handleDelete(ActionEvent<CatalogNode> actionEvent) {
        if (Objects.equals(actionEvent.getData().getType(), "table")) {
            CatalogNode tableNode = actionEvent.getData();
            DataSource dataSource = jdbcConnectExecutor.getDataSource();
            String databases = (String) tableNode.getProps().get("database");
            // The path is the database segments; the source's SqlHandler writes the drop statement
            // and the session opens on that path.
            List<String> paths = new ArrayList<>();
            if (StringUtils.isNotBlank(databases)) paths.addAll(Arrays.asList(databases.split("\\.")));
            // Builds the confirmation modal from the generated drop SQL. The same path list is
            // passed as the session path, and "table" marks the object kind.
            return ActionResponseFactory.sqlExecuteModalData(UITemplate.sqlBaseDeleteModal,
                    dataSource.getId(), "",
                    tableNode.getName(),
                    jdbcConnectExecutor.getSqlHandler().dropTableDDL(paths, tableNode.getName()).getSql(),
                    paths, "table", true);
        }
        // Database deletion builds a Database from the node name only; no id or path from the node
        // goes into the SQL.
        if (Objects.equals(actionEvent.getData().getType(), "database")) {
            CatalogNode dbNode = actionEvent.getData();
            DataSource dataSource = jdbcConnectExecutor.getDataSource();
            String name = dbNode.getName();
            // The source's SqlHandler writes the drop statement from the node name; the path list
            // is empty.
            return ActionResponseFactory.sqlExecuteModalData(UITemplate.sqlBaseDeleteModal,
                    dataSource.getId(), "",
                    name,
                    jdbcConnectExecutor.getSqlHandler().deleteDatabaseSql(new DatabaseDefinition(new Database(name))).getSql(),
                    CollectionUtils.emptyList(), "database", true);
        }
        return super.handleDelete(actionEvent);
    }

    @Override
    public ActionResponse handleOpenNewTab(ActionEvent<CatalogNode> actionEvent) {
        // Only tables can open in a new tab; other types defer to the base class.
        if (Objects.equals(actionEvent.getData().getType(), "table")) {
            return handleOpenNewTable(actionEvent);
        }
        return super.handleOpenNewTab(actionEvent);
    }

    protected ActionResponse<DatasourceTabData> handleOpenTable(ActionEvent<CatalogNode> actionEvent) {
        CatalogNode tableNode = actionEvent.getData();
        DataSource dataSource = jdbcConnectExecutor.getDataSource();
        String databases = (String) tableNode.getProps().get("database");
        List<String> schemas = new ArrayList<>();
        if (StringUtils.isNotBlank(databases)) schemas.addAll(Arrays.asList(databases.split("\\.")));
        // The node id serves as both the tab key and the table id, so opening the same table again
        // gives the same key.
        return ActionResponseFactory.buildTableViewTab(
                tableNode.getId(), tableNode.getName(),
                dataSource.getId(),
                tableNode.getId());
    }

    protected ActionResponse<DatasourceTabData> handleOpenNewTable(ActionEvent<CatalogNode> actionEvent) {
        CatalogNode tableNode = actionEvent.getData();
        DataSource dataSource = jdbcConnectExecutor.getDataSource();
        // A fresh UUID keys the tab, so every call gives a distinct key even for the same table,
        // unlike handleOpenTable.
        return ActionResponseFactory.buildTableViewTab(
                IdUtils.generateUuid(), tableNode.getName(),
                dataSource.getId(),
                tableNode.getId());
    }

    @Override
    public ActionResponse handle(ActionEvent<CatalogNode> actionEvent) {
        // Event names are checked before node types, so "createTable" reaches handleCreateTable
        // for any node type, unlike handleCreate, which accepts only datasource and database
        // nodes.
        if (Objects.equals(actionEvent.getEvent(), "createTable")) {
            return this.handleCreateTable(actionEvent);
        } else if (Objects.equals(actionEvent.getEvent(), "createDatabase")) {
            return this.handleCreateDatabase(actionEvent);
        }
        return super.handle(actionEvent);
    }

    protected ActionResponse<DatabaseEditModalData> handleCreateDatabase(ActionEvent<CatalogNode> actionEvent) {
        DataSource dataSource = jdbcConnectExecutor.getDataSource();
        // The node's name and id go to the modal in "create" mode; handleEditDatabase sends the
        // same data in "edit" mode.
        return ActionResponseFactory.databaseEditModal(dataSource.getId(), actionEvent.getData().getName(),
                actionEvent.getData().getId(), "create");
    }

    protected ActionResponse<DatabaseEditModalData> handleEditDatabase(ActionEvent<CatalogNode> actionEvent) {
        DataSource dataSource = jdbcConnectExecutor.getDataSource();
        return ActionResponseFactory.databaseEditModal(dataSource.getId(), actionEvent.getData().getName(),
                actionEvent.getData().getId(), "edit");
    }
}
