/*
 * Describes one table index as a keyed map holding its comment, index type, index method and the
 * list of indexed fields.
 */
package com.mellanix.baize.core.jdbc;

import com.mellanix.baize.core.config4ui.FieldsComponentEntity;

import java.util.List;

/**
 * Index of a table
 */
public class IndexDefinition extends NamedDefinition{

    private static final long serialVersionUID = 5987268316860643261L;

    public String getComment(){
        return getString("comment");
    }

    
    public String getIndexType(){
        return getString("indexType");
    }

    
    public void setIndexType(String indexType){
        put("indexType",indexType);
    }

    
    public String getIndexMethod(){
        return getString("indexMethod");
    }

    
    public void setIndexMethod(String indexMethod){
        put("indexMethod",indexMethod);
    }


    
    public List<FieldsComponentEntity> getFields(){
        // An absent key gives null, not an empty list; a present array is converted element by
        // element into FieldsComponentEntity objects.
        if(!containsKey("fields")){
            return null;
        }
        return getJSONArray("fields").toJavaList(FieldsComponentEntity.class);
    }

    
    public void setFields(List<FieldsComponentEntity> fields){
        put("fields",fields);
    }
}
