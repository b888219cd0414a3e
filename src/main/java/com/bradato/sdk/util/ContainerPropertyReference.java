package com.bradato.sdk.util;

import com.bradato.util.serialization.UseDefaultConverter;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Represents an inline reference, by name, to a container property.
 */
@XmlType
@XmlRootElement
public class ContainerPropertyReference implements Cloneable, Serializable, UseDefaultConverter {
  /** serialVersionUID for serialization. */
  private static final long serialVersionUID = 2522459533783726219L;

  /**
   * The name is never validated and may be null.
   */
  private String name;

  /**
   * Construct a ContainerPropertyReference.
   */
  public ContainerPropertyReference() {
    // Nothing to do.
  }

  /**
   * Construct a ContainerPropertyReference with the given bean name for the referenced bean.
   * @param beanName the bean name for the bean to reference
   */
  public ContainerPropertyReference(final String beanName) {
    setName(beanName);
  }

  /**
   * Get the property name for this reference.
   * @return the property name
   */
  public String getName() {
    return this.name;
  }

  /**
   * Set the property name for this reference.
   * @param name the id of the property for which this component property refers
   */
  public void setName(final String name) {
    this.name = name;
  }

  @Override
  public ContainerPropertyReference clone() {
    try {
      // The class implements Cloneable, so Object.clone does not throw here. The copy shares the
      // same name String.
      return (ContainerPropertyReference)super.clone();
    } catch (final CloneNotSupportedException e) {
      // There is absolutely no reason this can fail.
      throw new RuntimeException(e);
    }
  }
}
