/*
 * Gathers the lists used for syntax completion: objects, class names, methods and properties, plus
 * a referenceSymbol string that starts as a dot. There is no explicit constructor, so the implicit
 * one leaves the four lists null and sets only the symbol. equals, hashCode and toString cover all
 * five fields in one order and compare lists through List.equals. List.equals is order-sensitive
 * and calls each element's equals. ObjectAutoCompletion and MethodAutoCompletion elements
 * therefore match by the fields that their own equals checks.
 */
package com.mellanix.baize.core.plugin.language;

import java.util.List;

public class SyntaxAutoCompletion {
    // 引用符号，默认是小数点
    private String referenceSymbol = ".";
    // 全部作用域中的对象
    private List<ObjectAutoCompletion> objects;
    // 全部作用域下的全部类名
    private List<String> classNames;
    // 全部作用域下的全部类方法
    private List<MethodAutoCompletion> methods;
    // 全部对象属性
    private List<BaseAutoCompletion> properties;

    public String getReferenceSymbol() {
        return this.referenceSymbol;
    }

    public List<ObjectAutoCompletion> getObjects() {
        return this.objects;
    }

    public List<String> getClassNames() {
        return this.classNames;
    }

    public List<MethodAutoCompletion> getMethods() {
        return this.methods;
    }

    /**
     * Returns the stored list itself. Its element type is BaseAutoCompletion, so it may also hold
     * instances of its subclasses.
     */
    public List<BaseAutoCompletion> getProperties() {
        return this.properties;
    }

    /**
     * Accepts null. Equality and hashing then treat the symbol as null, and hashCode adds 43 for
     * it instead of the dot's hash.
     */
    public void setReferenceSymbol(final String referenceSymbol) {
        this.referenceSymbol = referenceSymbol;
    }

    /**
     * Stores the caller's list without copying it, so later changes to that list show up in this
     * object and in its equals and hashCode.
     */
    public void setObjects(final List<ObjectAutoCompletion> objects) {
        this.objects = objects;
    }

    public void setClassNames(final List<String> classNames) {
        this.classNames = classNames;
    }

    public void setMethods(final List<MethodAutoCompletion> methods) {
        this.methods = methods;
    }

    public void setProperties(final List<BaseAutoCompletion> properties) {
        this.properties = properties;
    }

    @Override
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof SyntaxAutoCompletion)) return false;
        final SyntaxAutoCompletion other = (SyntaxAutoCompletion) o;
        if (!other.canEqual(this)) return false;
        final Object this$referenceSymbol = this.getReferenceSymbol();
        final Object other$referenceSymbol = other.getReferenceSymbol();
        if (this$referenceSymbol == null ? other$referenceSymbol != null : !this$referenceSymbol.equals(other$referenceSymbol))
            return false;
        final Object this$objects = this.getObjects();
        final Object other$objects = other.getObjects();
        if (this$objects == null ? other$objects != null : !this$objects.equals(other$objects)) return false;
        final Object this$classNames = this.getClassNames();
        final Object other$classNames = other.getClassNames();
        // Class names are plain strings, so this comparison is case-sensitive and depends on
        // order.
        if (this$classNames == null ? other$classNames != null : !this$classNames.equals(other$classNames))
            return false;
        final Object this$methods = this.getMethods();
        final Object other$methods = other.getMethods();
        if (this$methods == null ? other$methods != null : !this$methods.equals(other$methods)) return false;
        final Object this$properties = this.getProperties();
        final Object other$properties = other.getProperties();
        if (this$properties == null ? other$properties != null : !this$properties.equals(other$properties)) return false;
        return true;
    }

    protected boolean canEqual(final Object other) {
        return other instanceof SyntaxAutoCompletion;
    }

    @Override
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        final Object $referenceSymbol = this.getReferenceSymbol();
        // A fresh instance starts from the hash of the one-character string, 46, giving 1*59+46 =
        // 105 before each of the four null lists folds in as 43.
        result = result * PRIME + ($referenceSymbol == null ? 43 : $referenceSymbol.hashCode());
        final Object $objects = this.getObjects();
        result = result * PRIME + ($objects == null ? 43 : $objects.hashCode());
        final Object $classNames = this.getClassNames();
        result = result * PRIME + ($classNames == null ? 43 : $classNames.hashCode());
        final Object $methods = this.getMethods();
        result = result * PRIME + ($methods == null ? 43 : $methods.hashCode());
        final Object $properties = this.getProperties();
        result = result * PRIME + ($properties == null ? 43 : $properties.hashCode());
        return result;
    }

    @Override
    public String toString() {
        // Prints each list through its own toString, so the element text comes from those classes.
        return "SyntaxAutoCompletion(referenceSymbol=" + this.getReferenceSymbol() + ", objects=" + this.getObjects() + ", classNames=" + this.getClassNames() + ", methods=" + this.getMethods() + ", properties=" + this.getProperties() + ")";
    }
}
