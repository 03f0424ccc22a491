/*
 * Extends BaseAutoCompletion with two strings, parentClassName and className. They are set either
 * together through the eight-argument constructor or one by one after the empty constructor. The
 * first six constructor arguments go unchanged to the parent constructor. equals, hashCode and
 * toString here read only the two fields this class declares.
 */
package com.mellanix.baize.core.plugin.language;

public class ObjectAutoCompletion extends BaseAutoCompletion {
    private String parentClassName;
    private String className;

    public ObjectAutoCompletion(final String name, final String displayLabel, final String apply, final String info, final String detail, final String type, final String parentClassName, final String className) {
        super(name, displayLabel, apply, info, detail, type);
        this.parentClassName = parentClassName;
        this.className = className;
    }

    /**
     * Runs the parent's no-argument constructor implicitly and leaves both local fields null.
     */
    public ObjectAutoCompletion() {
    }

    public String getParentClassName() {
        return this.parentClassName;
    }

    public String getClassName() {
        return this.className;
    }

    public void setParentClassName(final String parentClassName) {
        this.parentClassName = parentClassName;
    }

    public void setClassName(final String className) {
        this.className = className;
    }

    @Override
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof ObjectAutoCompletion)) return false;
        final ObjectAutoCompletion other = (ObjectAutoCompletion) o;
        // Because the other object's canEqual is asked, a subclass of this class that narrows
        // canEqual also refuses the comparison when it is made from this side.
        if (!other.canEqual(this)) return false;
        final Object this$parentClassName = this.getParentClassName();
        final Object other$parentClassName = other.getParentClassName();
        if (this$parentClassName == null ? other$parentClassName != null : !this$parentClassName.equals(other$parentClassName))
            return false;
        final Object this$className = this.getClassName();
        final Object other$className = other.getClassName();
        if (this$className == null ? other$className != null : !this$className.equals(other$className)) return false;
        return true;
    }

    @Override
    protected boolean canEqual(final Object other) {
        return other instanceof ObjectAutoCompletion;
    }

    @Override
    public int hashCode() {
        // Only the two local fields feed the hash, with 43 standing for null. If both are null,
        // the result is (1*59+43)*59+43 = 6061.
        final int PRIME = 59;
        int result = 1;
        final Object $parentClassName = this.getParentClassName();
        result = result * PRIME + ($parentClassName == null ? 43 : $parentClassName.hashCode());
        final Object $className = this.getClassName();
        result = result * PRIME + ($className == null ? 43 : $className.hashCode());
        return result;
    }

    @Override
    public String toString() {
        // Shows only parentClassName and className, so two printed completions can look alike even
        // when their parent-held values differ.
        return "ObjectAutoCompletion(parentClassName=" + this.getParentClassName() + ", className=" + this.getClassName() + ")";
    }
}
