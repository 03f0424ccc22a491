/*
 * Carries generated SQL results back to the caller, together with a connection session and
 * optional pop-up alerts; Lombok @Data supplies the accessors.
 */
package com.mellanix.baize.core.interaction.ui.dto;

import com.mellanix.baize.core.entity.PopAlert;
import com.mellanix.baize.core.jdbc.SqlResult;
import com.mellanix.baize.core.plugin.ConnectionSession;
import lombok.Data;

import java.util.List;

@Data
public class SqlGenerateResult {
    private ConnectionSession session;
    private List<SqlResult> sqlResults;
    /**
     * In generateDataUpdateSqls this is set only when the table has no primary-key column.
     */
    private List<PopAlert> popAlerts;
}
