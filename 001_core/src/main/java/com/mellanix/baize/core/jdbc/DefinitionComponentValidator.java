/*
 * Walks the component definitions of a table form and checks that every component, at every depth,
 * has a non-blank name that is not a reserved word. The table overload feeds each of its component
 * groups into the collection overload. The collection overload recurses into children, so nested
 * components get the same checks.
 */
package com.mellanix.baize.core.jdbc;

import com.mellanix.baize.common.util.AssertUtils;
import com.mellanix.baize.common.util.CollectionUtils;
import com.mellanix.baize.common.util.StringUtils;
import com.mellanix.baize.core.config4ui.Component;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public class DefinitionComponentValidator {

    /**
     * The match is exact and case-sensitive, so "key" is caught but "KEY" is not.
     */
    public static final List<String> RESERVE_WORDS = Arrays.asList("key");

    /**
     * Checks columns, indexes and options, then each per-type list of extra column components; the
     * map keys themselves are not checked.
     */
    public void validate(TableDefinitionComponent tableDefinition) {
        validate(tableDefinition.getColumnDef());
        validate(tableDefinition.getIndexDef());
        validate(tableDefinition.getOptionsDef());

        for (List<Component> value : tableDefinition.getColumnAdditionByType().values()) {
            validate(value);
        }
    }

    public void validate(Collection<Component> components) {
        // A null or empty collection passes with nothing to check, which also ends the recursion
        // at leaf components.
        if (CollectionUtils.isEmpty(components)) {
            return;
        }

        for (Component component : components) {
            // The failure message carries the component's name, so a blank or reserved name can be
            // traced back to its definition.
            AssertUtils.isIllegal(StringUtils.isNotBlank(component.getName()), String.format("component name %s", component.getName()));

            AssertUtils.isIllegal(!RESERVE_WORDS.contains(component.getName()), String.format("component name %s", component.getName()));

            // Children are checked depth-first, right after their parent and before the parent's
            // next sibling.
            if (CollectionUtils.isNotEmpty(component.getChildren())) {
                validate(component.getChildren());
            }
        }
    }
}
