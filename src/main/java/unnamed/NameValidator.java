/*
 * Name check that accepts every string unless a subclass overrides accepts.
 */
package unnamed;

public abstract class NameValidator
{

	public boolean accepts(String s)
	{
		return true;
	}
}
