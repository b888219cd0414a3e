package com.bradato.sdk.schema;

import com.bradato.sdk.esb.AbstractPlatformMessage;
import com.bradato.util.ObjectUtils;

/**
 * Contains a {@link Schema}. This class is the return value for the method getSchemaMessage()
 * in {@link com.bradato.sdk.esb.SynchronousMessageHandler}.
 */
public class SchemaResponse extends AbstractPlatformMessage {
    /**
     * Null until set by the one-argument constructor or by setSchema.
     */
    private Schema schema = null;

    /**
     * Create a new empty schema response.
     */
    public SchemaResponse() {
    }

    /**
     * Create a new schema response.
     */
    public SchemaResponse(Schema s) {
        this.schema = s;
    }

    /**
     * Get the contents of this schema response.
     *
     * @return the contents of this schema response.
     */
    public Schema getSchema() {
        return schema;
    }

    /**
     * Set the contents of this schema response.
     *
     * @param schema the contents of this schema response.
     */
    public void setSchema(Schema schema) {
        this.schema = schema;
    }

    @Override
    public int hashCode() {
        // Folds in the superclass hash because equals also requires super.equals, so equal
        // responses always hash alike.
        return ObjectUtils.hashCode(super.hashCode(), schema);
    }

    @Override
    protected StringBuilder toString(StringBuilder buffer) {
        toString(buffer, " schema:", schema);
        return buffer;
    }

    @Override
    public boolean equals(Object other) {
        // Both the type check and super.equals must pass before the schemas are compared;
        // instances of subclasses also qualify.
        if(other instanceof SchemaResponse && super.equals(other)) {
            return ObjectUtils.equals(schema, ((SchemaResponse)other).schema);
        } else {
            return false;
        }
    }
}
