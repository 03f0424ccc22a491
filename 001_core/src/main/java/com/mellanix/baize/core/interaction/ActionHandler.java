/*
 * Base handler for catalog node actions, with one overridable method per action. By default each
 * method answers with ActionResponseFactory.defaultRes: a response whose action name is the
 * event's own name and whose data is empty. Subclasses override only the actions they support, and
 * as the class comment warns, an override must set data of the type its response expects.
 */
package com.mellanix.baize.core.interaction;

import com.mellanix.baize.core.config4ui.CatalogNode;

/**
 * 实现类要注意，返回的 {@link ActionResponse}里的data必须是正确对应的类型。
 *
 * */
public abstract class ActionHandler {

    /**
     * This generic entry point does not delegate to the per-action methods below, so overriding
     * handleClick alone leaves handle unchanged.
     */
    public ActionResponse handle(ActionEvent<CatalogNode> actionEvent) {
        return ActionResponseFactory.defaultRes(actionEvent);
    }

    public ActionResponse handleClick(ActionEvent<CatalogNode> actionEvent) {
        return ActionResponseFactory.defaultRes(actionEvent);
    }

    public ActionResponse handleOpenNewTab(ActionEvent<CatalogNode> actionEvent) {
        return ActionResponseFactory.defaultRes(actionEvent);
    }

    public ActionResponse handleOpen(ActionEvent<CatalogNode> actionEvent) {
        return ActionResponseFactory.defaultRes(actionEvent);
    }

    public ActionResponse handleEdit(ActionEvent<CatalogNode> actionEvent) {
        return ActionResponseFactory.defaultRes(actionEvent);
    }

    public ActionResponse handleDelete(ActionEvent<CatalogNode> actionEvent) {
        return ActionResponseFactory.defaultRes(actionEvent);
    }

    public ActionResponse handleClose(ActionEvent<CatalogNode> actionEvent) {
        return ActionResponseFactory.defaultRes(actionEvent);
    }

    public ActionResponse handleCreate(ActionEvent<CatalogNode> actionEvent) {
        return ActionResponseFactory.defaultRes(actionEvent);
    }

    public ActionResponse handleRename(ActionEvent<CatalogNode> actionEvent) {
        return ActionResponseFactory.defaultRes(actionEvent);
    }

    public ActionResponse handleRefresh(ActionEvent<CatalogNode> actionEvent) {
        return ActionResponseFactory.defaultRes(actionEvent);
    }

    public ActionResponse handleDuplicate(ActionEvent<CatalogNode> actionEvent) {
        return ActionResponseFactory.defaultRes(actionEvent);
    }

    public ActionResponse handleEditConnection(ActionEvent<CatalogNode> actionEvent) {
        return ActionResponseFactory.defaultRes(actionEvent);
    }

    /**
     * Unlike the others this method is typed to OpenQueryData, yet the default response still has
     * null data; an override can build a matching response with
     * ActionResponseFactory.createNewQuery.
     */
    public ActionResponse<OpenQueryData> handleCreateQuery(ActionEvent<CatalogNode> actionEvent) {
        return ActionResponseFactory.defaultRes(actionEvent);
    }
}
