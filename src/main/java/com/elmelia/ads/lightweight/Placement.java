package com.elmelia.ads.lightweight;

import java.util.ArrayList;
import java.util.List;

/**
 * Holder for one placement and its partners. partners starts empty, so getPartners is non-null
 * until setPartners(null). The getter returns the live list, so caller edits change this
 * placement. enabled defaults to false.
 */
class Placement {
	private String id;
	private List<Partner> partners = new ArrayList<Partner>();
	private String type;
	private String url;
	private String name;

	private String label;
	private boolean enabled;



	String getId() {
		return id;
	}

	void setId(String id) {
		this.id = id;
	}

	List<Partner> getPartners() {
		return partners;
	}

	void setPartners(List<Partner> partners) {
		this.partners = partners;
	}

	String getType() {
		return type;
	}

	void setType(String type) {
		this.type = type;
	}

	String getUrl() {
		return url;
	}

	void setUrl(String url) {
		this.url = url;
	}

	String getName() {
		return name;
	}
	void setName(String name) {
		this.name = name;
	}

	String getLabel() {
		return label;
	}

	void setLabel(String label) {
		this.label = label;
	}

	boolean isEnabled() {
		return enabled;
	}

	void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
}
