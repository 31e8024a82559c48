/**
 * Anything that can hold an account exposes a display name.
 */
public interface Owner {
	public String getName();
}
