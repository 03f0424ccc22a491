/*
 * Holds prompt texts for a table in Chinese and English maps keyed by PromptName. For one language
 * it returns those texts keyed by each name's string id, such as table.query.example.
 */
package com.mellanix.baize.core.plugin;

import com.mellanix.baize.common.util.Language;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * 用于存储归属于表的提示文档
 * @description: 只用于表的定义
 */
public class PromptDoc {
    
    public enum PromptName {
        TABLE_QUERY_CONDITION_EXAMPLE("table.query.example") ;
        
        private String name ;
        
        PromptName(String name) {
            this.name = name ;
        }
    
        public String getName() {
            return name;
        }
        
        /**
         * Scans the constants in a line; an unknown or null name returns null.
         */
        public static PromptName getByName(String name) {
            for (PromptName value : PromptName.values()) {
                if (value.getName().equals(name)) {
                    return value ;
                }
            }
            return null ;
        }
    }
    
    public PromptDoc() {
    }
    
    /**
     * These maps are public, so entries can also be written directly, bypassing addPromptDoc.
     */
    public Map<PromptName,String> zhCN = new HashMap<>();
    public Map<PromptName,String> enUS = new HashMap<>();
    
    public Map<String,String> getPromptDoc(Language lang) {
        // Any language other than EN_US, null included, falls back to the Chinese map.
        Map<PromptName, String> langDoc = lang == Language.EN_US ? enUS : zhCN;
        
        Map<String, String> doc = new HashMap<>(langDoc.size());
        Set<Map.Entry<PromptName, String>> entries = langDoc.entrySet();
        for (Map.Entry<PromptName, String> entry : entries) {
            doc.put(entry.getKey().name, entry.getValue()) ;
        }
        return doc ;
    }

    public void addPromptDoc(PromptName name, String zhCNDoc, String enUSDoc) {
        zhCN.put(name, zhCNDoc) ;
        enUS.put(name, enUSDoc) ;
    }

    /**
     * Stores the same text for both languages and replaces any earlier entry under that name.
     */
    public void addPromptDoc(PromptName name, String doc) {
        zhCN.put(name, doc) ;
        enUS.put(name, doc) ;
    }
    
}
