package com.mellanix.baize.core.config4ui;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

import java.io.Serializable;
import java.util.List;

/**
 * Drop-down selection. enableCustom lets the user type a value not in the item list.
 */
@EqualsAndHashCode(callSuper = true)
@Data
public class DropDownComponent extends InputComponent {

    private static final long serialVersionUID = 4418735426925147316L;

    private List<Item> itemList;
    private boolean enableCustom;

    public DropDownComponent() {
        setType(ComponentType.DROPDOWN);
    }

    /**
     * One selectable entry: the stored value and the text shown for it.
     */
    @Data
    @NoArgsConstructor
    public static class Item implements Serializable {

        private static final long serialVersionUID = -3262390520417062816L;

        private String value;
        private String label;

        /**
         * The value is shown as its own label.
         */
        public Item(String value) {
            this(value, value);
        }

        public Item(String value, String label) {
            this.value = value;
            this.label = label;
        }
    }
}
