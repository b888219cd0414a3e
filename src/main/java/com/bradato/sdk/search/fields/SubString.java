package com.bradato.sdk.search.fields;

import com.bradato.sdk.schema.Schema;
import com.bradato.sdk.schema.SchemaField;
import com.bradato.util.ObjectUtils;

/**
 * A field expression representing a substring of a stored field in a document.
 *
 */
public class SubString extends UnaryFieldExpression {
    private int offset;
    private int length;

    /**
     * Constructs a new substring expression using the provided name, start offset within the string, and length
     * @param fieldName
     * @param offset
     * @param length
     */
    public SubString(String fieldName, int offset, int length) {
        this(fieldName, offset, length, null);
    }

    /**
     * Constructs a new substring expression using the provided name, start offset within the string, length, and alias
     * @param fieldName
     * @param offset
     * @param length
     * @param alias
     */
    public SubString(String fieldName, int offset, int length, String alias) {
        // A bare field name is wrapped in a StoredField; a null name becomes "" there.
        this(new StoredField(fieldName), offset, length, alias);
    }

    /**
     * Constructs a new substring expression using the provided subexpression, start offset within the string, and length
     * @param expression
     * @param offset
     * @param length
     */
    public SubString(FieldExpression expression, int offset, int length) {
        this(expression, offset, length, null);
    }

    /**
     * Constructs a new substring expression using the provided subexpression, start offset within the string, length, and alias
     * @param expression
     * @param offset
     * @param length
     * @param alias
     */
    public SubString(FieldExpression expression, int offset, int length, String alias) {
        super(expression, alias);
        // Offset and length are stored as given, with no range check. Negative values pass
        // through.
        this.offset = offset;
        this.length = length;
    }

    @Override
    public SchemaField.Type getType(Schema schema) {
        return(SchemaField.Type.STRING);
    }

    public int getOffset() {
        return this.offset;
    }

    public void setOffset(int value) {
        this.offset = value;
    }

    public int getLength() {
        return this.length;
    }

    public void setLength(int value) {
        this.length = value;
    }

    @Override
    protected void toString(StringBuilder buffer, StringMode mode) {
        buffer.append("SUBSTRING(");
        mode.toString(buffer, this.expression);
        // For example, an offset of 2 and a length of 5 print as SUBSTRING(expr,2,5).
        buffer.append(',').append(this.offset).append(',').append(this.length).append(')');
    }

    @Override
    public int hashCode() {
        int hash = super.hashCode();
        hash = ObjectUtils.hashCode(hash, this.offset);
        hash = ObjectUtils.hashCode(hash, this.length);
        return hash;
    }

    @Override
    protected boolean parametersEqual(FieldExpression other) {
        if (other instanceof SubString) {
            SubString o = (SubString)other;
            // Both offset and length must match exactly.
            return(this.offset == o.offset
                    &&
                            this.length == o.length);
        } else {
            return false;
        }
    }

    @Override
    public SubString clone() {
        return((SubString)super.clone());
    }

    @Override
    protected SubString clone(FieldExpression e) {
        // The copy is built over the given input, keeping offset, length and alias.
        return(new SubString(e, this.offset, this.length, this.alias));
    }
}
