/*
 * Holds a node id as a datasource id, a type tag and an ordered list of segments, and converts it
 * to and from text. toString writes type#datasourceId# and then the segments joined with dots, or
 * only the joined segments when type is null. fromString splits on dots first, then takes the type
 * and id from the first segment.
 */
package com.mellanix.baize.core.config4ui;

import com.mellanix.baize.common.util.AssertUtils;
import lombok.AllArgsConstructor;
import lombok.Data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@Data
@AllArgsConstructor
public class NodePath implements Serializable {
    private static final long serialVersionUID = -1536913241800900037L;

    private List<String> paths;
    private Long datasourceId;
    private String type;

    /**
     * Leaves datasourceId and type null, so toString prints only the joined segments.
     */
    public NodePath() {
        this.paths = new ArrayList<>();
    }

    public NodePath(Long datasourceId, String type) {
        this.datasourceId = datasourceId;
        this.type = type;
        this.paths = new ArrayList<>();
    }


    @Override
    public String toString() {
        if (this.type == null) {
            return String.join(".", this.paths);
        }
        return this.type + "#" +this.datasourceId + "#" + String.join(".", this.paths);
    }

    /**
     * For example, "T#5#db.t1" splits into ["T#5#db", "t1"], and the first part splits on '#' into
     * T, 5 and db, giving segments [db, t1]. A first segment that contains '#' needs three '#'
     * parts and a numeric id, or parsing throws.
     */
    public static NodePath fromString(String path) {
        AssertUtils.notNull(path, "path");

        String[] paths = path.split("\\.");
        String type = null;
        Long datasourceId = null;
        if (paths[0].contains("#")){
            String[] firstSegmentParts = paths[0].split("#");
            type = firstSegmentParts[0];
            datasourceId = Long.valueOf(firstSegmentParts[1]);
            paths[0] = firstSegmentParts[2];
        }
        NodePath result = new NodePath(datasourceId, type);
        result.getPaths().addAll(Arrays.asList(paths));

        return result;
    }
}
