/*
 * Holds a broker name with a lower and an upper size limit and a default flag, and serializes
 * these values through Externalizable. writeExternal writes four objects, with the limits as
 * decimal strings, and readExternal reads them back in the same order, so the two methods must
 * change together.
 */
package com.talrero.jms.util;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class DocumentSize implements Externalizable
{
	String brokerName;
	int lowerLimit;
	int upperLimit;
	String isDefault;
	
	/**
	 * Changing this value stops previously written streams from being read back.
	 */
	static final long serialVersionUID = 4027159343564035902L;
	
	public String getBrokerName() {
		return brokerName;
	}
	public void setBrokerName(String brokerName) {
		this.brokerName = brokerName;
	}
	public int getLowerLimit() {
		return lowerLimit;
	}
	public void setLowerLimit(int lowerLimit) {
		this.lowerLimit = lowerLimit;
	}
	public int getUpperLimit() {
		return upperLimit;
	}
	public void setUpperLimit(int upperLimit) {
		this.upperLimit = upperLimit;
	}
	public String getIsDefault() {
		return isDefault;
	}
	public void setIsDefault(String isDefault) {
		this.isDefault = isDefault;
	}
	
	/**
	 * For example, "b1=0-100-true".
	 */
	public String toString(){
		return brokerName + "=" + lowerLimit + "-" + upperLimit + "-" + isDefault;
	}
	
	public void readExternal(ObjectInput in) throws IOException,ClassNotFoundException{
		//read in order
		setBrokerName((String)in.readObject());
		// A limit that is not a decimal string throws NumberFormatException.
		setLowerLimit(Integer.parseInt((String)in.readObject()));
		setUpperLimit(Integer.parseInt((String)in.readObject()));
		setIsDefault((String)in.readObject());
	}

	public void writeExternal(ObjectOutput out) throws IOException{
		out.writeObject(brokerName);
		out.writeObject(String.valueOf(lowerLimit));
		out.writeObject(String.valueOf(upperLimit));
		out.writeObject(isDefault);
	}
}
