/*
 * Keys for the UI templates; the factory registry uses these keys to look up the action component
 * for each template.
 */
package com.mellanix.baize.core.interaction;

public enum UITemplate {

  tableEdit,
  tableView,
  tableDetail,
  databaseDetail,
  databaseEdit,
  datasourceDetail,
  simpleConfirmModal,
  sqlBaseDeleteModal,
  kvDatabaseDetail,
  ;
}
