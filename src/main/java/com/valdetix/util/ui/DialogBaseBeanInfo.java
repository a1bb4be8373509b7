/*
 * Describes DialogBase to JavaBeans design tools: it is marked as a container whose dropped
 * children go into getContentPanel(), and helpLocation and okText are listed as preferred
 * properties under friendlier names.
 */
package com.valdetix.util.ui;

import java.beans.BeanDescriptor;
import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;

public class DialogBaseBeanInfo extends SimpleBeanInfo {
	
	public BeanDescriptor getBeanDescriptor() {
		BeanDescriptor beanDesc = new BeanDescriptor(DialogBase.class);
		beanDesc.setValue("isContainer", Boolean.TRUE);
		beanDesc.setValue("containerDelegate", "getContentPanel");
		return beanDesc;
	}
	
	public PropertyDescriptor[] getPropertyDescriptors() {
		try {
			// Each descriptor needs a matching get/set pair on DialogBase, or the constructor
			// throws IntrospectionException.
			PropertyDescriptor helpLocation = new PropertyDescriptor("helpLocation", DialogBase.class);
			helpLocation.setDisplayName("help page");
			helpLocation.setPreferred(true);
			PropertyDescriptor okText = new PropertyDescriptor("okText", DialogBase.class);
			okText.setDisplayName("OK text");
			okText.setPreferred(true);
			return new PropertyDescriptor[] {helpLocation, okText };
		} catch(IntrospectionException ex) {
			ex.printStackTrace();
			// A null result tells the Introspector to find properties by reflection instead.
			return null;
		}
	}
}
