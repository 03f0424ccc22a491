/*
 * Describes one table column as a keyed map: each setter stores a value under a fixed key, and
 * each getter reads that key back. Most getters return text through getString, even where the
 * setter took a Long, Integer or Boolean, so length, decimals and notNull come back as strings.
 * Options and the primary-key marker are the exceptions, read back as an object and converted to
 * IsPrimaryKey.
 */
package com.mellanix.baize.core.jdbc;

import com.alibaba.fastjson.JSONObject;
import com.mellanix.baize.core.entity.IsPrimaryKey;

public class ColumnDefinition extends NamedDefinition{
    private static final long serialVersionUID = 5524413255474484236L;

    public String getComment(){
        return getString("comment");
    }

    public void setComment(String comment){
        put("comment",comment);
    }


    public String getPosition(){
        return getString("position");
    }


    public void setPosition(String position){
        put("position",position);
    }


    public String getType(){
        return getString("type");
    }


    public void setType(String type){
        put("type",type);
    }


    public String getDefaultValue(){
        return getString("defaultValue");
    }


    public void setDefaultValue(String defaultValue){
        put("defaultValue",defaultValue);
    }


    public String getLength(){
        return getString("length");
    }


    /**
     * The length is stored as a Long, but getLength reads the same key back as a string.
     */
    public void setLength(Long length){
        put("length",length);
    }


    /**
     * Returns the column options, creating and storing an empty object when none are set.
     */
    public JSONObject getOptions(){
        JSONObject jsonObject = getJSONObject("options");
        // The new empty object is stored before it is returned, so edits made to the returned
        // options stay in this definition.
        if(jsonObject == null)
            setOptions(jsonObject = new JSONObject());
        return jsonObject;
    }

    public void setOptions(JSONObject options){
        put("options",options);
    }


    public String getDecimals(){
        return getString("decimals");
    }


    /**
     * The value is stored as an Integer, while getDecimals returns it as a string.
     */
    public void setDecimals(Integer decimals){
        put("decimals",decimals);
    }


    public String getNotNull(){
        return getString("notNull");
    }


    public void setNotNull(Boolean notNull){
        put("notNull",notNull);
    }


    public IsPrimaryKey getIsKey(){
        // The stored value under "isKey" is converted to IsPrimaryKey on each read, so the caller
        // gets an object of that type whatever form was put.
        return getObject("isKey",IsPrimaryKey.class);
    }


    public void setIsKey(IsPrimaryKey isKey){
        put("isKey",isKey);
    }
}
