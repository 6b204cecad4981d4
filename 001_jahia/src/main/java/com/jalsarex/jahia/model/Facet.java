package com.jalsarex.jahia.model;

import java.io.Serializable;

/**
 * One value of a facet type with its hit count. Facets are equal when their keys, type + "_" +
 * value, are equal, which is how FacetActiveList keys the selected values.
 */
public class Facet implements Serializable {
	private static final long serialVersionUID = -6630258211754079236L;

	private String type;
	private String typeLabel;
	private String value;
	private String valueLabel;
	private long count;
	private boolean active;

	public Facet(String type, String typeLabel, String value, String valueLabel, long count) {
		this.type = type;
		this.typeLabel = typeLabel;
		this.value = value;
		this.valueLabel = valueLabel;
		this.count = count;
	}

	public String getKey() {
		return type + "_" + value;
	}

	public String getType() {
		return type;
	}

	public String getTypeLabel() {
		return typeLabel;
	}

	public String getValue() {
		return value;
	}

	public String getValueLabel() {
		return valueLabel;
	}

	public long getCount() {
		return count;
	}

	public void addCount(long count) {
		this.count += count;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof Facet && getKey().equals(((Facet) obj).getKey());
	}

	@Override
	public int hashCode() {
		return getKey().hashCode();
	}
}
