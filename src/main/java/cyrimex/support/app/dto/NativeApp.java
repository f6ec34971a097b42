/*
 * Serializable record of an app whose identity is its package name alone. equals and hashCode
 * ignore name, alias and launcher, so two entries for the same package count as one in sets and as
 * map keys.
 */
package cyrimex.support.app.dto;

import java.io.Serializable;

/**
 * App Object
 * 
 */
public class NativeApp implements Serializable {

	private static final long serialVersionUID = 1L;

	public String packageName;

	public String name;

	public String alias;

	public String launcher;

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Only packageName is hashed. A null package gives 31 * 1 + 0 = 31, which matches equals,
		// where two null packages count as equal.
		result = prime * result + ((packageName == null) ? 0 : packageName.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		NativeApp other = (NativeApp) obj;
		if (packageName == null) {
			if (other.packageName != null)
				return false;
		} else if (!packageName.equals(other.packageName))
			return false;
		return true;
	}

	@Override
	public String toString() {
		return "App [packageName=" + packageName + ", name=" + name + ", alias=" + alias + ", launcher=" + launcher + "]";
	}
}
