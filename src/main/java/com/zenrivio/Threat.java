/*
 * Holds one finding as an immutable value. create passes every field unchanged to the private
 * constructor. The nested ThreatType enum ties each type to a DetectionCategory, and getCategory
 * reads that category back through the stored type.
 */
package com.zenrivio;

/**
 * A threat that a scanner found in an item.
 */
public final class Threat {

	/**
	 * The three coarse groups a ThreatType maps into; several types share one group, for example
	 * Virus, Trojan and Exploit all fall under Malware.
	 */
	public enum DetectionCategory {
		Generic, PUP, Malware
	}

	/**
	 * Each type belongs to the category that matches its risk.
	 */
	public enum ThreatType {
		Malware("Malware", DetectionCategory.Malware),
		Spam("Spam", DetectionCategory.Generic),
		PUP("PUP", DetectionCategory.PUP),
		Phishing("Phishing", DetectionCategory.Malware),
		Virus("Virus", DetectionCategory.Malware),
		Trojan("Trojan", DetectionCategory.Malware),
		Exploit("Exploit", DetectionCategory.Malware),
		Suspicious("Suspicious", DetectionCategory.PUP),
		Other("Other", DetectionCategory.Generic);

		/**
		 * A label given with each constant; in every constant it equals the constant's own
		 * identifier, so getName and name() return the same text.
		 */
		private final String name;
		private final DetectionCategory category;

		private ThreatType(String name, DetectionCategory category) {
			this.name = name;
			this.category = category;
		}

		public String getName() {
			return name;
		}
	}

	private final String dataSource;
	private final String path;
	private final ThreatType type;
	private final String name;
	private final String variant;
	private final String source;
	private final int scannerId;
	private final Object priority;

	private Threat(String dataSource, String path, ThreatType type, String name, String variant,
			String source, int scannerId, Object priority) {
		this.dataSource = dataSource;
		this.path = path;
		this.type = type;
		this.name = name;
		this.variant = variant;
		this.source = source;
		this.scannerId = scannerId;
		this.priority = priority;
	}

	/**
	 * @param source	the object inside the item that holds the threat
	 * @param priority	the item's priority, or what the scanner ranks the threat by
	 */
	public static Threat create(String dataSource, String path, ThreatType type, String name,
			String variant, String source, int scannerId, Object priority) {
		// No checks are made: null strings and a null type are stored as given.
		return new Threat(dataSource, path, type, name, variant, source, scannerId, priority);
	}

	public String getName() {
		return name;
	}

	public ThreatType getType() {
		return type;
	}

	public DetectionCategory getCategory() {
		// Reads the enum constant's private category field, which the enclosing class is allowed
		// to reach; a threat created with a null type makes this throw NullPointerException.
		return type.category;
	}
}
