package com.bradato.sdk.search.fields;

import com.bradato.sdk.schema.Schema;
import com.bradato.sdk.schema.SchemaField;
import com.bradato.util.FieldExpressionHandler;

import java.util.Objects;

/**
 * Represents the number of documents in the result set in which a term appears.
 * <p>
 * For example, if the query resulted in the following documents:
 * </p>
 * <table border=1>
 * <tr>
 * <td></td>
 * <td align="center"><b>Rock</b></td>
 * <td align="center"><b>Country</b></td>
 * <td align="center"><b>Folk</b></td>
 * </tr>
 * <tr>
 * <td>Elvis</td>
 * <td align="center">*</td>
 * <td align="center"> </td>
 * <td align="center"> </td>
 * </tr>
 * <tr>
 * <td>Bob Dylan</td>
 * <td align="center"> </td>
 * <td align="center">*</td>
 * <td align="center">*</td>
 * </tr>
 * <tr>
 * <td>Buddy Guy</td>
 * <td align="center"> </td>
 * <td align="center"> </td>
 * <td align="center">*</td>
 * </tr>
 * <tr>
 * <td>Judy Collins</td>
 * <td align="center">*</td>
 * <td align="center">*</td>
 * <td align="center"> </td>
 * </tr>
 * <tr>
 * <td></td>
 * <td align="center">----</td>
 * <td align="center">----</td>
 * <td align="center">----</td>
 * </tr>
 * <tr>
 * <td></td>
 * <td align="center">2</td>
 * <td align="center">2</td>
 * <td align="center">2</td>
 * </tr>
 * <tr>
 * <td></td>
 * <td align="center">Rock</td>
 * <td align="center">Country</td>
 * <td align="center">Folk</td>
 * </tr>
 * </table>
 * <p>
 * {@link TotalTermFrequency} field expression:
 * </p>
 * 
 * <code>TotalTermFrequency('genre')</code>
 * <table border=1>
 * <tr>
 * <td></td>
 * <td align="center"><b>Rock</b></td>
 * <td align="center"><b>Country</b></td>
 * <td align="center"><b>Folk</b></td>
 * <td align="center"><b>TotalTermFrequency</b></td>
 * </tr>
 * <tr>
 * <td>Elvis</td>
 * <td align="center">*</td>
 * <td align="center"> </td>
 * <td align="center"> </td>
 * <td align="center">1</td>
 * </tr>
 * <tr>
 * <td>Bob Dylan</td>
 * <td align="center"> </td>
 * <td align="center">*</td>
 * <td align="center">*</td>
 * <td align="center">2</td>
 * </tr>
 * <tr>
 * <td>Buddy Guy</td>
 * <td align="center"> </td>
 * <td align="center"> </td>
 * <td align="center">*</td>
 * <td align="center">1</td>
 * </tr>
 * <tr>
 * <td>Judy Collins</td>
 * <td align="center">*</td>
 * <td align="center">*</td>
 * <td align="center"> </td>
 * <td align="center">2</td>
 * </tr>
 * <tr>
 * <td></td>
 * <td align="center">----</td>
 * <td align="center">----</td>
 * <td align="center">----</td>
 * <td align="center">----</td>
 * </tr>
 * <tr>
 * <td></td>
 * <td align="center">2</td>
 * <td align="center">2</td>
 * <td align="center">2</td>
 * <td align="center">6</td>
 * </tr>
 * <tr>
 * <td></td>
 * <td align="center">Rock</td>
 * <td align="center">Country</td>
 * <td align="center">Folk</td>
 * <td align="center">TotalTermFrequency</td>
 * </tr>
 * </table>
 */
public final class TotalTermFrequency extends FieldExpression {

    /**
     * Name of the field.
     */
    private String fieldName;

    /**
     * @param fieldName name of the field
     */
    public TotalTermFrequency(String fieldName) {
        // Goes through the setter so that a null name is stored as an empty string. hashCode
        // depends on this.
        setFieldName(fieldName);
    }

    @Override
    public String getFieldName() {
        return this.fieldName;
    }

    /**
     * @param value the field name to set; {@code null} is stored as an empty string
     */
    public void setFieldName(String value) {
        // Keeps fieldName non-null at all times, which lets hashCode call fieldName.hashCode()
        // without a check.
        this.fieldName = value != null ? value : "";
    }

    @Override
    public boolean hasChildren() {
        return false;
    }

    @Override
    public boolean isConstant() {
        // Reported as constant. There is no operand, so nothing else can decide constancy.
        return true;
    }

    @Override
    public SchemaField.Type getType(Schema schema) {
        return SchemaField.Type.LONG;
    }

    @Override
    public FieldExpression rewriteChildren(FieldExpressionHandler handler) {
        // There are no children, so the handler is never applied and the same instance is
        // returned.
        return this;
    }

    @Override
    protected void toString(StringBuilder buffer, StringMode mode) {
        buffer.append("TotalTermFrequency(");
        // A field named genre prints as TotalTermFrequency followed by the quoted name in
        // parentheses, matching the class example.
        quote(buffer, this.fieldName);
        buffer.append(')');
    }

    @Override
    public boolean equalsIgnoreAlias(FieldExpression other) {
        if (other instanceof TotalTermFrequency) {
            TotalTermFrequency o = (TotalTermFrequency) other;
            // Only the field name is compared. The alias is ignored.
            return Objects.equals(this.fieldName, o.fieldName);
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        // The field name is mixed into the base hash. Equal names give equal contributions,
        // matching equalsIgnoreAlias.
        return this.fieldName.hashCode() ^ super.hashCode();
    }
}
