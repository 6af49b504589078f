/**
 * Immutable name and address pair. toString gives "name (address)", or the name alone when the
 * address is null.
 */
public class NamedAddress {
	private String name;
	private String address;

	public NamedAddress(String name, String address) {
		this.name = name;
		this.address = address;
	}

	public String getName() {
		return name;
	}

	public String getAddress() {
		return address;
	}

	public String toString() {
		if (address != null) {
			return name + " (" + address + ")";
		}
		return name;
	}
}
