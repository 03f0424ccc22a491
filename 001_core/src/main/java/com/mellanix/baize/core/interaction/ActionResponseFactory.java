/*
 * Builds the ActionResponse objects that handlers return, each pairing a payload with an action
 * name. That name is createQuery for a new query, openTab for tab payloads, openModal for modal
 * payloads, or the incoming event name for the default response. Each builder creates fresh
 * objects and fills them from its arguments without checking them. Datasource ids are turned into
 * strings for tab payloads but stay Long for modal payloads.
 */
package com.mellanix.baize.core.interaction;

import com.alibaba.fastjson.JSONObject;
import com.mellanix.baize.common.util.CollectionUtils;
import com.mellanix.baize.core.config4ui.CatalogNode;
import com.mellanix.baize.core.entity.TableType;
import com.mellanix.baize.core.interaction.ui.dto.SqlGenerateResult;
import com.mellanix.baize.core.jdbc.SqlResult;
import com.mellanix.baize.core.plugin.ConnectionSession;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ActionResponseFactory {

    /**
     * The schemas list is stored as a JSON array string under the "schemas" config key, and only
     * when it is not empty; for example [a, b] becomes ["a","b"]. Without schemas, config is an
     * empty map that is still set on the payload.
     */
    public static ActionResponse<OpenQueryData> createNewQuery(
            String name,
            Long datasourceId,
            List<String> schemas
    ) {

        ActionResponse<OpenQueryData> actionEventResponse = new ActionResponse<>();
        OpenQueryData openQueryData = new OpenQueryData();
        openQueryData.setDatasourceId(datasourceId);
        openQueryData.setName(name);
        Map<String,String> config = new HashMap<>();
        if(CollectionUtils.isNotEmpty(schemas)){
            config.put("schemas", JSONObject.toJSONString(schemas));
        }
        openQueryData.setConfig(config);

        actionEventResponse.setData(openQueryData);
        actionEventResponse.setActionName(SupportedActionName.createQuery.name());
        return actionEventResponse;

    }

    /**
     * schemas go both on the tab and on its nested edit data, and the mode is stored by constant
     * name, so TableEditMode.alter gives editorMode "alter". String.valueOf turns a null
     * datasourceId into the text "null", and a null mode throws NullPointerException.
     */
    public static ActionResponse<OpenTableEditTabData> buildEditTableTab(
            Long datasourceId,
            List<String> schemas,
            String tableNodeId,
            String tabKey,
            String tabName,
            TableType tableType,
            OpenTableEditTabData.TableEditMode mode
    ) {
        ActionResponse<OpenTableEditTabData> actionEventResponse = new ActionResponse<>();
        OpenTableEditTabData openTab = new OpenTableEditTabData();
        openTab.setType(UITemplate.tableEdit);
        openTab.setKey(tabKey);
        openTab.setTitle(tabName);
        openTab.setDatasourceId(String.valueOf(datasourceId));
        openTab.setSchemas(schemas);
        openTab.setCatalogNodeId(tableNodeId);

        OpenTableEditTabData.OpenTableEditData tableData = new OpenTableEditTabData.OpenTableEditData();
        tableData.setTableNodeId(tableNodeId);
        tableData.setEditorMode(mode.name());
        tableData.setType(tableType);
        tableData.setSchemas(schemas);

        openTab.setEditData(tableData);
        actionEventResponse.setData(openTab);
        actionEventResponse.setActionName(SupportedActionName.openTab.name());
        return actionEventResponse;
    }

    /**
     * Works like showDetailInTab with the tableView template, except that schemas stay unset and
     * showInMainTab keeps its default false.
     */
    public static ActionResponse<DatasourceTabData> buildTableViewTab(
            String tabKey,
            String name,
            Long datasourceId,
            String tableNodeId
    ){
        ActionResponse<DatasourceTabData> actionEventResponse = new ActionResponse<>();
        DatasourceTabData openTab = new DatasourceTabData();
        openTab.setType(UITemplate.tableView);
        openTab.setKey(tabKey);
        openTab.setTitle(name);
        openTab.setDatasourceId( String.valueOf(datasourceId) );
        openTab.setCatalogNodeId(tableNodeId);
        actionEventResponse.setData(openTab);
        actionEventResponse.setActionName(SupportedActionName.openTab.name());
        return actionEventResponse;
    }

    /**
     * 查看的细节应该展示在哪里
     * @param tabKey key
     * @param title 标题
     * @param datasourceId 数据源id
     * @param nodeId 节点id
     * @param template 使用的UI模板
     * @param showInMainTab 是否展示在默认tab中
     *
     * */
    public static ActionResponse<DatasourceTabData> showDetailInTab(
            String tabKey,
            String title,
            Long datasourceId,
            String nodeId,
            UITemplate template,
            boolean showInMainTab
    ){
        // Uses the same fields as buildTableViewTab, plus the caller's template and main-tab flag;
        // schemas are left unset.
        ActionResponse<DatasourceTabData> actionEventResponse = new ActionResponse<>();
        DatasourceTabData openTab = new DatasourceTabData();
        openTab.setType(template);
        openTab.setKey(tabKey);
        openTab.setTitle(title);
        openTab.setDatasourceId( String.valueOf(datasourceId) );
        openTab.setCatalogNodeId(nodeId);
        openTab.setShowInMainTab(showInMainTab);
        actionEventResponse.setData(openTab);
        actionEventResponse.setActionName(SupportedActionName.openTab.name());
        return actionEventResponse;
    }

    public static ActionResponse<SqlExecuteModalData> sqlExecuteModalData(
            UITemplate uiTemplate,
            Long datasourceId,
            String title,
            String content,
            String sql,
            List<String> schemas,
            String type,
            boolean refreshAfter
    ){
        // The modal carries exactly one SqlResult, built from content, sql and an empty map, so
        // content appears both as the modal body and in that result. The session comes from
        // ConnectionSession.create(schemas). type is stored as nodeType, and refreshAfter as
        // refreshAfterConfirm.
        ActionResponse<SqlExecuteModalData> actionEventResponse = new ActionResponse<>();
        SqlExecuteModalData modal = new SqlExecuteModalData();
        modal.setType(uiTemplate);
        modal.setDatasourceId(datasourceId);
        modal.setTitle(title);
        modal.setContent(content);
        SqlGenerateResult sqlGenerateResult = new SqlGenerateResult();
        sqlGenerateResult.setSqlResults(new ArrayList<>());
        sqlGenerateResult.getSqlResults().add(new SqlResult(content,sql ,new HashMap<>()));
        sqlGenerateResult.setSession(ConnectionSession.create(schemas));
        modal.setSqlContent(sqlGenerateResult);
        modal.setNodeType(type);
        modal.setRefreshAfterConfirm(refreshAfter);
        actionEventResponse.setData(modal);
        actionEventResponse.setActionName(SupportedActionName.openModal.name());
        return actionEventResponse;
    }

    /**
     * Uses a raw ActionResponse so that it can be returned as any ActionResponse<T> with only an
     * unchecked warning. The action name echoes the event and data stays null, so callers reading
     * a typed data field get null.
     */
    public static <T> ActionResponse<T> defaultRes(ActionEvent<CatalogNode> actionEvent) {
        ActionResponse actionResponse = new ActionResponse<>();
        actionResponse.setActionName(actionEvent.getEvent());
        return actionResponse;
    }

    /**
     * The name becomes the modal title, and editMode is passed through unchanged as a free string.
     */
    public static ActionResponse<DatabaseEditModalData> databaseEditModal(
            Long datasourceId,
            String name,
            String nodeId,
            String editMode
    ){
        ActionResponse<DatabaseEditModalData> actionEventResponse = new ActionResponse<>();
        DatabaseEditModalData modal = new DatabaseEditModalData();
        modal.setType(UITemplate.databaseEdit);
        modal.setDatasourceId(datasourceId);
        modal.setTitle(name);
        modal.setNodeId(nodeId);
        modal.setEditMode(editMode);
        actionEventResponse.setData(modal);
        actionEventResponse.setActionName(SupportedActionName.openModal.name());
        return actionEventResponse;
    }
}
