/*
 * Table edit tab payload made of the inherited tab fields plus nested edit data, both filled by
 * ActionResponseFactory.buildEditTableTab.
 */
package com.mellanix.baize.core.interaction;

import com.mellanix.baize.core.entity.TableType;
import lombok.Data;

import java.util.List;

@Data
public class OpenTableEditTabData extends DatasourceTabData{

    @Data
    public static class OpenTableEditData {

        /**
         * 表编辑的数据id
         */
        private String tableNodeId;

        /**
         * 展示的模式，如 alter, create
         */
        private String editorMode;

        private List<String> schemas;

        private TableType type;
    }


    /**
     * editorMode stores these names as strings, for example "create".
     */
    public enum TableEditMode {
        alter,
        create,
    }

    /**
     * The schemas field below redeclares the parent's, so Lombok's accessors in this class use
     * this class's field rather than the inherited one.
     */
    private OpenTableEditData editData;
    /**
     * 覆盖 {@link DatasourceTabData} 中的 schemas
     *
     * */
    private List<String> schemas;

}
