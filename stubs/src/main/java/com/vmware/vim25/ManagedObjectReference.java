/*
 * Stand-in for the vim25 web-service type ManagedObjectReference, written for this project's
 * JAX-WS client parts: a reference to a server-side managed object, sent as the element text
 * (the object's id) with a "type" attribute (its managed-object type), as in
 * <_this type="SmsServiceInstance">ServiceInstance</_this>.
 */
package com.vmware.vim25;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlType;
import jakarta.xml.bind.annotation.XmlValue;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ManagedObjectReference", propOrder = { "value" })
public class ManagedObjectReference {

   @XmlValue
   protected String value;

   @XmlAttribute(name = "type")
   protected String type;

   public String getValue() {
      return value;
   }

   public void setValue(String value) {
      this.value = value;
   }

   public String getType() {
      return type;
   }

   public void setType(String value) {
      this.type = value;
   }
}
