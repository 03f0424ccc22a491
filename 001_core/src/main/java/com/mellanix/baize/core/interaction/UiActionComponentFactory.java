/*
 * Keeps a registry that maps each UI template to the action component serving it. Setter methods
 * fill the registry, and lookup by template reads it. Each setter binds one fixed template to the
 * component it receives and replaces any earlier binding. Lookup returns null for a template that
 * was never registered, and ActionComponentInvoker.invoke rejects a null component with
 * ACTION_COMPONENT_NOT_FOUND.
 */
package com.mellanix.baize.core.interaction;

import com.mellanix.baize.core.interaction.ui.DatasourceDetailActionComponent;
import com.mellanix.baize.core.interaction.ui.KVDatabaseDetailActionComponent;
import com.mellanix.baize.core.interaction.ui.RDSDatabaseDetailActionComponent;
import com.mellanix.baize.core.interaction.ui.RDSDatabaseEditModal;
import com.mellanix.baize.core.interaction.ui.RDSTableDetailActionComponent;
import com.mellanix.baize.core.interaction.ui.RDSTableEditActionComponent;
import com.mellanix.baize.core.interaction.ui.RDSTableViewActionComponent;
import com.mellanix.baize.core.interaction.ui.UIActionComponent;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class UiActionComponentFactory {

  /**
   * A ConcurrentHashMap lets registration and lookup run on different threads. It rejects null
   * keys and values, so passing null to any setter throws NullPointerException.
   */
  protected Map<UITemplate, UIActionComponent> uiActionComponents = new ConcurrentHashMap<>();

  /**
   * Returns null when no component is registered for the template. A null uiTemplate throws
   * NullPointerException from the ConcurrentHashMap.
   */
  public UIActionComponent getUIActionComponent(UITemplate uiTemplate) {
    return uiActionComponents.get(uiTemplate);
  }

  public void setTableDetail(RDSTableDetailActionComponent rdsTableDetailActionComponent) {
    this.uiActionComponents
        .put(UITemplate.tableDetail, rdsTableDetailActionComponent);
  }

  public void setTableEdit(RDSTableEditActionComponent rdsTableEditActionComponent) {
    this.uiActionComponents
        .put(UITemplate.tableEdit, rdsTableEditActionComponent);
  }

  public void setTableView(RDSTableViewActionComponent rdsTableViewActionComponent) {
    this.uiActionComponents
        .put(UITemplate.tableView, rdsTableViewActionComponent);
  }

  public void setDatasourceDetail(
      DatasourceDetailActionComponent datasourceDetailActionComponent) {
    this.uiActionComponents.put(UITemplate.datasourceDetail, datasourceDetailActionComponent);

  }

  public void setDatabaseDetail(RDSDatabaseDetailActionComponent rdsDatabaseDetailActionComponent) {
    this.uiActionComponents.put(UITemplate.databaseDetail, rdsDatabaseDetailActionComponent);
  }

  /**
   * The component is stored under databaseEdit, so later lookups of databaseEdit return this
   * modal.
   */
  public void setDatabaseEditModal(RDSDatabaseEditModal rdsDatabaseEditModal) {
    this.uiActionComponents.put(UITemplate.databaseEdit, rdsDatabaseEditModal);
  }

  /**
   * Key-value databases get their own key, kvDatabaseDetail, separate from the relational
   * databaseDetail.
   */
  public void setKVDatabaseDetail(KVDatabaseDetailActionComponent kvDatabaseDetailActionComponent) {
    this.uiActionComponents.put(UITemplate.kvDatabaseDetail, kvDatabaseDetailActionComponent);
  }
}
