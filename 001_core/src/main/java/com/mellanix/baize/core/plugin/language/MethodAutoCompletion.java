/*
 * Extends BaseAutoCompletion with two strings, className and returnClassName. They are set either
 * together through the eight-argument constructor or one by one after the empty constructor. The
 * first six constructor arguments go unchanged to the parent constructor. equals, hashCode and
 * toString here read only the two fields this class declares.
 */
package com.mellanix.baize.core.plugin.language;

public class MethodAutoCompletion extends BaseAutoCompletion {
    private String className;
    private String returnClassName;

    public MethodAutoCompletion(final String name, final String displayLabel, final String apply, final String info, final String detail, final String type, final String className, final String returnClassName) {
        super(name, displayLabel, apply, info, detail, type);
        this.className = className;
        this.returnClassName = returnClassName;
    }

    /**
     * Runs the parent's no-argument constructor implicitly and leaves both local fields null.
     */
    public MethodAutoCompletion() {
    }

    public String getClassName() {
        return this.className;
    }

    public String getReturnClassName() {
        return this.returnClassName;
    }

    public void setClassName(final String className) {
        this.className = className;
    }

    public void setReturnClassName(final String returnClassName) {
        this.returnClassName = returnClassName;
    }

    @Override
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof MethodAutoCompletion)) return false;
        final MethodAutoCompletion other = (MethodAutoCompletion) o;
        // Because the other object's canEqual is asked, a subclass of this class that narrows
        // canEqual also refuses the comparison when it is made from this side.
        if (!other.canEqual(this)) return false;
        final Object this$className = this.getClassName();
        final Object other$className = other.getClassName();
        if (this$className == null ? other$className != null : !this$className.equals(other$className)) return false;
        final Object this$returnClassName = this.getReturnClassName();
        final Object other$returnClassName = other.getReturnClassName();
        if (this$returnClassName == null ? other$returnClassName != null : !this$returnClassName.equals(other$returnClassName))
            return false;
        return true;
    }

    @Override
    protected boolean canEqual(final Object other) {
        return other instanceof MethodAutoCompletion;
    }

    @Override
    public int hashCode() {
        // Only the two local fields feed the hash, with 43 standing for null. If both are null,
        // the result is (1*59+43)*59+43 = 6061.
        final int PRIME = 59;
        int result = 1;
        final Object $className = this.getClassName();
        result = result * PRIME + ($className == null ? 43 : $className.hashCode());
        final Object $returnClassName = this.getReturnClassName();
        result = result * PRIME + ($returnClassName == null ? 43 : $returnClassName.hashCode());
        return result;
    }

    @Override
    public String toString() {
        // Shows only className and returnClassName, so two printed completions can look alike even
        // when their parent-held values differ.
        return "MethodAutoCompletion(className=" + this.getClassName() + ", returnClassName=" + this.getReturnClassName() + ")";
    }
}
