/*
 * Lombok-generated accessors carry a modal's request to run generated SQL against one datasource,
 * with a flag for refreshing after the user confirms.
 */
package com.mellanix.baize.core.interaction;

import com.mellanix.baize.core.interaction.ui.dto.SqlGenerateResult;
import lombok.Data;

@Data
public class SqlExecuteModalData extends BaseModalData {

  private Long datasourceId;

  private String nodeType;

  private SqlGenerateResult sqlContent;

  private boolean refreshAfterConfirm;
}
