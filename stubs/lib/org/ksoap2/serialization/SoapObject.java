// Stand-in for ksoap2's org.ksoap2.serialization.SoapObject: a named element with ordered, named
// properties (String, SoapPrimitive or nested SoapObject), used for requests and parsed replies.
package org.ksoap2.serialization;

import java.util.ArrayList;
import java.util.List;

public class SoapObject {
	private final String mNamespace;
	private final String mName;
	private final List<String> mNames = new ArrayList<String>();
	private final List<Object> mValues = new ArrayList<Object>();

	public SoapObject(String namespace, String name) {
		mNamespace = namespace;
		mName = name;
	}

	public String getNamespace() {
		return mNamespace;
	}

	public String getName() {
		return mName;
	}

	public SoapObject addProperty(String name, Object value) {
		mNames.add(name);
		mValues.add(value);
		return this;
	}

	public int getPropertyCount() {
		return mNames.size();
	}

	public String getPropertyName(int index) {
		return mNames.get(index);
	}

	public Object getProperty(int index) {
		return mValues.get(index);
	}

	/** The first property with that name; a missing one throws, as ksoap2 does. */
	public Object getProperty(String name) {
		int index = mNames.indexOf(name);
		if (index < 0) {
			throw new RuntimeException("illegal property: " + name);
		}
		return mValues.get(index);
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(mName).append('{');
		for (int i = 0; i < mNames.size(); i++) {
			sb.append(mNames.get(i)).append('=').append(mValues.get(i)).append("; ");
		}
		return sb.append('}').toString();
	}
}
